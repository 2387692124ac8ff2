package com.ixdaria.multiplayer.ui.invite;

import com.ixdaria.android.google.AstarMessagingService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;

import java.util.Map;

/**
 * The app's messaging service: a push's user info goes to the UI delegate, which shows it in the
 * app or posts it as a local notification.
 */
public class MultiplayerMessagingService extends AstarMessagingService
{
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;

    public MultiplayerMessagingService()
    {
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
    }

    @Override
    protected void handleUserInfo(Map<String, Object> userInfo)
    {
        multiplayerUIDelegate.handlePushNotificationUserInfo(userInfo);
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate)
    {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }
}
