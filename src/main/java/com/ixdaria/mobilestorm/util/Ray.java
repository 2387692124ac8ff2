package com.ixdaria.mobilestorm.util;

import android.opengl.Matrix;

/**
 * A ray origin + t * direction. A new ray starts at the eye, (0,0,0), with a zero direction.
 */
public class Ray {
    private float originX;
    private float originY;
    private float originZ;
    private float directionX;
    private float directionY;
    private float directionZ;

    public Ray() {
    }

    /**
     * The given ray mapped into the space that the column-major modelViewMatrix maps to eye space,
     * i.e. through its inverse. The direction is not renormalized, so a parameter t names the same
     * point in both spaces and ray lengths from different nodes can be compared. A singular matrix
     * (e.g. the all-zero matrix of a node never rendered) gives a ray with a zero direction, which
     * hits nothing.
     */
    public Ray(Ray ray, float[] modelViewMatrix) {
        float[] inverse = new float[16];

        if (!Matrix.invertM(inverse, 0, modelViewMatrix, 0)) {
            return;
        }

        float[] origin = new float[4];
        float[] direction = new float[4];
        Matrix.multiplyMV(origin, 0, inverse, 0, new float[]{ray.originX, ray.originY, ray.originZ, 1f}, 0);
        Matrix.multiplyMV(direction, 0, inverse, 0, new float[]{ray.directionX, ray.directionY, ray.directionZ, 0f}, 0);

        this.originX = origin[0];
        this.originY = origin[1];
        this.originZ = origin[2];
        this.directionX = direction[0];
        this.directionY = direction[1];
        this.directionZ = direction[2];
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public float getOriginZ() {
        return originZ;
    }

    public float getDirectionX() {
        return directionX;
    }

    public void setDirectionX(float directionX) {
        this.directionX = directionX;
    }

    public float getDirectionY() {
        return directionY;
    }

    public void setDirectionY(float directionY) {
        this.directionY = directionY;
    }

    public float getDirectionZ() {
        return directionZ;
    }

    public void setDirectionZ(float directionZ) {
        this.directionZ = directionZ;
    }

    @Override
    public String toString() {
        return String.format("Ray(origin=(%f,%f,%f), direction=(%f,%f,%f))", originX, originY, originZ, directionX, directionY, directionZ);
    }
}
