package com.ixdaria.mobilestorm.shaders;

import android.opengl.GLES20;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GLSL source of one shader stage. The source is kept, so compile() can run again in a new GL
 * context. GL thread only.
 */
public class Shader {
    private static final Logger logger = LoggerFactory.getLogger(Shader.class.getSimpleName());

    private final ShaderType type;
    private final String source;
    private int handle;

    public Shader(ShaderType type, String source) {
        this.type = type;
        this.source = source;
    }

    /**
     * Throws when GL reports a compile error; the message carries the GL info log.
     */
    public void compile() {
        int shaderHandle = GLES20.glCreateShader(this.type.getGlShaderType());

        if (shaderHandle == 0) {
            throw new RuntimeException("glCreateShader failed for " + this.type);
        }

        GLES20.glShaderSource(shaderHandle, this.source);
        GLES20.glCompileShader(shaderHandle);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        if (compileStatus[0] == 0) {
            String infoLog = GLES20.glGetShaderInfoLog(shaderHandle);
            GLES20.glDeleteShader(shaderHandle);

            logger.error("{} compile error: {}", this.type, infoLog);
            throw new RuntimeException(this.type + " compile error: " + infoLog);
        }

        this.handle = shaderHandle;
    }

    int getHandle() {
        return handle;
    }
}
