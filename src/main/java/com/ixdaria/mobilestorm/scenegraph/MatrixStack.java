package com.ixdaria.mobilestorm.scenegraph;

import android.opengl.Matrix;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Projection, view and a stack of model matrices, all column-major (android.opengl.Matrix).
 * Pushing a local matrix L makes the current model matrix M * L; popping restores M. The
 * projection and view arrays are live: Viewport writes them in place. The combined matrices are
 * returned in scratch arrays that the next call overwrites. GL thread only.
 */
public class MatrixStack {
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] modelViewProjectionMatrix = new float[16];

    private float[] modelMatrix = new float[16];
    private final Deque<float[]> savedModelMatrices = new ArrayDeque<>();
    private final Deque<float[]> localMatrices = new ArrayDeque<>();

    public MatrixStack() {
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    /**
     * Starts a frame: the model matrix becomes the identity and the stack is emptied.
     */
    public void resetModelMatrixToIdentity() {
        savedModelMatrices.clear();
        localMatrices.clear();
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * The array is kept until it is popped, so the caller must not change it meanwhile.
     */
    public void pushModelMatrix(float[] localMatrix) {
        float[] product = new float[16];
        Matrix.multiplyMM(product, 0, modelMatrix, 0, localMatrix, 0);

        savedModelMatrices.push(modelMatrix);
        localMatrices.push(localMatrix);
        modelMatrix = product;
    }

    /**
     * Pushes a rotation of the given degrees about the axis (x, y, z).
     */
    public void pushRotationModelMatrix(float degrees, float x, float y, float z) {
        float[] rotation = new float[16];
        Matrix.setRotateM(rotation, 0, degrees, x, y, z);
        pushModelMatrix(rotation);
    }

    /**
     * Restores the model matrix from before the last push and returns the inverse of the local
     * matrix popped (all zeros if it has none), which the caller may hand back to
     * popModelMatrixWithKnownInverse next time.
     */
    public float[] popModelMatrix() {
        float[] localMatrix = localMatrices.peek();
        restore();

        float[] inverse = new float[16];
        Matrix.invertM(inverse, 0, localMatrix, 0);
        return inverse;
    }

    /**
     * Restores the model matrix from before the last push. The saved matrix is restored exactly,
     * so the given inverse of the popped local matrix is not needed to undo it.
     */
    public void popModelMatrixWithKnownInverse(float[] inverseLocalMatrix) {
        restore();
    }

    /**
     * View x model.
     */
    public float[] getModelViewMatrix() {
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        return modelViewMatrix;
    }

    /**
     * Projection x view x model.
     */
    public float[] getModelViewProjectionMatrix() {
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0, getModelViewMatrix(), 0);
        return modelViewProjectionMatrix;
    }

    private void restore() {
        if (savedModelMatrices.isEmpty()) {
            throw new IllegalStateException("MatrixStack pop without a matching push");
        }

        localMatrices.pop();
        modelMatrix = savedModelMatrices.pop();
    }
}
