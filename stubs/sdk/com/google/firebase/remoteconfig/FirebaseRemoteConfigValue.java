// Stand-in for the Firebase Remote Config SDK's value: tells where a value came from (static, default or remote).
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    int getSource();
}
