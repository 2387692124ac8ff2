// Stand-in for Firebase Installations' auth token result.
package com.google.firebase.installations;

public abstract class InstallationTokenResult {

    public abstract String getToken();
}
