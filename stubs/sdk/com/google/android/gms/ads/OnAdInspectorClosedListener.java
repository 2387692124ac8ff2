// Stand-in for the Google Mobile Ads SDK's ad inspector listener: hears the inspector close, with null or an error.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {

    void onAdInspectorClosed(AdInspectorError error);
}
