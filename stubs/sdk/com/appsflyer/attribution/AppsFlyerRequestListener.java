// Stand-in for the AppsFlyer SDK's request listener: hears whether the launch request went through.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {

    void onSuccess();

    void onError(int errorCode, String errorDescription);
}
