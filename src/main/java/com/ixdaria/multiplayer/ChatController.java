/*
 * Keeps the chat history for the current multiplayer table, plus a stored log of recent message
 * summaries with a size cap. Sending and receiving both add the message to the history, stamp
 * lastMessageDate, post ChatMessagesDidUpdateNotification with a read-only view, and add a summary
 * to the stored log. Observers registered in the constructor clear the history when a table is
 * joined or multiplayer is exited. They also clear it when a non-multiplayer game starts an hour
 * or more after the last message, and they log a session-start line on entering multiplayer. The
 * constructor uses appConfig, keyValueStore and notificationCenter right after requesting them, so
 * injection must fill them first.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ChatController
{
    /**
     * Stored flag; when absent it reads as true.
     */
    private static final String MultiplayerChatEnabledKey = "MultiplayerChatEnabledKey";
    private static final String MultiplayerRecentChatMessagesCountKey = "MultiplayerRecentChatMessagesCountKey";
    /**
     * Store key for the whole recent-summary list, which is saved again after every addition.
     */
    private static final String MultiplayerRecentChatMessagesKey = "MultiplayerRecentChatMessagesKey";

    AppKeyValueStore keyValueStore;
    NotificationCenter notificationCenter;
    MultiplayerState multiplayerState;
    MultiplayerController<?> multiplayerController;
    MultiplayerUiDelegate<?> multiplayerUIDelegate;
    AppConfig appConfig;
    List<ChatMessage> messages = new ArrayList<>();
    /**
     * Null until the first message is sent or received; never reset by clearMessages.
     */
    Date lastMessageDate;
    /**
     * Loaded from the store at construction and changed in place. getRecentMessages hands out this
     * same list.
     */
    List<String> recentMessages;

    @SuppressWarnings("unchecked")
    public ChatController()
    {
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.registerObject(this, "ChatController");

        this.appConfig.registerDefaultValue(MultiplayerRecentChatMessagesCountKey, 60);

        // Unchecked cast: whatever is stored under the key is assumed to be a list of strings.
        this.recentMessages = (List<String>)this.keyValueStore.getObject(MultiplayerRecentChatMessagesKey);
        if (this.recentMessages == null) {
            this.recentMessages = new ArrayList<>();
        }

        this.notificationCenter.addObserver(this, "tableJoined", "MultiplayerTableJoinedNotification");
        this.notificationCenter.addObserver(this, "exitMultiplayer", "ExitMultiplayerNotification");
        this.notificationCenter.addObserver(this, "gameDidStart", "GameDidStartNotification");
        this.notificationCenter.addObserver(this, "enterMultiplayer", "EnterMultiplayerNotification");
    }

    public void tableJoined(Notification notification)
    {
        this.clearMessages();
    }

    public void exitMultiplayer(Notification notification)
    {
        this.clearMessages();
    }

    public void gameDidStart(Notification notification)
    {
        CardGame game = (CardGame)notification.getObject();
        // A null game or a multiplayer game leaves the history unchanged.
        if (game != null && game.isMultiplayer() == false)
        {
            if (this.getLastMessageDate() != null)
            {
                Duration duration = Duration.between(this.getLastMessageDate().toInstant(), Instant.now());
                // toHours truncates: 59 minutes gives 0 and keeps the messages, while 61 minutes
                // gives 1 and clears them.
                if (duration.toHours() >= 1)
                {
                    this.clearMessages();
                }
            }
        }
    }

    protected void clearMessages()
    {
        this.messages.clear();
        // The update notification is posted even when the list was already empty.
        this.postChatMessagesUpdateNotification();
    }

    public void receivedMessage(ChatMessage chatMessage)
    {
        this.messages.add(chatMessage);
        this.lastMessageDate = new Date();

        // The message is stored and announced whether or not chat is enabled; only the UI delegate
        // call depends on the flag.
        if (this.isChatEnabled()) {
            multiplayerUIDelegate.receivedChatMessage(chatMessage);
        }

        this.postChatMessagesUpdateNotification();

        this.appendRecentMessage(chatMessage);
    }

    public void sendMessage(ChatMessage chatMessage)
    {
        // Sent before anything is stored locally, so if this call throws, nothing is recorded.
        this.multiplayerController.sendChatMessage(chatMessage.getMessage());
        this.messages.add(chatMessage);
        this.lastMessageDate = new Date();

        this.postChatMessagesUpdateNotification();

        this.appendRecentMessage(chatMessage);
    }

    protected void appendRecentMessage(ChatMessage chatMessage)
    {
        String debugString = chatMessage.toDebugString();
        // Example: a 150-character debug string becomes its first 100 characters plus "...", 103
        // in total.
        if (debugString.length() > 100) {
            debugString = debugString.substring(0, 100) + "...";
        }

        this.appendRecentMessageString(debugString);
    }

    protected void appendRecentMessageString(String string)
    {
        this.recentMessages.add(string);

        // The cap is read again on each pass and the oldest entries go first. With the default of
        // 60, if the cap is lowered to 10 the next addition trims 61 entries down to 10.
        while (this.recentMessages.size() > this.appConfig.getInteger(MultiplayerRecentChatMessagesCountKey)) {
            this.recentMessages.remove(0);
        }

        this.keyValueStore.setObject(MultiplayerRecentChatMessagesKey, this.recentMessages);
    }

    public void enterMultiplayer(Notification notification)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The session marker is stamped in UTC, whatever the device's time zone.
        String dateString = sdf.format(new Date());

        this.appendRecentMessageString(String.format("Multiplayer Session Started %s UTC", dateString));
    }

    protected void postChatMessagesUpdateNotification()
    {
        Map<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("UserInfoChatMessagesKey", this.getMessages());

        this.notificationCenter.postNotification("ChatMessagesDidUpdateNotification", this, userInfo);
    }

    public List<ChatMessage> getMessages()
    {
        // A read-only view over the live list, so it reflects later adds and clears.
        return Collections.unmodifiableList(this.messages);
    }

    public Date getLastMessageDate()
    {
        return lastMessageDate;
    }

    public boolean isChatEnabled() {
        // Chat is always enabled when a user is not multiplayer or when matchmaking is active
        return keyValueStore.getBoolean(MultiplayerChatEnabledKey, true)
                || multiplayerState.isMatchmaking()
                || !multiplayerController.isMultiplayerActive();
    }

    public void setChatEnabled(boolean enabled) {
        this.keyValueStore.setBoolean(MultiplayerChatEnabledKey, enabled);
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public List<String> getRecentMessages() {
        // Returns the live list, so a caller's edits are saved with the next addition.
        return this.recentMessages;
    }
}
