package com.ixdaria.accountclient.authenticator;

/**
 * What a sign-in service tells about its signed-in user, as sent to api/loginUser and
 * api/linkServiceAccount. Any value may be null when the service did not give it; the server
 * identifies the user by the service's token (the serviceAuthentication map sent alongside).
 */
public class ServiceAccountProperties {

    private final String serviceUserId;
    private final String serviceUserName;
    private final String email;
    private final String imageURL;
    private final String defaultDisplayName;

    public ServiceAccountProperties(String serviceUserId, String serviceUserName, String email, String imageURL, String defaultDisplayName) {
        this.serviceUserId = serviceUserId;
        this.serviceUserName = serviceUserName;
        this.email = email;
        this.imageURL = imageURL;
        this.defaultDisplayName = defaultDisplayName;
    }

    public String getServiceUserId() {
        return serviceUserId;
    }

    /**
     * The user's name at the service, shown with the linked account.
     */
    public String getServiceUserName() {
        return serviceUserName;
    }

    public String getEmail() {
        return email;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * The display name proposed for a new account.
     */
    public String getDefaultDisplayName() {
        return defaultDisplayName;
    }
}
