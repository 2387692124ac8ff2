/*
 * Renders a solid-colored rectangle of the given width and height, centered on the origin of the
 * transform in the matrix stack passed to render. State lives in size, color and opacity fields.
 * Every setter flags dirty and requests a scene redraw, and render turns that state into four
 * interleaved position-plus-color vertices only when flagged. render then binds those vertices to
 * the a_Position and a_Color attributes and draws them as a triangle strip. Shader loading and
 * attribute setup run in the constructor, so constructing one issues GL calls that need a current
 * GL context.
 */
package com.ixdaria.mobilestorm.sceneobjects;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.R;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.shaders.ShaderProgram;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

public class ColoredQuad extends SceneObject {
    private final FloatBuffer vertexBuffer;

    private static final int BytesPerFloat = 4;
    private static final int BufferPositionDataFloatCount = 3;
    private static final int BufferColorDataFloatCount = 4;
    /**
     * Byte step between consecutive vertices: (3 position + 4 color floats) times 4 bytes is 28.
     */
    private static final int BufferStride = (BufferPositionDataFloatCount + BufferColorDataFloatCount) * BytesPerFloat;
    /**
     * Equal to the stride, 28 bytes, i.e. one vertex; the constructor multiplies it by the vertex
     * count.
     */
    private static final int VertexBufferLength = (BufferPositionDataFloatCount + BufferColorDataFloatCount) * BytesPerFloat;

    private ShaderProgramLoader shaderProgramLoader;
    private ShaderProgram shaderProgram;

    private RectF rect;

    private float width;
    private float height;

    private float defaultOpacity;
    private float opacity;

    private float colorR;
    private float colorG;
    private float colorB;

    private int shaderPositionXyzAttributeIndex;
    private int shaderColorRgbaAttributeIndex;

    /**
     * Marks the vertex data out of date. It starts true, so the first drawn frame fills the
     * buffer, and render clears it after each rebuild.
     */
    private boolean dirty;

    public ColoredQuad() {
        // shaderProgramLoader must be populated by this injection, because setupShaders, called
        // last in the constructor, uses it immediately.
        DependencyInjector.requestInjection(this, ShaderProgramLoader.class);

        // room for the four vertices of the quad
        vertexBuffer = ByteBuffer.allocateDirect(VertexBufferLength * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        this.width = 1.0f;
        this.height = 1.0f;

        this.defaultOpacity = 1.0f;
        this.opacity = 1.0f;

        this.colorR = 1.0f;
        this.colorG = 1.0f;
        this.colorB = 1.0f;

        this.dirty = true;

        setupShaders();
    }

    @Override
    public void render(MatrixStack mvpMatrixStack) {
        // With opacity 0, the method returns before touching the buffer or GL state; a pending
        // dirty flag survives until a later render draws.
        if (this.opacity == 0.0f) {
            return;
        }

        if (this.dirty) {
            updateVertexBufferData();

            dirty = false;
        }

        // Reactivates the program and re-enables both attribute arrays whenever isActive reports
        // it is not current.
        if (!this.shaderProgram.isActive()) {
            this.shaderProgram.activate();
            GLES20.glEnableVertexAttribArray(this.shaderPositionXyzAttributeIndex);
            GLES20.glEnableVertexAttribArray(this.shaderColorRgbaAttributeIndex);
        }

        // The pointer calls take the buffer's current position as their start: 0 for xyz, then 3
        // floats (12 bytes) for rgba, each stepping 28 bytes per vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.shaderPositionXyzAttributeIndex, BufferPositionDataFloatCount, GLES20.GL_FLOAT, false, BufferStride, vertexBuffer);

        vertexBuffer.position(BufferPositionDataFloatCount);
        GLES20.glVertexAttribPointer(this.shaderColorRgbaAttributeIndex, BufferColorDataFloatCount, GLES20.GL_FLOAT, false, BufferStride, vertexBuffer);

        this.shaderProgram.setUniformMatrixVariable("u_MVPMatrix", mvpMatrixStack.getModelViewProjectionMatrix());

        // Four strip vertices in the order top-left, bottom-left, top-right, bottom-right produce
        // two triangles filling the rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void setupShaders() {
        this.shaderProgram = this.shaderProgramLoader.loadShaderProgram("ColoredQuad", R.raw.colored_quad_vertex, R.raw.colored_quad_fragment, new String[]{"a_Position", "a_Color"});

        this.shaderProgram.activate();

        Map<String, Integer> shaderAttributeIndicesByName = this.shaderProgram.getAttributeIndicesByName();
        // The map value is unboxed to int here, so an absent attribute name raises
        // NullPointerException.
        this.shaderPositionXyzAttributeIndex = shaderAttributeIndicesByName.get("a_Position");
        this.shaderColorRgbaAttributeIndex = shaderAttributeIndicesByName.get("a_Color");
        GLES20.glEnableVertexAttribArray(this.shaderPositionXyzAttributeIndex);
        GLES20.glEnableVertexAttribArray(this.shaderColorRgbaAttributeIndex);
    }

    private void updateVertexBufferData() {
        float width = this.width;
        float height = this.height;
        float colorR = this.colorR;
        float colorG = this.colorG;
        float colorB = this.colorB;
        float alpha = this.opacity;

        // Each corner is half the width and height away from the origin. For example, width 4 and
        // height 2 place corners at x ±2 and y ±1 on z 0, each carrying the same RGB and alpha.
        float[] floats = new float[]{
                // Quad vertices
                -width / 2, height / 2, 0.0f, colorR, colorG, colorB, alpha,
                -width / 2, -height / 2, 0.0f, colorR, colorG, colorB, alpha,
                width / 2, height / 2, 0.0f, colorR, colorG, colorB, alpha,
                width / 2, -height / 2, 0.0f, colorR, colorG, colorB, alpha
        };

        vertexBuffer.position(0);
        // After put the position is 28, so it is rewound to 0 for the next read.
        vertexBuffer.put(floats).position(0);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    // ////////////////////////////////////////////////////////////////////////////
    public void setShaderProgramLoader(ShaderProgramLoader shaderProgramLoader) {
        this.shaderProgramLoader = shaderProgramLoader;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        // The buffer is not rewritten here; marking dirty defers that to render, so repeated
        // changes before a frame are folded into one rebuild.
        this.width = width;
        this.dirty = true;

        setNeedsToBeRendered();
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
        this.dirty = true;

        setNeedsToBeRendered();
    }

    public float getDefaultOpacity() {
        return defaultOpacity;
    }

    /**
     * Only stored and returned here; changing it neither marks the buffer dirty nor triggers a
     * redraw.
     */
    public void setDefaultOpacity(float defaultOpacity) {
        this.defaultOpacity = defaultOpacity;
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * An opacity of exactly 0 causes render to return early instead of drawing anything.
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        this.dirty = true;

        setNeedsToBeRendered();
    }

    public float getColorR() {
        return colorR;
    }

    public void setColorR(float colorR) {
        this.colorR = colorR;
        this.dirty = true;

        setNeedsToBeRendered();
    }

    public float getColorG() {
        return colorG;
    }

    public void setColorG(float colorG) {
        this.colorG = colorG;
        this.dirty = true;

        setNeedsToBeRendered();
    }

    public float getColorB() {
        return colorB;
    }

    public void setColorB(float colorB) {
        this.colorB = colorB;
        this.dirty = true;

        setNeedsToBeRendered();
    }
}
