/*
 * Holds the per-seat state of a player in a game: the client and user behind the seat, its
 * position, host and readiness flags, its rating, and data on whether and how fast the player is
 * making moves. Almost every member is a plain getter or setter; the logic is in isAwaitingPlay,
 * which derives its answer from awaitingPlayDate, and in the rating rounding. Because the class is
 * Serializable, writing a Player out also carries its client, user, game and position.
 */
package com.ixdaria.games.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Player implements Serializable {

    /**
     * Pinned so that serialized Player data keeps matching this class while its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 6088240967332524762L;

    /**
     * Serializing a Player also serializes these non-transient references, so any non-null Client,
     * User, Game or PlayerPosition must be Serializable too.
     */
    private Client client;
    private User user;
    private Game game;
    private PlayerPosition position;

    private boolean host = false;
    private boolean readyToPlay = false;
    /**
     * No initializer, so it starts false like the two flags above.
     */
    private boolean readyToAutoplay;

    // Unrounded rating; getUserVisibleRating() gives the rounded value
    private double rating;

    /**
     * Non-null means the player is being waited on; isAwaitingPlay checks only for null, never the
     * date's value.
     */
    private Date awaitingPlayDate;

    /**
     * Starts empty and has no setter; getRecentPlayTimes hands out this list itself, so callers
     * change it in place.
     */
    private List<Long> recentPlayTimes = new ArrayList<>();

    private boolean bootAvailable = false;
    private boolean playingSlowly = false;

    /**
     * Typed as Object, so any kind of hand can be recorded here; it stays null until the setter is
     * called.
     */
    private Object handForMostRecentAction = null;

    private boolean leftGameAtStart = true;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public PlayerPosition getPosition() {
        return position;
    }

    public void setPosition(PlayerPosition position) {
        this.position = position;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public boolean isReadyToPlay() {
        return readyToPlay;
    }

    public void setReadyToPlay(boolean readyToPlay) {
        this.readyToPlay = readyToPlay;
    }

    public boolean isReadyToAutoplay() {
        return readyToAutoplay;
    }

    public void setReadyToAutoplay(boolean readyToAutoplay) {
        this.readyToAutoplay = readyToAutoplay;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    /**
     * Rounds the stored rating through the static helper below; for example 1499.5 becomes 1500
     * and 1499.4 becomes 1499.
     */
    public long getUserVisibleRating() {
        return getUserVisibleRating(rating);
    }

    public Date getAwaitingPlayDate() {
        return awaitingPlayDate;
    }

    public void setAwaitingPlayDate(Date awaitingPlayDate) {
        this.awaitingPlayDate = awaitingPlayDate;
    }

    public boolean isAwaitingPlay() {
        // Only setting awaitingPlayDate back to null makes this false.
        return  awaitingPlayDate != null;
    }

    public List<Long> getRecentPlayTimes() {
        return recentPlayTimes;
    }

    public boolean isBootAvailable() {
        return bootAvailable;
    }

    public void setBootAvailable(boolean bootAvailable) {
        this.bootAvailable = bootAvailable;
    }

    public boolean isPlayingSlowly() {
        return playingSlowly;
    }

    public void setPlayingSlowly(boolean playingSlowly) {
        this.playingSlowly = playingSlowly;
    }

    public Object getHandForMostRecentAction() {
        return handForMostRecentAction;
    }

    public void setHandForMostRecentAction(Object handForMostRecentAction) {
        this.handForMostRecentAction = handForMostRecentAction;
    }

    public boolean isLeftGameAtStart() {
        // When a player is seated at a game, they are assumed to have DQ'd (until
        // we are told otherwise)
        return leftGameAtStart;
    }

    public void setLeftGameAtStart(boolean leftGameAtStart) {
        this.leftGameAtStart = leftGameAtStart;
    }

    /**
     * Math.round rounds halves toward positive infinity, so 2.5 becomes 3 but -2.5 becomes -2, and
     * the result is a long.
     */
    public static long getUserVisibleRating(double rawRating) {
        return Math.round(rawRating);
    }
}
