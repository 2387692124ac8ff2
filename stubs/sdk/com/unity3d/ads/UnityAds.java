// Stand-in for the Unity Ads SDK: its version.
package com.unity3d.ads;

public final class UnityAds {

    private UnityAds() {
    }

    public static String getVersion() {
        return "0.0.0 (stand-in)";
    }
}
