package com.ixdaria.mobilestorm.shaders;

import android.opengl.GLES20;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A linked vertex + fragment shader program. Attribute i is bound to location i of the given
 * names before linking. There is one GL context, so the program in use is tracked statically and
 * isActive() saves redundant glUseProgram calls. GL thread only.
 */
public class ShaderProgram {
    private static final Logger logger = LoggerFactory.getLogger(ShaderProgram.class.getSimpleName());

    private static ShaderProgram activeShaderProgram;

    private final Shader vertexShader;
    private final Shader fragmentShader;
    private final String[] attributes;
    private final Map<String, Integer> attributeIndicesByName;
    private final Map<String, Integer> uniformLocationsByName;
    private int handle;

    public ShaderProgram(Shader vertexShader, Shader fragmentShader, String[] attributes) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.attributes = attributes.clone();
        this.uniformLocationsByName = new HashMap<>();

        Map<String, Integer> indices = new HashMap<>();
        for (int i = 0; i < this.attributes.length; i++) {
            indices.put(this.attributes[i], i);
        }
        this.attributeIndicesByName = Collections.unmodifiableMap(indices);
    }

    /**
     * Links the (already compiled) shaders. Throws when GL reports a link error.
     */
    public void link() {
        int programHandle = GLES20.glCreateProgram();

        if (programHandle == 0) {
            throw new RuntimeException("glCreateProgram failed");
        }

        GLES20.glAttachShader(programHandle, this.vertexShader.getHandle());
        GLES20.glAttachShader(programHandle, this.fragmentShader.getHandle());

        for (int i = 0; i < this.attributes.length; i++) {
            GLES20.glBindAttribLocation(programHandle, i, this.attributes[i]);
        }

        GLES20.glLinkProgram(programHandle);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] == 0) {
            String infoLog = GLES20.glGetProgramInfoLog(programHandle);
            GLES20.glDeleteProgram(programHandle);

            logger.error("Shader program link error: {}", infoLog);
            throw new RuntimeException("Shader program link error: " + infoLog);
        }

        this.handle = programHandle;
        this.uniformLocationsByName.clear();
    }

    public boolean isActive() {
        return activeShaderProgram == this;
    }

    public void activate() {
        GLES20.glUseProgram(this.handle);
        activeShaderProgram = this;
    }

    /**
     * Forgets the program in use, so the next activate() really calls glUseProgram (needed in a
     * new GL context).
     */
    public static void deactivateAll() {
        activeShaderProgram = null;
    }

    public Map<String, Integer> getAttributeIndicesByName() {
        return attributeIndicesByName;
    }

    /**
     * The uniform setters act on the program in use, so activate() must have been called.
     */
    public void setUniformVector4Variable(String name, float x, float y, float z, float w) {
        GLES20.glUniform4f(getUniformLocation(name), x, y, z, w);
    }

    public void setUniformIntegerVariable(String name, int value) {
        GLES20.glUniform1i(getUniformLocation(name), value);
    }

    /**
     * The column-major 4x4 matrix is passed untransposed.
     */
    public void setUniformMatrixVariable(String name, float[] matrix) {
        GLES20.glUniformMatrix4fv(getUniformLocation(name), 1, false, matrix, 0);
    }

    /**
     * Compiles and links again from the kept sources, in the current (new) GL context. The old
     * handles belonged to the lost context and are not deleted.
     */
    public void reloadOpenGLAssets() {
        if (isActive()) {
            deactivateAll();
        }

        this.vertexShader.compile();
        this.fragmentShader.compile();
        link();
    }

    private int getUniformLocation(String name) {
        Integer location = this.uniformLocationsByName.get(name);

        if (location == null) {
            location = GLES20.glGetUniformLocation(this.handle, name);
            this.uniformLocationsByName.put(name, location);
        }

        return location;
    }
}
