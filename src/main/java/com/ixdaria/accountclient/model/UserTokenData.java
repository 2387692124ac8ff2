package com.ixdaria.accountclient.model;

import java.util.Locale;

/**
 * The user's token balance as the server last reported it (api/getTokenData).
 */
public class UserTokenData {

    private int availableTokens;
    private boolean unlimitedTokens;
    private int secondsUntilNextToken = -1;
    private float nextTokenProgress;

    public int getAvailableTokens() {
        return availableTokens;
    }

    public void setAvailableTokens(int availableTokens) {
        this.availableTokens = availableTokens;
    }

    public boolean isUnlimitedTokens() {
        return unlimitedTokens;
    }

    public void setUnlimitedTokens(boolean unlimitedTokens) {
        this.unlimitedTokens = unlimitedTokens;
    }

    /**
     * -1 when the server sent no regeneration time.
     */
    public void setSecondsUntilNextToken(int secondsUntilNextToken) {
        this.secondsUntilNextToken = secondsUntilNextToken;
    }

    /**
     * Progress towards the next regenerated token, 0..1; -1 before the first fetch.
     */
    public float getNextTokenProgress() {
        return nextTokenProgress;
    }

    public void setNextTokenProgress(float nextTokenProgress) {
        this.nextTokenProgress = nextTokenProgress;
    }

    /**
     * e.g. "5 Tokens", "1 Token", "Unlimited Tokens".
     */
    public String getUserReadableTokenText() {
        if (unlimitedTokens) {
            return "Unlimited Tokens";
        }

        return String.format(Locale.US, "%d %s", availableTokens, (availableTokens == 1) ? "Token" : "Tokens");
    }
}
