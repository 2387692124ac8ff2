/*
 * Turns flat per-corner position and normal arrays into one interleaved direct float buffer of
 * position plus lit colour, and draws it each frame as plain triangles. Lighting is computed once
 * in the constructor from the normals, so the shader only has to transform positions. render
 * fetches the shader program on first use, points both attributes into the shared buffer at their
 * offsets, sets the MVP matrix and issues one draw call.
 */
package com.ixdaria.mobilestorm.util.wavefront;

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

/**
 * A triangle mesh loaded by ModelLoader, drawn in one colour with fixed lighting baked into its
 * vertex colours (light from the model's +Y, plus ambient), with the "ColoredQuad" program. Both
 * faces of every triangle are drawn, so the file's winding does not matter. Not intersectable.
 */
public class Model extends SceneObject {
    private static final int BytesPerFloat = 4;
    private static final int PositionFloatCount = 3;
    private static final int ColorFloatCount = 4;
    /**
     * Each vertex takes 7 floats, or 28 bytes: xyz, then rgba. The stride tells GL how far apart
     * consecutive vertices sit in the buffer.
     */
    private static final int StrideBytes = (PositionFloatCount + ColorFloatCount) * BytesPerFloat;

    private static final float[] BaseColor = {0.95f, 0.95f, 0.92f};
    private static final float[] LightDirection = {0.0f, 1.0f, 0.0f};
    private static final float AmbientLight = 0.55f;
    private static final float DiffuseLight = 0.45f;

    private final FloatBuffer vertexBuffer;
    private final int vertexCount;
    private ShaderProgramLoader shaderProgramLoader;
    private ShaderProgram shaderProgram;

    /**
     * @param positions xyz of each triangle corner, three corners per triangle
     * @param normals   xyz of each corner's normal, parallel to positions
     */
    Model(float[] positions, float[] normals) {
        DependencyInjector.requestInjection(this, ShaderProgramLoader.class);

        this.intersectable = false;
        // Integer division drops any trailing floats when the length is not a multiple of 3, and
        // normals must hold at least 3 * vertexCount floats or the loop throws.
        this.vertexCount = positions.length / PositionFloatCount;
        this.vertexBuffer = ByteBuffer.allocateDirect(this.vertexCount * StrideBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();

        for (int i = 0; i < this.vertexCount; i++) {
            float nx = normals[3 * i];
            float ny = normals[3 * i + 1];
            float nz = normals[3 * i + 2];
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A normal of (0,2,0) has length 2 and dot product 2, so lambert is 1 and light is
            // 0.55 + 0.45 = 1.0. A downward normal clamps to 0, which gives 0.55, and a zero
            // normal also gets 0.55 without dividing by zero.
            float lambert = (length == 0.0f) ? 0.0f : Math.max(0.0f, (nx * LightDirection[0] + ny * LightDirection[1] + nz * LightDirection[2]) / length);
            float light = AmbientLight + DiffuseLight * lambert;

            this.vertexBuffer.put(positions, PositionFloatCount * i, PositionFloatCount);
            this.vertexBuffer.put(BaseColor[0] * light).put(BaseColor[1] * light).put(BaseColor[2] * light).put(1.0f);
        }

        this.vertexBuffer.position(0);
    }

    @Override
    public void render(MatrixStack matrixStack) {
        // Loaded on the first frame, on the GL thread.
        if (this.shaderProgram == null) {
            this.shaderProgram = this.shaderProgramLoader.loadShaderProgram("ColoredQuad", R.raw.colored_quad_vertex, R.raw.colored_quad_fragment, new String[]{"a_Position", "a_Color"});
        }

        int positionIndex = this.shaderProgram.getAttributeIndicesByName().get("a_Position");
        int colorIndex = this.shaderProgram.getAttributeIndicesByName().get("a_Color");

        // The attribute arrays are enabled only when this program becomes active, so later draws
        // with the same program skip both calls and rely on them staying enabled.
        if (!this.shaderProgram.isActive()) {
            this.shaderProgram.activate();
            GLES20.glEnableVertexAttribArray(positionIndex);
            GLES20.glEnableVertexAttribArray(colorIndex);
        }

        this.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionIndex, PositionFloatCount, GLES20.GL_FLOAT, false, StrideBytes, this.vertexBuffer);
        // Moving the position by 3 floats makes the colour pointer start at the first colour. The
        // pointer takes the buffer's position at the time of the call, so the rewind that follows
        // does not change it.
        this.vertexBuffer.position(PositionFloatCount);
        GLES20.glVertexAttribPointer(colorIndex, ColorFloatCount, GLES20.GL_FLOAT, false, StrideBytes, this.vertexBuffer);
        this.vertexBuffer.position(0);

        this.shaderProgram.setUniformMatrixVariable("u_MVPMatrix", matrixStack.getModelViewProjectionMatrix());

        // Culling is switched off for this draw only and re-enabled afterwards, whatever its state
        // was before.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexCount);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    public void setShaderProgramLoader(ShaderProgramLoader shaderProgramLoader) {
        this.shaderProgramLoader = shaderProgramLoader;
    }

    @Override
    public String toString() {
        // Every three vertices form one triangle, so vertexCount / 3 is the triangle count.
        return String.format("Model(names=%s, triangles=%d)", this.names, this.vertexCount / 3);
    }
}
