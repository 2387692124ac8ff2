/*
 * Immutable record tying a message text to its player name, a file name and an index within that
 * file. toString formats a header line followed by the spoken line: file "f", index 3, player "P",
 * message "hi" gives "f #3" then "P: hi" on the next line.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

public final class AIPersonalityDebugMessage {
    private final String message;
    private final String playerName;
    private final String fileName;
    private final int messageIndex;

    public AIPersonalityDebugMessage(final String message, final String playerName, final String fileName, final int messageIndex) {
        this.message = message;
        this.playerName = playerName;
        this.fileName = fileName;
        this.messageIndex = messageIndex;
    }

    public String getMessage() {
        return message;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    @Override
    public String toString() {
        return fileName + " #" + messageIndex + "\n" + playerName + ": " + message;
    }
}
