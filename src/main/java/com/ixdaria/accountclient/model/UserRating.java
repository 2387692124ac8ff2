package com.ixdaria.accountclient.model;

import java.util.Map;

/**
 * The current user's rating, from the server's "userRating" object: {rating}. A rating of 0 or
 * less, or none, means the user has not played a rated game yet.
 */
public class UserRating {

    private final int rating;

    public UserRating(Map<String, Object> properties) {
        Object ratingValue = (properties != null) ? properties.get("rating") : null;
        this.rating = (ratingValue instanceof Number) ? ((Number) ratingValue).intValue() : 0;
    }

    public boolean isUnrated() {
        return rating <= 0;
    }

    public int getRating() {
        return rating;
    }
}
