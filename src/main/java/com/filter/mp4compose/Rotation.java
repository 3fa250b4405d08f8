/*
 * Has only NORMAL; no other output rotation can be requested.
 */
package com.filter.mp4compose;

/**
 * Rotation of the output; the composer keeps it NORMAL.
 */
public enum Rotation {
    NORMAL
}
