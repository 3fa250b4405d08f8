/*
 * One shared static flag, false until some code sets it.
 */
package com.camera.function.main.util;

public class NetWorkUtils {

    /** Whether the network can be reached; the sticker thumbnails load the same way either way. */
    public static boolean networkAvailable;
}
