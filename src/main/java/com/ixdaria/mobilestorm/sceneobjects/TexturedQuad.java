/*
 * Draws a width-by-height rectangle centred on the origin in the XY plane, with a front texture
 * and an optional back texture, tinted by an RGB colour and an opacity, and tests rays against it
 * for picking. Setters store the new state and ask for a re-render. Changes to size or texture
 * scale also set a flag, so the next render rebuilds the four-vertex buffer before drawing. The
 * constructor needs its injected loader and asset manager before it loads both shader programs and
 * registers the instance as an asset loader; reloadOpenGLAssets then uploads vertex data into a
 * freshly generated buffer.
 */
package com.ixdaria.mobilestorm.sceneobjects;

import static android.opengl.GLES20.*;

import android.os.Build;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.R;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.shaders.ShaderProgram;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;
import com.ixdaria.mobilestorm.util.GLUtils;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.mobilestorm.util.Texture;
import com.janoside.json.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple textured quad.
 */
public class TexturedQuad extends SceneObject implements OpenGLAssetLoader {
    private static final Logger logger = LoggerFactory.getLogger("TexturedQuad");

    /**
     * Each vertex holds x, y, u, v as four 4-byte floats. BufferSize is 4 × 4 × 4 = 64 bytes for
     * the four vertices, and BufferStride is 16 bytes per vertex.
     */
    private static final int BytesPerFloat = 4;
    private static final int BufferPositionDataFloatCount = 2;
    private static final int BufferTextureCoordinateDataFloatCount = 2;
    private static final int BufferSize = (BufferPositionDataFloatCount + BufferTextureCoordinateDataFloatCount) * BytesPerFloat * 4;
    private static final int BufferStride = (BufferPositionDataFloatCount + BufferTextureCoordinateDataFloatCount) * BytesPerFloat;

    /**
     * Device names for which debug builds switch to the explicit-precision vertex shader variant.
     */
    private static final Set<String> EmulatorDevicesNeedingExplicitPrecisionShader = Set.of(
            "emu64a", "emu64xa", "emulator_arm64", "emulator64_arm64");

    private OpenGLAssetManager openGLAssetManager;
    private ShaderProgramLoader shaderProgramLoader;

    protected Texture frontTexture;
    protected Texture backTexture;
    private FloatBuffer vertexBuffer;
    private float width;
    private float height;
    private float opacity;
    private float colorR;
    private float colorG;
    private float colorB;
    private ShaderProgram defaultShaderProgram;
    private ShaderProgram alphaTestShaderProgram;
    private float textureScaleX;
    private float textureScaleY;
    /**
     * -1 means no buffer has been generated yet; refreshVertexData generates one when it sees this
     * value.
     */
    private int vboHandle;
    private boolean writeToDepthBuffer;
    private boolean alphaTestOn;
    /**
     * Starts true, so the first render always builds the vertex data and creates the buffer
     * object.
     */
    private boolean needsVertexDataRefresh;

    public TexturedQuad() {
        // Injection has to happen first: setupShaders uses shaderProgramLoader, and the last
        // constructor line uses openGLAssetManager.
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);
        DependencyInjector.requestInjection(this, ShaderProgramLoader.class);

        // A direct buffer in native byte order is what glBufferData can read from.
        this.vertexBuffer = ByteBuffer.allocateDirect(BufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer();

        this.width = 1.0f;
        this.height = 1.0f;
        this.opacity = 1.0f;
        this.colorR = 1.0f;
        this.colorG = 1.0f;
        this.colorB = 1.0f;
        this.textureScaleX = 1.0f;
        this.textureScaleY = 1.0f;
        this.vboHandle = -1;
        this.writeToDepthBuffer = true;
        this.alphaTestOn = false;
        this.needsVertexDataRefresh = true;

        setupShaders();

        this.openGLAssetManager.registerAssetLoader(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        try {
            // Only a generated handle is deleted; the -1 sentinel is skipped by the positive
            // check.
            if (this.vboHandle > 0) {
                GLUtils.deleteBuffer(this.vboHandle);
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void render(MatrixStack matrixStack) {
        if (this.opacity == 0.0f) {
            // Quit now... no need to waste time to render something we can't see!
            return;
        }

        // Lazy rebuild: several setter calls in a row cost only one upload, made here.
        if (this.needsVertexDataRefresh) {
            refreshVertexData();
        }

        ShaderProgram activeShaderProgram = (this.alphaTestOn ? this.alphaTestShaderProgram : this.defaultShaderProgram);

        // Depth writes are turned off for this quad only and turned back on at the end of render.
        if (!this.writeToDepthBuffer) {
            glDepthMask(false);
        }

        // Attribute arrays are enabled only when this call activates the program; if the program
        // is already active, they are left as they are.
        if (!activeShaderProgram.isActive()) {
            activeShaderProgram.activate();

            glEnableVertexAttribArray(activeShaderProgram.getAttributeIndicesByName().get("a_Position"));
            glEnableVertexAttribArray(activeShaderProgram.getAttributeIndicesByName().get("a_TexCoordinate"));
        }

        glBindBuffer(GL_ARRAY_BUFFER, this.vboHandle);

        // Positions are read as 2 floats at byte offset 0 of each 16-byte vertex.
        glVertexAttribPointer(
                activeShaderProgram.getAttributeIndicesByName().get("a_Position"),
                BufferPositionDataFloatCount,
                GL_FLOAT,
                false,
                BufferStride,
                0);

        // Texture coordinates start 8 bytes into each vertex, right after the two position floats.
        glVertexAttribPointer(
                activeShaderProgram.getAttributeIndicesByName().get("a_TexCoordinate"),
                BufferTextureCoordinateDataFloatCount,
                GL_FLOAT,
                false,
                BufferStride,
                BufferPositionDataFloatCount * BytesPerFloat);

        // Opacity goes in as the alpha channel of the tint colour.
        activeShaderProgram.setUniformVector4Variable("u_Color", this.colorR, this.colorG, this.colorB, this.opacity);
        // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call in renderTexture.
        activeShaderProgram.setUniformIntegerVariable("u_Texture", 0);

        // frontTexture has to be set before rendering, because renderTexture calls getId on it.
        renderTexture(activeShaderProgram, this.frontTexture, matrixStack);

        if (this.backTexture != null) {
            // A 180° turn about Y flips the quad so the back texture faces the opposite way; the
            // pop restores the matrix for later objects.
            matrixStack.pushRotationModelMatrix(180.0f, 0.0f, 1.0f, 0.0f);
            renderTexture(activeShaderProgram, this.backTexture, matrixStack);
            matrixStack.popModelMatrix();
        }

        glBindBuffer(GL_ARRAY_BUFFER, 0);

        if (!this.writeToDepthBuffer) {
            glDepthMask(true);
        }
    }

    @Override
    public SceneObjectHit getRayIntersection(Ray ray) {
        // intersectable comes from SceneObject; when it is off, the quad is never hit.
        if (!this.intersectable) {
            return null;
        }

        if (Math.abs(ray.getDirectionZ()) == 0.0f) {
            // Ray is parallel to XY plane -- no possible intersection.
            return null;
        }

        // The ray is taken to be in the quad's own coordinates, where the quad lies at z = 0. For
        // example, origin z = 5 and direction z = -1 give t = 5.
        float fractionAlongRayCoordinateSystemWhereZIs0 = -ray.getOriginZ() / ray.getDirectionZ();
        if (fractionAlongRayCoordinateSystemWhereZIs0 < 0.0f) {
            // The plane crossing lies behind the ray origin.
            return null;
        }
        float xIntersectionWithZ0 = ray.getOriginX() + fractionAlongRayCoordinateSystemWhereZIs0 * ray.getDirectionX();
        float yIntersectionWithZ0 = ray.getOriginY() + fractionAlongRayCoordinateSystemWhereZIs0 * ray.getDirectionY();

        // Edges count as hits. With width 2, x may be anywhere from -1 to 1 inclusive.
        if (xIntersectionWithZ0 < -this.width / 2.0f || xIntersectionWithZ0 > this.width / 2.0f) {
            return null;
        }

        if (yIntersectionWithZ0 < -this.height / 2.0f || yIntersectionWithZ0 > this.height / 2.0f) {
            return null;
        }

        SceneObjectHit quadHit = new SceneObjectHit();
        quadHit.setSceneObject(this);
        quadHit.setX(xIntersectionWithZ0);
        quadHit.setY(yIntersectionWithZ0);
        // This evaluates to 0 apart from floating-point rounding.
        quadHit.setZ(ray.getOriginZ() + fractionAlongRayCoordinateSystemWhereZIs0 * ray.getDirectionZ());
        // Stores the ray parameter t, which equals the distance only when the direction has unit
        // length.
        quadHit.setRayLength(fractionAlongRayCoordinateSystemWhereZIs0);
        return quadHit;
    }

    @Override
    public void reloadOpenGLAssets() {
        // Resetting the handle makes refreshVertexData generate a new buffer rather than bind the
        // old one.
        this.vboHandle = -1;
        refreshVertexData();
    }

    private void setupShaders() {
        int vertexShaderResourceId = R.raw.textured_quad_vertex;

        // Only debug builds on one of the listed emulator devices use the alternative vertex
        // shader.
        if (AndroidUtils.isDebugBuild() && EmulatorDevicesNeedingExplicitPrecisionShader.contains(Build.DEVICE)) {
            vertexShaderResourceId = R.raw.textured_quad_vertex_explicit_precision;
        }

        // Both programs share the vertex shader and differ only in fragment shader. The attribute
        // names must match the ones render looks up.
        this.defaultShaderProgram = this.shaderProgramLoader.loadShaderProgram(
                "TexturedQuad",
                vertexShaderResourceId,
                R.raw.textured_quad_fragment,
                new String[]{"a_Position", "a_TexCoordinate"});

        this.alphaTestShaderProgram = this.shaderProgramLoader.loadShaderProgram(
                "TexturedQuadWithAlphaTest",
                vertexShaderResourceId,
                R.raw.textured_quad_alpha_test_fragment,
                new String[]{"a_Position", "a_TexCoordinate"});
    }

    private void renderTexture(ShaderProgram activeShaderProgram, Texture texture, MatrixStack matrixStack) {
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture.getId());

        // A scale above 1 makes texture coordinates run past 1. With scale 3, for instance, u runs
        // from 0 to 3, and REPEAT tiles the image three times. The wrap mode is set on the bound
        // texture object on every draw.
        if (this.textureScaleX > 1.0f || this.textureScaleY > 1.0f) {
            // only use tiling when actually needed -- no need to deal with artifacts introduced for no reason
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        } else {
            // Prevent artifacts along edges.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }

        // The matrix is read at draw time, so the back-face draw picks up the pushed rotation.
        activeShaderProgram.setUniformMatrixVariable("u_MVPMatrix", matrixStack.getModelViewProjectionMatrix());

        // Four strip vertices make two triangles covering the rectangle.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private void refreshVertexData() {
        final float left = -this.width / 2.0f;
        final float right = this.width / 2.0f;
        // "top" is the negative-y edge, and it gets textureBottom, so the image's v axis runs
        // opposite to y.
        final float top = -this.height / 2.0f;
        final float bottom = this.height / 2.0f;
        final float textureLeft = 0.0f;
        final float textureRight = this.textureScaleX;
        final float textureTop = 0.0f;
        final float textureBottom = this.textureScaleY;

        // Order: left-top, right-top, left-bottom, right-bottom, which is the order a triangle
        // strip needs. For width 2, height 1 and scale 1 this gives (-1,-0.5,0,1), (1,-0.5,1,1),
        // (-1,0.5,0,0), (1,0.5,1,0).
        float[] vertexData = new float[]{
                left, top, textureLeft, textureBottom, right, top, textureRight, textureBottom,
                left, bottom, textureLeft, textureTop, right, bottom, textureRight, textureTop
        };

        this.vertexBuffer.position(0);
        // The 16 floats fill the buffer exactly. Rewinding to 0 lets glBufferData read from the
        // start.
        this.vertexBuffer.put(vertexData).position(0);

        if (this.vboHandle == -1) {
            this.vboHandle = GLUtils.genBuffer();
        }

        glBindBuffer(GL_ARRAY_BUFFER, this.vboHandle);
        // 16 floats × 4 bytes = 64 bytes, which equals BufferSize.
        glBufferData(GL_ARRAY_BUFFER, this.vertexBuffer.capacity() * BytesPerFloat, this.vertexBuffer, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        this.needsVertexDataRefresh = false;
    }

    public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
        this.openGLAssetManager = openGLAssetManager;
    }

    public void setShaderProgramLoader(ShaderProgramLoader shaderProgramLoader) {
        this.shaderProgramLoader = shaderProgramLoader;
    }

    public void setFrontTexture(Texture frontTexture) {
        this.frontTexture = frontTexture;
        setNeedsToBeRendered();
    }

    public void setBackTexture(Texture backTexture) {
        this.backTexture = backTexture;
        setNeedsToBeRendered();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        // Size changes need a vertex rebuild. Colour and opacity changes do not, since they only
        // feed a uniform.
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getTextureScaleX() {
        return textureScaleX;
    }

    public void setTextureScaleX(float textureScaleX) {
        this.textureScaleX = textureScaleX;
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getTextureScaleY() {
        return textureScaleY;
    }

    public void setTextureScaleY(float textureScaleY) {
        this.textureScaleY = textureScaleY;
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        // A value of exactly 0 makes render return before drawing anything.
        this.opacity = opacity;
        setNeedsToBeRendered();
    }

    public float getColorR() {
        return colorR;
    }

    public void setColorR(float colorR) {
        this.colorR = colorR;
        setNeedsToBeRendered();
    }

    public float getColorG() {
        return colorG;
    }

    public void setColorG(float colorG) {
        this.colorG = colorG;
        setNeedsToBeRendered();
    }

    public float getColorB() {
        return colorB;
    }

    public void setColorB(float colorB) {
        this.colorB = colorB;
        setNeedsToBeRendered();
    }

    public boolean isAlphaTestOn() {
        return alphaTestOn;
    }

    public boolean isWriteToDepthBuffer() {
        return writeToDepthBuffer;
    }

    public void setWriteToDepthBuffer(boolean writeToDepthBuffer) {
        this.writeToDepthBuffer = writeToDepthBuffer;
        setNeedsToBeRendered();
    }

    public void setAlphaTestOn(boolean alphaTestOn) {
        this.alphaTestOn = alphaTestOn;
        setNeedsToBeRendered();
    }

    /**
     * Unlike setAlphaTestOn, this does not ask for a re-render.
     */
    protected void setAlphaTestOnWithoutRender(boolean alphaTestOn) {
        this.alphaTestOn = alphaTestOn;
    }

    @Override
    public JsonObject toJson() {
        // Dimensions, colour and texture scale are written only when they differ from their
        // default of 1, rounded to two, two and one decimal places. alphaTest is always written.
        final JsonObject result = super.toJson();

        if (this.width != 1.0f || this.height != 1.0f) {
            result.put("dimensions", String.format("(%.2f,%.2f)", this.width, this.height));
        }

        if (this.colorR != 1.0f || this.colorG != 1.0f || this.colorB != 1.0f) {
            result.put("color", String.format("(%.2f,%.2f,%.2f)", this.colorR, this.colorG, this.colorB));
        }

        if (this.textureScaleX != 1.0f || this.textureScaleY != 1.0f) {
            result.put("textureScales", String.format("(%.1f,%.1f)", this.textureScaleX, this.textureScaleY));
        }

        result.put("alphaTest", this.alphaTestOn);

        return result;
    }
}
