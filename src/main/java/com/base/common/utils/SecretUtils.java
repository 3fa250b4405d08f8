/*
 * A stateless helper. decrypt returns its argument as the same reference, null included.
 */
package com.base.common.utils;

/**
 * The app hides a string behind decrypt (the address of the sticker pack thumbnails). This project
 * writes no decoder for it and puts no plain text in its place: decrypt hands back what it is
 * given, so the thumbnail paths built from it find no file and the thumbnails fall back to their
 * placeholder.
 */
public class SecretUtils {

    public static String decrypt(String text) {
        return text;
    }
}
