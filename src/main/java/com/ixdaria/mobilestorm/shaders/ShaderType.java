/*
 * Pairs each shader stage with its GLES20 constant, which Shader.compile passes to glCreateShader
 * to pick the kind of shader object.
 */
package com.ixdaria.mobilestorm.shaders;

import android.opengl.GLES20;

public enum ShaderType {
    VertexShader(GLES20.GL_VERTEX_SHADER),
    FragmentShader(GLES20.GL_FRAGMENT_SHADER);

    private final int glShaderType;

    ShaderType(int glShaderType) {
        this.glShaderType = glShaderType;
    }

    int getGlShaderType() {
        return glShaderType;
    }
}
