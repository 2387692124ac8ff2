package com.ixdaria.mobilestorm.util;

import android.opengl.GLES20;

import com.ixdaria.android.SpecialThreadManager;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Generates and deletes single GL texture and buffer names. Deletion may be requested from any
 * thread (TexturedQuad deletes its buffer in finalize): it is handed to the "GLThreadManager", which
 * runs it at once on the GL thread and otherwise with the next frame.
 */
public final class GLUtils {

    private GLUtils() {
    }

    /**
     * GL thread only. 0 means no name could be generated.
     */
    public static int genTexture() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        return names[0];
    }

    public static void deleteTexture(final int textureId) {
        runOnGLThread(() -> GLES20.glDeleteTextures(1, new int[]{textureId}, 0));
    }

    /**
     * GL thread only. 0 means no name could be generated.
     */
    public static int genBuffer() {
        int[] names = new int[1];
        GLES20.glGenBuffers(1, names, 0);
        return names[0];
    }

    public static void deleteBuffer(final int bufferId) {
        runOnGLThread(() -> GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0));
    }

    private static void runOnGLThread(Runnable task) {
        SpecialThreadManager glThreadManager = DependencyInjector.getObjectWithGlobalId("GLThreadManager");

        if (glThreadManager != null) {
            glThreadManager.runOnSpecialThread(task);
        } else {
            task.run();
        }
    }
}
