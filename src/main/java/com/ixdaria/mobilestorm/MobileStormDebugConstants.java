/*
 * Collects fixed debug settings for rendering and animation, with named presets for camera
 * position and animation speed beside the values in effect.
 */
package com.ixdaria.mobilestorm;

import com.ixdaria.mobilestorm.util.Float3;

public class MobileStormDebugConstants {
    public static final float TableZoomOutScale = 1f;
    public static final boolean UseExplicitPrecisionTexturedQuadShaderInDebugBuilds = false;

    private final static float AnimationTimeScale_Faster = 1.5f;
    private final static float AnimationTimeScale_Slower = 0.25f;

    private final static Float3 CameraPosition_Default = new Float3(0f, 0f, 0f);
    private final static Float3 CameraPosition_FarAway = new Float3(0f, 0f, 5f);

    public final static Float3 CameraPosition = CameraPosition_Default;

    /**
     * Unlike the other fields it is not final, so code can change it at run time.
     */
    public static float AnimationTimeScale = 1.0f;
}
