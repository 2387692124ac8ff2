// Stand-in for the Facebook SDK's profile of the logged-in user: set by the stand-in login, with the user id of its
// access token and a name made from that id ("Facebook User" and the id's first six characters).
package com.facebook;

public final class Profile {

    private static volatile Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
