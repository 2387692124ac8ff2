package com.ixdaria.accountclient;

import android.graphics.drawable.Drawable;

import com.janoside.util.Function;
import com.janoside.util.Tuple;

/**
 * What the avatar selection screen shows and where it stores the choice. Implementations are
 * passed to the screen as a Serializable argument.
 */
public interface AvatarSelectionUIDelegate {

    String uiTitle();

    /**
     * Whether the screen offers a custom image besides the bundled avatars.
     */
    boolean hasCustomImage();

    /**
     * Gives the custom image to finishBlock as (success, image).
     */
    void customImageWithCallback(Function<Tuple<Boolean, Drawable>> finishBlock);

    /**
     * The selected avatar's name, or null for the custom image.
     */
    String currentAvatarSelection();

    /**
     * newAvatar is null when the custom image was chosen.
     */
    void avatarSelectionChanged(String oldAvatar, String newAvatar);
}
