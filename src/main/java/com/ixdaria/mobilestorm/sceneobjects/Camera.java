package com.ixdaria.mobilestorm.sceneobjects;

/**
 * Placeholder for a viewport's camera. The view matrix is set from
 * MobileStormDebugConstants.CameraPosition by Viewport, so a camera holds no state yet.
 */
public class Camera {
}
