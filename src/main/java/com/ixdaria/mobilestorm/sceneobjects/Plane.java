package com.ixdaria.mobilestorm.sceneobjects;

import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.util.Ray;

/**
 * The infinite, invisible z = 0 plane of its node, used to map screen points into a node's space
 * (e.g. the "UIPlane"). It draws nothing.
 */
public class Plane extends SceneObject {

    @Override
    public void render(MatrixStack matrixStack) {
    }

    /**
     * Hits where the ray crosses z = 0 in front of its origin; a ray parallel to the plane, or one
     * pointing away from it, misses.
     */
    @Override
    public SceneObjectHit getRayIntersection(Ray ray) {
        if (!this.intersectable || ray.getDirectionZ() == 0.0f) {
            return null;
        }

        float t = -ray.getOriginZ() / ray.getDirectionZ();

        if (t < 0.0f) {
            return null;
        }

        SceneObjectHit hit = new SceneObjectHit();
        hit.setSceneObject(this);
        hit.setX(ray.getOriginX() + t * ray.getDirectionX());
        hit.setY(ray.getOriginY() + t * ray.getDirectionY());
        hit.setZ(0.0f);
        hit.setRayLength(t);
        return hit;
    }
}
