/*
 * Supplies the avatar picker for one AI seat. It always offers the AI image as the custom image
 * and stores the chosen avatar name in the app key-value store under a key for that seat. The
 * class is Serializable, but the key-value store is transient, so only aiPlayerPosition is
 * carried. The store is requested again from DependencyInjector both on construction and after
 * deserialization.
 */
package com.ixdaria.cardgame.ui.avatars;

import android.graphics.drawable.Drawable;

import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.Resources;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.util.Function;
import com.janoside.util.Tuple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

public class AIAvatarSelectionUIDelegate implements AvatarSelectionUIDelegate, Serializable {
    private RelativePlayerPosition aiPlayerPosition;

    /**
     * Not serialized; readObject asks for it again.
     */
    private transient AppKeyValueStore appKeyValueStore;

    public AIAvatarSelectionUIDelegate() {
        registerForDependencyInjection();
    }

    public AIAvatarSelectionUIDelegate(RelativePlayerPosition aiPlayerPosition) {
        this();

        this.aiPlayerPosition = aiPlayerPosition;
    }

    private void registerForDependencyInjection() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    }

    /**
     * Deserialization does not run this class's constructors, so injection has to be requested
     * here too.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();

        registerForDependencyInjection();
    }

    @Override
    public boolean hasCustomImage() {
        return true;
    }

    @Override
    public void customImageWithCallback(Function<Tuple<Boolean, Drawable>> function) {
        Drawable customImage = Resources.drawable(R.drawable.avatar_ai);

        function.run(new Tuple<>(true, customImage));
    }

    @Override
    public String currentAvatarSelection() {
        // An empty string is how avatarSelectionChanged stores a null choice, so it is turned back
        // into null here.
        String value = appKeyValueStore.getString(preferencesKey());

        if (value != null && value.length() == 0) {
            return null;
        }

        return value;
    }

    @Override
    public String uiTitle() {
        // aiPlayerPosition must be set before this is called, or the toString call throws.
        return String.format("%s Player Image", aiPlayerPosition.toString());
    }

    @Override
    public void avatarSelectionChanged(String oldAvatarName, String newAvatarName) {
        // A null choice is written as an empty string, and currentAvatarSelection reads it back as
        // null.
        appKeyValueStore.setString(preferencesKey(), newAvatarName != null ? newAvatarName : "");

        AppsFlyerAnalytics.trackEvent("af_update", new HashMap<String, Object>() {{
            put("af_content_type", "ai_avatar");
        }});
    }

    private String preferencesKey() {
        // Each seat has its own key, so choices for different seats are kept apart; any other
        // position shares the key "NA".
        switch (aiPlayerPosition) {
            case Left:
                return "ASAILeftImageKey";
            case Right:
                return "ASAIRightImageKey";
            case Top:
                return "ASAITopImageKey";
            default:
                return "NA";
        }
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAiPlayerPosition(RelativePlayerPosition aiPlayerPosition) {
        this.aiPlayerPosition = aiPlayerPosition;
    }
}
