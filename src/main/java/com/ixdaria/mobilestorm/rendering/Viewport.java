/*
 * Turns a GL surface size and the window's safe-area insets into a perspective frustum, projection
 * matrix and view matrix, and renders the injected scene into that surface. The size arrives
 * through setDimensions and the insets through onSafeAreaChanged. Each of them calls
 * updateViewport, which does nothing until both have arrived and then rebuilds the frustum and the
 * scene's matrices. rayFromPoint uses the current frustum to turn a screen point into a unit ray
 * direction. renderToBitmap reads the framebuffer back into a bitmap and flags it when every pixel
 * has the same colour.
 */
package com.ixdaria.mobilestorm.rendering;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import androidx.core.graphics.Insets;

import com.ixdaria.android.SafeArea;
import com.ixdaria.android.SafeAreaChangeObserver;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormDebugConstants;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.sceneobjects.Camera;
import com.ixdaria.mobilestorm.util.Float3;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.mobilestorm.util.ViewportScreenshot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Viewport implements SafeAreaChangeObserver {
    /**
     * Near and far clip distances shared by updateViewport and buildProjectionMatrix; rayFromPoint
     * also places its near-plane point at z = -FrustumNearZ.
     */
    private static final float FrustumNearZ = 1.0f;
    private static final float FrustumFarZ = 1000.0f;
    private static final Logger logger = LoggerFactory.getLogger("Viewport");

    private Size sizePx;
    /**
     * Null until updateViewport has received both a non-zero size and a safe area, so rayFromPoint
     * and getFrustum depend on that having happened.
     */
    private Frustum frustum;
    private Scene scene;
    private Camera camera;
    private SafeArea safeArea;
    private final Float3 clearColor;    // RGB

    public Viewport() {
        DependencyInjector.registerObject(this);

        // We need to know when the safe area changes (the amount of space we have to work with)
        DependencyInjector.registerObjectInList(this, "SafeAreaChangeObservers");

        DependencyInjector.requestInjection(this, Scene.class);
        // A zero size makes updateViewport wait until setDimensions supplies real dimensions.
        sizePx = new Size(0,0);
        // Black by default; ViewportRenderer reads it in onSurfaceCreated to set the GL clear
        // colour.
        clearColor = new Float3(0,0,0);
    }

    public void render() {
        // Clear the assigned viewport surface, and then render the current scene to it.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        scene.render();
    }

    public void updateAnimations() {
        scene.updateAnimations();
    }

    /**
     * Gives only a direction and leaves the origin unset. For a 1000x500 surface, a frustum of
     * [-2,2]x[-1,1] and the point (500,250), x = 0.5*4-2 = 0 and y = 0, so the ray is (0,0,-1).
     */
    public Ray rayFromPoint(float xPx, float yPx) {

        // Result is in object space (and the ray shoots into space)
        float width = getSizePx().getWidth();
        float height = getSizePx().getHeight();

        // Map the screen point onto the near plane of the frustum
        float x = xPx * 1.0f / width * (frustum.right - frustum.left) + frustum.left;
        // Screen y grows downward while frustum y grows upward, so the point's distance is
        // measured from the bottom edge.
        float y = (height - yPx * 1.0f) / height * (frustum.top - frustum.bottom) + frustum.bottom;

        float z = -FrustumNearZ;
        // Normalises the vector from the eye to the near-plane point into a unit direction.
        float mag = (float)Math.sqrt(x*x + y*y + z*z);
        x/=mag;
        y/=mag;
        z/=mag;
        Ray ray = new Ray();
        ray.setDirectionX(x);
        ray.setDirectionY(y);
        ray.setDirectionZ(z);
        return ray;
    }

    public ViewportScreenshot renderToBitmap() {
        // This is where you take a screenshot
        int numPixels = sizePx.getWidth() * sizePx.getHeight();
        // Four bytes per pixel for the GL_RGBA / GL_UNSIGNED_BYTE read below.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * numPixels).order(ByteOrder.nativeOrder());

        GLES20.glReadPixels(0, 0, sizePx.getWidth(), sizePx.getHeight(),
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        // Need to swap red and blue
        int[]pixelData=new int[numPixels];
        // Each int holds one pixel's four bytes in native byte order; on a little-endian device
        // that reads as 0xAABBGGRR.
        buffer.asIntBuffer().get(pixelData);
        boolean couldBeBlank = true;
        int firstPixel = 0;
        for (int i=0;i<numPixels;i++) {
            int a = pixelData[i];
            // Keeps alpha and green, and swaps the lowest byte (red) with the third byte (blue),
            // giving the 0xAARRGGBB layout that Bitmap.setPixels expects.
            a = (a & 0xff00ff00) | ((a & 0x000000ff) << 16) | ((a & 0x00ff0000) >> 16);
            a |= 0xff000000; // Force alpha to 0xff
            pixelData[i] = a;
            if (i == 0)
                firstPixel = a;
            // Every pixel is compared with the first one, so a single differing pixel clears the
            // blank flag.
            if (a != firstPixel)
                couldBeBlank = false;
        }

        if (couldBeBlank)
            logger.debug("Viewport bitmap is blank (all pixels same color)");
        else
            logger.debug("Viewport bitmap is good (contains different color pixels)");

        Bitmap bitmap = Bitmap.createBitmap(sizePx.getWidth(), sizePx.getHeight(), Bitmap.Config.ARGB_8888);
        // GL rows start at the bottom of the image, so the copy starts at the last row and uses a
        // negative stride to flip vertically. For width 4 and height 3, the offset is 8 and the
        // stride is -4.
        bitmap.setPixels(pixelData, numPixels - sizePx.getWidth(), -sizePx.getWidth(), 0, 0, sizePx.getWidth(), sizePx.getHeight());
        ViewportScreenshot screenshot = new ViewportScreenshot();
        screenshot.setBitmap(bitmap);
        screenshot.setBlank(couldBeBlank);

        return screenshot;
    }

    public void setDimensions(int width, int height) {
        sizePx = new Size(width, height);
        updateViewport();
    }

    @Override
    public void onSafeAreaChanged(SafeArea safeArea) {
        this.safeArea = safeArea;
        updateViewport();
    }

    /**
     * Both setDimensions and onSafeAreaChanged call this method, in either order. Only the call
     * that completes the pair does any work.
     */
    protected void updateViewport() {
        // This requires two asynchronous activities: window insets and dimensions. Until both have been received, we cannot update
        // the viewport.

        if (this.safeArea == null) {
            logger.debug("Waiting for window insets to update viewport.");
            return;
        }

        if ((sizePx.getHeight() == 0) || (sizePx.getWidth() == 0)) {
            logger.debug("Waiting for dimensions to update viewport.");
            return;
        }

        frustum = buildFrustum(sizePx.getWidth(), sizePx.getHeight(), safeArea.getInsetsPx());
        // Must run on the GL thread with a current context; ViewportRenderer calls setDimensions
        // from onSurfaceChanged.
        GLES20.glViewport(0, 0, sizePx.getWidth(), sizePx.getHeight());

        // Now update the Projection Matrix to the frustum
        Matrix.frustumM(scene.getMatrixStack().getProjectionMatrix(), 0, frustum.left, frustum.right, frustum.bottom, frustum.top, FrustumNearZ, FrustumFarZ);

        float ex = MobileStormDebugConstants.CameraPosition.getX();
        float ey = MobileStormDebugConstants.CameraPosition.getY();
        float ez = MobileStormDebugConstants.CameraPosition.getZ();
        float cx = 0;
        float cy = 0;
        float cz = -1;
        float ux = 0;
        float uy = 1;
        float uz = 0;
        // The eye comes from the debug constants, the look-at target is the fixed point (0,0,-1)
        // and +Y is up.
        Matrix.setLookAtM(scene.getMatrixStack().getViewMatrix(), 0, ex,ey,ez,cx,cy,cz,ux,uy,uz);
    }

    /**
     * A square surface takes the tall branch. For 2000x1000 with 100px left and right insets,
     * aspectRatio = 1800/1000 = 1.8, left = -1.8*2100/1900 ≈ -1.99, right ≈ 1.99, bottom = -1 and
     * top = 1.
     */
    public static Frustum buildFrustum(int widthPx, int heightPx, Insets insetsPx) {
        Frustum frustum = new Frustum();
        if (widthPx > heightPx) {
            // Wide viewport
            /* For landscape, the vertical extent of the frustum is about [-1,1] and the horizontal extent
                is scaled by the aspect ratio of the safe area.  The insets push the frustum edges past the
                visible edges of the screen.
             */
            float aspectRatio = (widthPx - insetsPx.left - insetsPx.right) * 1.0f / (heightPx - insetsPx.top - insetsPx.bottom);

            frustum.left = (-1) * aspectRatio * (widthPx + insetsPx.left) / (widthPx - insetsPx.left);
            frustum.right = (1) * aspectRatio * (widthPx + insetsPx.right) / (widthPx - insetsPx.right);
            frustum.bottom = (-1) * (heightPx + insetsPx.bottom) * 1.0f / (heightPx - insetsPx.bottom);
            frustum.top = (1) * (heightPx + insetsPx.top) * 1.0f / (heightPx - insetsPx.top);
        }
        else {
            // Tall viewport
            frustum.left = -1.0f;
            frustum.right = 1.0f;
            // The tall branch ignores the insets. For 1000x2000, bottom = -2 and top = 2.
            frustum.bottom = (-1) * heightPx * 1.0f / widthPx;
            frustum.top = heightPx * 1.0f / widthPx;
        }
        return frustum;
    }

    /**
     * Builds the same projection as updateViewport, but returns it as a new 16-float array instead
     * of writing into the scene's matrix stack.
     */
    public static float[] buildProjectionMatrix(Frustum frm) {
        float[] matrix = new float[16];
        Matrix.frustumM(matrix, 0, frm.left, frm.right, frm.bottom, frm.top, FrustumNearZ, FrustumFarZ);
        return matrix;
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public Frustum getFrustum() {return frustum;}

    public Size getSizePx() {
        return sizePx;
    }

    public Float3 getClearColor() {return clearColor;}
}
