/*
 * Feeds the avatar-selection screen its title, a custom player image, and the stored avatar
 * choice. For a logged-in user the custom image is downloaded from the server. If that fails or
 * cannot be decoded, it falls back to the local default image, and then to a bundled drawable.
 * Every path hands finishBlock a true flag. The class is Serializable, but all its collaborators
 * are transient, so they are requested again whenever an instance is deserialized.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.Resources;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.janoside.util.Function;
import com.janoside.util.Tuple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerAvatarSelectionUIDelegate implements AvatarSelectionUIDelegate, Serializable {

	private static final Logger logger = LoggerFactory.getLogger(MultiplayerAvatarSelectionUIDelegate.class.getSimpleName());

	/**
	 * Transient services are not written out, so they are null after deserialization until
	 * readObject requests them again.
	 */
	private transient Context appContext;
	private transient AccountService accountService;
	private transient AppKeyValueStore appKeyValueStore;
	private transient UserImageService userImageService;
	private transient CardGamePlayerImageService cardGamePlayerImageService;
	private transient MultiplayerLoginController multiplayerLoginController;

	public MultiplayerAvatarSelectionUIDelegate() {
		registerForDependencyInjection();
	}

	private void registerForDependencyInjection() {
		DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
		DependencyInjector.requestInjection(this, "AccountService", "accountService");
		DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
		DependencyInjector.requestInjection(this, "MultiplayerLoginController", "multiplayerLoginController");
		DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
		DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
	}

	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
		inputStream.defaultReadObject();
		// Must follow defaultReadObject so the restored object gets its services back before any
		// interface method uses them.
		registerForDependencyInjection();
	}

	@Override
	public String uiTitle() {
		return "Your Player Image";
	}

	@Override
	public boolean hasCustomImage() {
		return true;
	}

	@Override
	public void customImageWithCallback(Function<Tuple<Boolean, Drawable>> finishBlock) {

		// A logged-out user skips the network request and goes straight to the local image.
		if (multiplayerLoginController.isLoggedIn()) {
			userImageService.requestDefaultImageDataForUser(accountService.getCurrentUserId(), false, new NetworkUtils.BytesCompletionHandler() {
				@Override
				public void onSuccess(byte[] bytes) {
					// decodeByteArray returns null for undecodable bytes, and that case falls back
					// to the local image just as a network failure does.
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					if (bitmap == null) {
						localCustomImageWithCallback(finishBlock);
						return;
					}
					Drawable d = new BitmapDrawable(appContext.getResources(), bitmap);
					finishBlock.run(new Tuple<>(true, d));
				}

				@Override
				public void onFailure(String errorMessage, Throwable error) {
					localCustomImageWithCallback(finishBlock);
				}
			});
		}
		else {
			localCustomImageWithCallback(finishBlock);
		}
	}

	public void localCustomImageWithCallback(Function<Tuple<Boolean, Drawable>> finishBlock) {
		// Uses the service's image when it has one, otherwise the bundled default. Either way the
		// result is reported as true.
		Drawable d = cardGamePlayerImageService.getHumanDefaultImage();
		if (d == null) {
			d = Resources.drawable(R.drawable.avatar_default);
		}

		finishBlock.run(new Tuple<>(true, d));
	}

	@Override
	public String currentAvatarSelection() {
		// Same key that avatarSelectionChanged writes, so this returns the most recent local
		// choice.
		return appKeyValueStore.getString("ASAvatarNameKey");
	}

	@Override
	public void avatarSelectionChanged(String oldAvatar, String newAvatar) {
		// Saved locally first, then sent to the server with a null callback, so the result of the
		// server update is not observed here.
		appKeyValueStore.setString("ASAvatarNameKey", newAvatar);

		accountService.tryUpdateAvatar(newAvatar, null);

		// The double-brace initializer builds an anonymous HashMap subclass holding the single
		// content-type entry.
		AppsFlyerAnalytics.trackEvent("af_update", new HashMap<String, Object>() {{
			put("af_content_type", "human_avatar");
		}});
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setAccountService(AccountService accountService) {
		this.accountService = accountService;
	}

	public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
		this.appKeyValueStore = appKeyValueStore;
	}

	public void setUserImageService(UserImageService userImageService) {
		this.userImageService = userImageService;
	}

	public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
		this.cardGamePlayerImageService = cardGamePlayerImageService;
	}

	public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
		this.multiplayerLoginController = multiplayerLoginController;
	}
}
