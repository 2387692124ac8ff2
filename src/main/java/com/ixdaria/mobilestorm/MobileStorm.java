/*
 * Holds process-wide rendering state: whether OpenGL is ready, and the render mode surface views
 * read.
 */
package com.ixdaria.mobilestorm;

public class MobileStorm {
    private static boolean openGlReady;

    public volatile static RenderMode ActiveRenderMode = RenderMode.CONTINUOUS;

    public static boolean isOpenGlReady() {
        return openGlReady;
    }

    public static void setOpenGlReady(boolean value) {
        openGlReady = value;
    }
}
