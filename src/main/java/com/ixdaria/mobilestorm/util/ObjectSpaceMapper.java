package com.ixdaria.mobilestorm.util;

import android.opengl.Matrix;
import android.util.Size;

import androidx.core.graphics.Insets;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.sceneobjects.Plane;

/**
 * Maps between main-viewport pixels and coordinates on the scene's UIPlane, and projects world
 * points to screen dp.
 */
public class ObjectSpaceMapper {
    private Quad uiPlaneCorners;
    private Viewport mainViewport;

    public ObjectSpaceMapper() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "MainViewport", "mainViewport");
    }

    /**
     * Converts from "object space" -- the frustum of the scene with 0,0 at the upper left corner -- to pixel space where 0,0
     * is also upper left.
     */
    public Point convertFromObjectSpaceToPixels(Point pt) {
        Size sizePx = this.mainViewport.getSizePx();
        int width = sizePx.getWidth();
        int height = sizePx.getHeight();

        Quad objectSpaceQuad = getUiPlaneCorners();

        // abs keeps the extents positive whatever the corner order along an axis.
        float objectWidth = Math.abs(objectSpaceQuad.getTopRight().getX() - objectSpaceQuad.getTopLeft().getX());
        float objectHeight = Math.abs(objectSpaceQuad.getTopLeft().getY() - objectSpaceQuad.getBottomLeft().getY());

        // Pure scaling with no offset, so 0,0 maps to 0,0. Example: with a 1080px-wide viewport
        // and a plane 2.0 wide, x = 1.0 maps to 540px.
        return new Point((pt.x * width)/objectWidth, (pt.y * height)/objectHeight);
    }

    /**
     * Converts from screen space to object space.
     *
     * @param pt - the x, y point to convert
     * @return - the object space point
     */
    public Point convertFromPixelsToObjectSpace(Point pt) {
        Size sizePx = this.mainViewport.getSizePx();
        int width = sizePx.getWidth();
        int height = sizePx.getHeight();

        Quad objectSpaceQuad = getUiPlaneCorners();
        float objectWidth = Math.abs(objectSpaceQuad.getTopRight().getX() - objectSpaceQuad.getTopLeft().getX());
        float objectHeight = Math.abs(objectSpaceQuad.getTopLeft().getY() - objectSpaceQuad.getBottomLeft().getY());

        // Inverse of the scaling above. With the same numbers, 540px maps back to 1.0.
        return new Point((pt.x * objectWidth)/ width, (pt.y * objectHeight)/ height);
    }

    /**
     * Projects a world-space point through the supplied view (model) matrix and a projection
     * matrix freshly built from {@code viewportSizePx} and {@code displayCutout}. Prefer
     * {@link #screenPointDp(Float3, float[], float[])} when the caller already has a
     * projection matrix — it avoids the per-call rebuild.
     * @param pointInWorldSpace   The coordinates in world (or model) space
     * @param modelViewMatrix     The 4x4 model (separate) or model-view (view-model) matrix
     * @param viewportSizePx      Size of the render surface (px)
     * @param displayCutout       The device's display cutout insets
     *
     * @return the coordinates in screen dp.
     */
    public Float2 screenPointDp(Float3 pointInWorldSpace, float[] modelViewMatrix,
                                                 Size viewportSizePx, Insets displayCutout) {
        // The frustum and projection are rebuilt on every call.
        float[] projectionMatrix = Viewport.buildProjectionMatrix(
                Viewport.buildFrustum(viewportSizePx.getWidth(), viewportSizePx.getHeight(), displayCutout));
        return screenPointDp(pointInWorldSpace, modelViewMatrix, projectionMatrix);
    }

    /**
     * Projects a world-space point through the supplied view (model) matrix and projection
     * matrix, returning density-independent-pixel coordinates (x, y). Multiplies
     * projection × modelView internally, applies perspective divide and viewport mapping
     * using the main {@link Viewport}, and converts px → dp via {@link AndroidUtils}.
     *
     * @param pointInWorldSpace Coordinates in world (or model) space
     * @param modelViewMatrix   4x4 model (separate) or model-view (view-model) matrix
     * @param projectionMatrix  4x4 projection matrix
     *
     * @return Coordinates in screen dp
     */
    public Float2 screenPointDp(Float3 pointInWorldSpace,
                                float[] modelViewMatrix, float[] projectionMatrix) {

        // 1) Compute VP = P * M   (projection first, then modelview)
        float[] viewProjectionMatrix = new float[16];
        Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        // 2) X_world to clip
        float[] clip = new float[4];
        float[] world = new float[] { pointInWorldSpace.x, pointInWorldSpace.y, pointInWorldSpace.getZ(), 1.0f };
        Matrix.multiplyMV(clip, 0, viewProjectionMatrix, 0, world, 0);

        // 3) Perspective divide to NDC
        float w = clip[3];
        float[] ndc = new float[] { clip[0] / w, clip[1] / w, clip[2] / w };

        // 4) NDC to pixels
        float x_px = (float) ((ndc[0] + 1.0f) * 0.5) * this.mainViewport.getSizePx().getWidth();
        float y_px = (float) (1.0 - (ndc[1] + 1.0f) * 0.5) * this.mainViewport.getSizePx().getHeight();

        // 5) px to dp
        float x_dp = AndroidUtils.pxToDp(x_px);
        float y_dp = AndroidUtils.pxToDp(y_px);

        return new Float2(x_dp, y_dp);
    }

    /**
     * Gets the corners of the UI plane in object space, computed once from the viewport's
     * pixel corners and cached.
     *
     * @return The corner quad.
     */
    public Quad getUiPlaneCorners() {
        // Computed once. Later changes to the viewport size or scene do not update the cached
        // quad.
        if (this.uiPlaneCorners == null) {
            Size sizePx = this.mainViewport.getSizePx();
            int width = sizePx.getWidth();
            int height = sizePx.getHeight();

            // The order (top-left, top-right, bottom-right, bottom-left) is what
            // getObjectSpaceQuad reads by index.
            float[][] corners = {{0, 0}, {width, 0}, {width, height}, {0, height}};
            this.uiPlaneCorners = getObjectSpaceQuad(corners);
        }

        return this.uiPlaneCorners;
    }

    protected Quad getObjectSpaceQuad(float[][] corners) {

        // Generate Rays corresponding to points projected from the screen space, and
        // intersect them with the virtual universe.

        Size sizePx = this.mainViewport.getSizePx();
        sizePx.getWidth();
        sizePx.getHeight();

        Ray topLeftRay = this.mainViewport.rayFromPoint(corners[0][0], corners[0][1]);
        Ray topRightRay = this.mainViewport.rayFromPoint(corners[1][0], corners[1][1]);
        Ray bottomRightRay = this.mainViewport.rayFromPoint(corners[2][0], corners[2][1]);
        Ray bottomLeftRay = this.mainViewport.rayFromPoint(corners[3][0], corners[3][1]);

        Scene scene = this.mainViewport.getScene();
        // The cast requires the scene to hold an object named "UIPlane" of type Plane.
        Plane uiPlane = (Plane) scene.getSceneObjectByName("UIPlane");
        // UIPlane is intersectable only for these four hit tests and is set back to
        // non-intersectable afterwards.
        uiPlane.setIntersectable(true);

        // Intersect each corner ray with the UI plane only

        SceneObjectHit bottomLeft = scene.getFirstHitSceneObject(bottomLeftRay, object -> object.equals(uiPlane));
        SceneObjectHit bottomRight = scene.getFirstHitSceneObject(bottomRightRay, object -> object.equals(uiPlane));
        SceneObjectHit topLeft = scene.getFirstHitSceneObject(topLeftRay, object -> object.equals(uiPlane));
        SceneObjectHit topRight = scene.getFirstHitSceneObject(topRightRay, object -> object.equals(uiPlane));

        uiPlane.setIntersectable(false);

        Quad objectSpaceQuad = new Quad();
        // Only x and y of each hit are kept; z is dropped.
        objectSpaceQuad.setBottomLeft(new Float2(bottomLeft.getX(), bottomLeft.getY()));
        objectSpaceQuad.setBottomRight(new Float2(bottomRight.getX(), bottomRight.getY()));
        objectSpaceQuad.setTopLeft(new Float2(topLeft.getX(), topLeft.getY()));
        objectSpaceQuad.setTopRight(new Float2(topRight.getX(), topRight.getY()));

        return objectSpaceQuad;
    }

    public void setMainViewport(Viewport mainViewport) {
        this.mainViewport = mainViewport;
    }

    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
