// Stand-in for the AppLovin SDK's configuration handed to its start-up listener: it carries nothing here.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
}
