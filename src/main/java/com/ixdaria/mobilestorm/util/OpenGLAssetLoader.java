package com.ixdaria.mobilestorm.util;

/**
 * Owns GL objects that must be created again after the GL context was lost. Called on the GL
 * thread by OpenGLAssetManager.
 */
public interface OpenGLAssetLoader {
    void reloadOpenGLAssets();
}
