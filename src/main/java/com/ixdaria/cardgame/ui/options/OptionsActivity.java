/*
 * Builds the options screen as a preference activity whose MainFragment loads the options XML,
 * shows the current card face, card back and avatar as icons, and keeps them current through a
 * shared-preferences listener. That listener handles the three image keys itself and passes every
 * other key to the activity's onSharedPreferenceChanged, which acts on the friend-notification
 * setting. Icons are drawn by the activity's two helpers, which render a drawable into a 64 dp
 * square bitmap. The activity and fragment both get their collaborators from DependencyInjector,
 * which hands them over through the public setters.
 */
package com.ixdaria.cardgame.ui.options;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaria.accountclient.AccountKeys;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AssetHelper;
import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.preference.IntListPreference;
import com.ixdaria.android.view.AstarPreferenceActivity;
import com.ixdaria.android.view.AstarPreferenceFragment;
import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.android.view.ViewUtils;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.CardTextureManager;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerActivityResultHandler;
import com.ixdaria.notification.NotificationCenter;

import java.io.InputStream;
import java.util.Arrays;

public abstract class OptionsActivity extends AstarPreferenceActivity {
    protected MainActivity mainActivity;
    private GoogleApiClientManager googleApiClientManager;
    private MultiplayerActivityResultHandler multiplayerActivityResultHandler;
    private AccountService accountService;

    /**
     * Attaches the shared summary listener, then calls it once with the value already stored, so
     * the summary is correct as soon as the screen opens. IntListPreference values are read as int
     * with a default of 0; all others are read as String with a default of "".
     */
    protected static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        Object defaultValue;
        if (preference instanceof IntListPreference) {
            int defaultInt = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), 0);
            defaultValue = defaultInt;
        } else {
            String defaultStringValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
            defaultValue = defaultStringValue;
        }
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, defaultValue);
    }

    /**
     * Shared by every bound preference. For a ListPreference the summary becomes the entry label
     * at the position of the matching value; for example, values {"0","1"} with entries
     * {"Never","Always"} and value 1 give "Always". A value with no match leaves the summary null.
     * Returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Passing readAgain as true applies the defaults from both XML files on every call, not just
     * the first. setDefaultValues fills only keys that have no stored value, so choices the user
     * has already made are kept.
     */
    public static void registerDefaultValues(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.options, true);
        PreferenceManager.setDefaultValues(context, R.xml.options_names, true);
    }

    /**
     * Registers this instance for injection of the main activity and three named services; the
     * setters near the end of the class take what is supplied.
     */
    public OptionsActivity() {
        super();

        DependencyInjector.requestInjection(this, MainActivity.class);
        DependencyInjector.requestInjection(this, "GoogleApiClientManager", "googleApiClientManager");
        DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * The Up button closes an open subscreen by popping the fragment back stack, and finishes the
     * activity only when no subscreen is open. Returning true marks the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            FragmentManager manager = getSupportFragmentManager();
            int backStackEntryCount = manager.getBackStackEntryCount();
            if (backStackEntryCount > 0) {
                manager.popBackStack();
            } else {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Accepts every fragment name, so any fragment class can be shown inside this activity.
     */
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    /**
     * Top-level options page; as the skill-level delegate it refreshes the AI seat entries when
     * the difficulty changes.
     */
    public static class MainFragment extends AstarPreferenceFragment implements SkillLevelOptionManager.Delegate {
        private AdHelper adHelper;
        private CardTextureManager cardTextureManager;
        private AssetHelper assetHelper;
        private CardGamePlayerImageService cardGamePlayerImageService;
        private NotificationCenter notificationCenter;

        /**
         * Kept in a field because SharedPreferences holds its listeners weakly, and a listener
         * with no other reference could be collected and stop firing; onDestroy also needs it to
         * unregister.
         */
        protected SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

        public MainFragment() {
            super();

            DependencyInjector.requestInjection(this, AdHelper.class);
            DependencyInjector.requestInjection(this, CardTextureManager.class);
            DependencyInjector.requestInjection(this, AssetHelper.class);
            DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
            DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        }

        /**
         * The XML must be loaded first because every findPreference call below relies on it, and
         * the casts require the XML to declare these keys with these exact preference types.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            addPreferencesFromResource(R.xml.options);
            bindPreferenceSummaryToValue(findPreference("ASAccountFriendNotificationsShownKey"));
            updateCardFaceTitleAndImage();
            updateCardBackImage();
            updateHumanAvatarImage();

            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals("ASCardFaceSetNameKey")) {
                        updateCardFaceTitleAndImage();
                    } else if (key.equals("ASCardBackNameKey")) {
                        updateCardBackImage();
                    } else if (key.equals("ASAvatarNameKey")) {
                        updateHumanAvatarImage();
                    } else {
                        // The listener can fire while the fragment is detached, when getActivity()
                        // is null; in that case the change is not forwarded.
                        if (getActivity() != null) {
                            ((OptionsActivity)getActivity()).onSharedPreferenceChanged(sharedPreferences, key);
                        }
                    }
                }
            };

            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);

            // The purchase preferences need the hosting activity to start their flows, so it is
            // given to them here.
            RestorePurchasesPreference restorePurchasesPreference = (RestorePurchasesPreference)findPreference("ASRestorePurchasesPreferenceKey");
            restorePurchasesPreference.setActivity(getActivity());

            RemoveAdsPreference removeAdsPreference = (RemoveAdsPreference)findPreference("ASRemoveAdsPreferenceKey");
            removeAdsPreference.setActivity(getActivity());

            // The skill-level preference is warmed up before its option manager gets this fragment
            // as delegate, so that later level changes reach onSkillLevelDidChange.
            SkillLevelPreference skillLevelPreference = (SkillLevelPreference)findPreference("ASDifficultyKey");
            skillLevelPreference.warmUp();
            skillLevelPreference.getOptionManager().setDelegate(this);
        }

        /**
         * Rendering is deferred with post so it runs after the view has been attached. Sizes are
         * 450 by 200 dp turned into pixels; at density 2.0 that gives 900 by 400 px. The
         * instanceof and null checks skip rendering if the preference or list is not there.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final View immutableView = view;
            view.post(() -> {
                // Pre-render the skill level option graphics once the view has been posted.
                Preference difficultyPreference = findPreference("ASDifficultyKey");
                RecyclerView listView = getListView();
                if (difficultyPreference instanceof SkillLevelPreference && listView != null) {
                    final float density = immutableView.getResources().getDisplayMetrics().density;

                    int width = (int)(450 * density);
                    int height = (int)(200 * density);
                    SkillLevelPreference skillLevelPreference = (SkillLevelPreference)difficultyPreference;
                    skillLevelPreference.warmUpAndPreRender(width, height);
                }
            });
        }

        /**
         * A new difficulty triggers a refresh of the AI seats with requestRefresh true; onResume
         * calls the same method with false.
         */
        @Override
        public void onSkillLevelDidChange(AiLevel level) {
            refreshAIPersonalityPlayers(true);
        }

        /**
         * Each of the three AI seat keys (left, top, right) must map to an
         * AIPersonalityPlayerPreference, or the cast fails.
         */
        protected void refreshAIPersonalityPlayers(boolean requestRefresh) {
            for (String key : Arrays.asList("ASAILeftKey", "ASAITopKey", "ASAIRightKey")) {
                AIPersonalityPlayerPreference aiPersonalityPlayerPreference = (AIPersonalityPlayerPreference)findPreference(key);
                aiPersonalityPlayerPreference.refreshPersonality(requestRefresh);
            }
        }

        /**
         * The sync-achievements preference is optional and refreshed only if present. The action
         * bar title is set back to "Options" each time this page becomes visible.
         */
        @Override
        public void onResume() {
            super.onResume();

            SyncAchievementsPreference syncAchievementsPreference = (SyncAchievementsPreference)findPreference("ASSyncAchievementsPreferenceKey");
            if (syncAchievementsPreference != null) {
                syncAchievementsPreference.updateSyncAchievementsStatus();
            }

            AppCompatActivity activity = (AppCompatActivity)getActivity();
            activity.getSupportActionBar().setTitle("Options");

            refreshAIPersonalityPlayers(false);
        }

        /**
         * Unregisters the listener stored in onCreatePreferences so that changes made after this
         * point no longer update this fragment.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            if (preferenceListener != null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
            }
        }

        /**
         * Reads the stored face-set name, puts its display label in the title, then loads the Ace
         * of Spades image for that set, with 1 as the second argument, to serve as the icon. The
         * asset bytes are decoded, wrapped and passed to the activity's icon renderer.
         */
        protected void updateCardFaceTitleAndImage() {
            Preference cardFacePreference = findPreference("ASCardFaceSetNameKey");

            String currentName = PreferenceManager.getDefaultSharedPreferences(cardFacePreference.getContext()).getString(cardFacePreference.getKey(), "");
            cardFacePreference.setTitle("Card Style: " + CardFaceFragment.labelTextForCardFaceSetName(currentName));

            String assetName = cardTextureManager.getCardFaceAssetPath(currentName, 1, new Card(Suit.Spades, Rank.Ace));

            byte[] data = assetHelper.getAssetBytes(assetName);
            Bitmap immutableBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), immutableBitmap);
            cardFacePreference.setIcon(((OptionsActivity)getActivity()).makePreferenceIcon(bitmapDrawable));
        }

        /**
         * The card-back name is mapped to an asset file by CardBackFragment. DENSITY_NONE stops
         * the drawable from rescaling the bitmap for screen density before the icon renderer fits
         * it. Any failure, such as a missing asset, is rethrown unchecked.
         */
        protected void updateCardBackImage() {
            Preference cardBackPreference = findPreference("ASCardBackNameKey");

            String currentName = PreferenceManager.getDefaultSharedPreferences(cardBackPreference.getContext()).getString(cardBackPreference.getKey(), "");

            try {
                AssetManager am = getActivity().getAssets();
                InputStream is = am.open(CardBackFragment.cardBackImageFileName(currentName));

                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                cardBackPreference.setIcon(((OptionsActivity)getActivity()).makePreferenceIcon(bitmapDrawable));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The avatar comes from the player image service and is drawn through the avatar icon
         * helper rather than the plain one.
         */
        protected void updateHumanAvatarImage() {
            Preference avatarPreference = findPreference("ASYourProfileKey");
            Drawable avatar = cardGamePlayerImageService.getImageForHumanPlayer();
            avatarPreference.setIcon(((OptionsActivity)getActivity()).makeAvatarPreferenceIcon(avatar));
        }

        public void setAdHelper(AdHelper adHelper) {
            this.adHelper = adHelper;
        }

        public void setCardTextureManager(CardTextureManager cardTextureManager) {
            this.cardTextureManager = cardTextureManager;
        }

        public void setAssetHelper(AssetHelper assetHelper) {
            this.assetHelper = assetHelper;
        }

        public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
            this.cardGamePlayerImageService = cardGamePlayerImageService;
        }

        public void setNotificationCenter(NotificationCenter notificationCenter) {
            this.notificationCenter = notificationCenter;
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setGoogleApiClientManager(GoogleApiClientManager googleApiClientManager) {
        this.googleApiClientManager = googleApiClientManager;
    }

    public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler multiplayerActivityResultHandler) {
        this.multiplayerActivityResultHandler = multiplayerActivityResultHandler;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    /**
     * Called by the fragment's listener for keys it does not handle itself. For the
     * friend-notification key it first tells the account service. It then maps the stored int to
     * an enum by ordinal, so the value must lie between 0 and values().length - 1.
     */
    protected void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("ASAccountFriendNotificationsShownKey")) {
            accountService.updateFriendNotificationsShown();

            int notificationsShownValue = preferences.getInt("ASAccountFriendNotificationsShownKey", AccountKeys.FriendNotificationsShown.Never.intValue());
            AccountKeys.FriendNotificationsShown notificationsShown = AccountKeys.FriendNotificationsShown.values()[notificationsShownValue];
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so the
            // dialog appears only there, only for the Always setting, and only while the
            // permission is not granted.
            if (notificationsShown.equals(AccountKeys.FriendNotificationsShown.Always) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Notifications Disabled");
                String message = String.format("This option will not work correctly because notifications are turned off. Please, enable notifications for %s in the Settings app.", AndroidUtils.getAppName());
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Open Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system Settings, where notifications
                        // can be turned on.
                        Intent myIntent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                        myIntent.setData( Uri.fromParts("package", getPackageName(), null) );
                        startActivity( myIntent );
                    }
                });
                // Cancel does nothing, so pressing it just dismisses the dialog.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Measures a detached ImageView to an exact 64 dp square. FIT_CENTER scales the drawable to
     * fit inside that square while keeping its aspect ratio, and ViewUtils.bitmapFromView captures
     * the result as the icon bitmap.
     */
    protected Drawable makePreferenceIcon(Drawable drawable) {
        final int widthAndHeightPx = (int)AndroidUtils.dpToPx(64);

        ImageView v = new ImageView(getBaseContext());
        v.measure(View.MeasureSpec.makeMeasureSpec(widthAndHeightPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(widthAndHeightPx, View.MeasureSpec.EXACTLY));
        v.setImageDrawable(drawable);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Bitmap bitmap = ViewUtils.bitmapFromView(v);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Same steps as makePreferenceIcon, except the drawable is shown in an AvatarImageView, so the
     * icon shows whatever that view draws.
     */
    protected Drawable makeAvatarPreferenceIcon(Drawable drawable) {
        final int widthAndHeightPx = (int)AndroidUtils.dpToPx(64);

        AvatarImageView v = new AvatarImageView(getBaseContext());
        v.measure(View.MeasureSpec.makeMeasureSpec(widthAndHeightPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(widthAndHeightPx, View.MeasureSpec.EXACTLY));
        v.setImageDrawable(drawable);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Bitmap bitmap = ViewUtils.bitmapFromView(v);

        return new BitmapDrawable(getResources(), bitmap);
    }
}
