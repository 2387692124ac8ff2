/*
 * Builds the in-app debug screen, a list of named sections whose rows hold actions, on/off toggles
 * and multiple choices, handed to DebugSectionsView once in onCreate. Each toggle and choice is a
 * getter/setter pair: the getter reads current state from static debug flags, the key value store
 * or the AppLovin SDK settings, and the setter writes it back. Actions open other debug screens,
 * launch ad library debug tools, edit stored keys, start a test purchase through RevenueCat or
 * show a test reveal. The three injected collaborators are used only inside item callbacks and the
 * helper methods they call.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;

import com.applovin.sdk.AppLovinSdk;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.ui.AchievementDisplayDelegate;
import com.ixdaria.achievements.ui.AchievementNotificationImageView;
import com.ixdaria.achievements.ui.AchievementRevealOptions;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.ads.view.ShowAdActivity;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.debug.DebugFlowRow;
import com.ixdaria.android.view.debug.DebugItems;
import com.ixdaria.android.view.debug.DebugSection;
import com.ixdaria.android.view.debug.DebugSectionsView;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.ui.CardGameUIDebugConstants;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.view.debug.RecentAIMessagesActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugActivity extends AstarActivity {

    private static final Logger logger = LoggerFactory.getLogger("DebugActivity");

    /**
     * Kept as a field because applyInsets pads it after onCreate has looked it up.
     */
    private ScrollView scrollView;

    private AchievementManager achievementManager;
    private SubscriptionManager subscriptionManager;
    private AppKeyValueStore appKeyValueStore;

    /**
     * SubscriptionManager is requested by class, while the other two requests name both a global
     * id and the field to fill.
     */
    public DebugActivity() {
        DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
        DependencyInjector.requestInjection(this, SubscriptionManager.class);
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_debug);

        // Both lookups need the layout set just above, and the sections are built only once their
        // container view exists.
        scrollView = (ScrollView)findViewById(R.id.debug_scroll_view);
        DebugSectionsView sectionsView = (DebugSectionsView)findViewById(R.id.debug_sections_container);
        sectionsView.setSections(createSections());
    }

    /**
     * Returns four sections in display order: Shared, Gameplay, AI and Miscellaneous. Getters are
     * lambdas, so state is read afresh whenever the view calls one rather than captured here.
     */
    private List<DebugSection> createSections() {
        // Index 0 (no forced provider) maps to null.
        String[] adProviderKeys = {null, "max", "admob", "house"};

        // Arrays.asList gives a fixed-size list. The Gameplay and AI toggles read and write static
        // debug fields directly and store nothing in the key value store.
        return Arrays.asList(
            new DebugSection("Shared",
                new DebugFlowRow("Info Tools",
                    DebugItems.action("Debug Info", () -> startActivity(new Intent(getApplicationContext(), DebugInfoActivity.class))),
                    DebugItems.action("Device Info", () -> startActivity(new Intent(getApplicationContext(), DeviceInfoActivity.class)))),
                new DebugFlowRow("Ad Tools",
                    DebugItems.action("AdTester v2", () -> startActivity(new Intent(getApplicationContext(), ShowAdActivity.class))),
                    DebugItems.action("AdMob Ad Inspector", this::openAdMobAdInspector),
                    DebugItems.action("MAX Mediation Debugger", () -> AppLovinSdk.getInstance(DebugActivity.this).showMediationDebugger())),
                new DebugFlowRow(null,
                    DebugItems.choice("Forced mediation provider (on next launch): ",
                        Arrays.asList("None (default)", "MAX", "AdMob", "House"),
                        () -> {
                            // The loop starts at index 1 to skip the null entry. For example, a
                            // stored value of ADMOB matches admob at index 2, while a missing or
                            // unknown value falls through to 0, None.
                            String providerKey = appKeyValueStore.getString("DebugAdProviderKey");
                            for (int i = 1; i < adProviderKeys.length; ++i) {
                                if (adProviderKeys[i].equalsIgnoreCase(providerKey)) {
                                    return i;
                                }
                            }
                            return 0;
                        },
                        selectedIndex -> {
                            // The selected index maps back into the same array: 0 gives null and
                            // clears the stored key, while 1 stores max.
                            String providerKey = adProviderKeys[selectedIndex];
                            if (providerKey == null) {
                                // Removing the key, rather than storing a placeholder, makes the
                                // getter above fall back to index 0.
                                appKeyValueStore.removeKey("DebugAdProviderKey");
                            } else {
                                appKeyValueStore.setString("DebugAdProviderKey", providerKey);
                            }
                        })),
                new DebugFlowRow(null,
                    DebugItems.toggle("Applovin Verbose Logging",
                        () -> AppLovinSdk.getInstance(DebugActivity.this).getSettings().isVerboseLoggingEnabled(),
                        enabled -> AppLovinSdk.getInstance(DebugActivity.this).getSettings().setVerboseLogging(enabled)))),
            new DebugSection("Gameplay",
                new DebugFlowRow(null,
                    DebugItems.toggle("Force autoplay",
                        () -> CardGameDebugConstants.ForceAutoplay,
                        enabled -> CardGameDebugConstants.ForceAutoplay = enabled)),
                new DebugFlowRow(null,
                    DebugItems.choice("End game...",
                        Arrays.asList("Normally", "After deal", "After 1 hand", "Never"),
                        () -> {
                            // Checks run from Never down to After deal, so if several flags are
                            // somehow set, the later option in the list is the one shown.
                            if (CardGameDebugConstants.EndGameNever) {
                                return 3;
                            }

                            if (CardGameDebugConstants.EndGameAfterOneHand) {
                                return 2;
                            }

                            if (CardGameDebugConstants.EndGameAfterDeal) {
                                return 1;
                            }

                            return 0;
                        },
                        selectedIndex -> {
                            // Choices 1 to 3 each set exactly one flag, and 0 clears all three.
                            // For example, choosing After 1 hand sets EndGameAfterOneHand and
                            // clears the other two.
                            CardGameDebugConstants.EndGameAfterDeal = selectedIndex == 1;
                            CardGameDebugConstants.EndGameAfterOneHand = selectedIndex == 2;
                            CardGameDebugConstants.EndGameNever = selectedIndex == 3;
                        }))),
            new DebugSection("AI",
                new DebugFlowRow("Send AI chat",
                    DebugItems.toggle("Always",
                        () -> CardGameUIDebugConstants.AlwaysSendAIChatMessages,
                        enabled -> CardGameUIDebugConstants.AlwaysSendAIChatMessages = enabled),
                    DebugItems.toggle("5x prob",
                        () -> CardGameUIDebugConstants.Send5xAIChatMessages,
                        enabled -> CardGameUIDebugConstants.Send5xAIChatMessages = enabled),
                    DebugItems.toggle("Subs only",
                        () -> CardGameUIDebugConstants.AIChatMessagesWithSubstitutionsOnly,
                        enabled -> CardGameUIDebugConstants.AIChatMessagesWithSubstitutionsOnly = enabled)),
                new DebugFlowRow(null,
                    DebugItems.toggle("Chat Msg Probabilities in Log",
                        () -> CardGameUIDebugConstants.IncludeAIMessagesProbabilitiesInLog,
                        enabled -> CardGameUIDebugConstants.IncludeAIMessagesProbabilitiesInLog = enabled)),
                new DebugFlowRow(null,
                    DebugItems.action("Show Recent AI Messages", () -> startActivity(new Intent(getApplicationContext(), RecentAIMessagesActivity.class))),
                    DebugItems.action("Unlock Expert AI", () -> appKeyValueStore.setBoolean("ExpertAILevelLocked", false)),
                    DebugItems.action("Set: 1 More Win to Unlock Expert AI", () -> {
                        // Sets the remaining-wins count to 1 and marks Expert AI locked again, the
                        // counterpart of the Unlock action above, which only clears the lock flag.
                        appKeyValueStore.setInt("UnlockExpertWinsRemaining", 1);
                        appKeyValueStore.setBoolean("ExpertAILevelLocked", true);
                    })),
                new DebugFlowRow("Single Player Flow",
                    DebugItems.action("First Launch", () -> {
                        // Only these two flags are set; other stored progress is left as it is.
                        appKeyValueStore.setBoolean("NeedsSinglePlayerSetupFlow", true);
                        appKeyValueStore.setBoolean("NeedsShowNewPlayerAIMessages", true);
                    }),
                    DebugItems.action("AI Upgrade", () -> appKeyValueStore.setBoolean("NeedsSinglePlayerAIUpgradeFlow", true)),
                    DebugItems.action("Edit Profile Prompt", () -> {
                        // Sets the start count to 6, removes the stored human name and logs out of
                        // multiplayer.
                        appKeyValueStore.setInt("StartSinglePlayerCountKey", 6);
                        appKeyValueStore.removeKey("ASHumanNameKey");

                        // The login controller is looked up by class at tap time rather than
                        // injected in the constructor.
                        MultiplayerLoginController multiplayerLoginController = (MultiplayerLoginController)DependencyInjector.getObjectWithClass(MultiplayerLoginController.class);
                        multiplayerLoginController.logout();
                    }))),
            new DebugSection("Miscellaneous",
                new DebugFlowRow(null,
                    DebugItems.action("Purchase Remove Ads", this::purchaseRemoveAds),
                    DebugItems.action("Reset Remove Ads", this::resetRemoveAds),
                    DebugItems.action("Test Reveal Message", this::testRevealMessageView),
                    DebugItems.action("Test Inline Install", this::testInlineInstall),
                    DebugItems.action("Force Crash", () -> { throw new RuntimeException("ManualCrashTest"); }),
                    DebugItems.action("Reset Achievements", () -> achievementManager.resetAllAchievements())))
        );
    }

    /**
     * Pads the scroll view by the current safe-area insets so the sections stay clear of them.
     */
    @Override
    protected void applyInsets(SafeArea safeArea){
        super.applyInsets(safeArea);

        LayoutUtils.applyPaddingIfChanged(scrollView, safeArea.getInsetsPx());
    }

    /**
     * Opens the AdMob Ad Inspector. When the close listener's error is null, only the log line
     * runs; otherwise the error message is shown in an OK-only dialog.
     */
    private void openAdMobAdInspector() {
        MobileAds.openAdInspector(this, new OnAdInspectorClosedListener() {
            @Override
            public void onAdInspectorClosed(AdInspectorError error) {
                logger.debug("AdMob ad inspector closed: {}", error);

                if (error != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(DebugActivity.this).create();
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(error.getMessage());
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                // The button has no action of its own; the dialog dismisses itself
                                // when the button is tapped.
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Builds an ACTION_VIEW intent aimed at the Play Store package with a store details link, the
     * overlay extra, and this app's unique id as the caller id.
     */
    private void testInlineInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String id = AndroidUtils.getAppUniqueId();
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse("https://play.google.com/d?id=com.roblox.client"));
        intent.putExtra("overlay", true);
        intent.putExtra("callerId", id);

        // resolveActivity returns null when no installed app handles the intent, for example
        // without the store app. The error dialog is shown in that case instead of starting an
        // activity that would throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager())  != null) {
            // Request code 0 is passed, and this class defines no onActivityResult, so no result
            // is handled here.
            startActivityForResult(intent, 0);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(DebugActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Failed to resolve activity for inline install.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });
            alertDialog.show();
        }
    }

    /**
     * Shows one elite achievement reveal using the shared manager, delegate and main activity
     * fetched by global id. The image view is created with the main activity as its context, not
     * this activity.
     */
    private void testRevealMessageView() {
        RevealMessageManager revealMessageManager = (RevealMessageManager)DependencyInjector.getObjectWithGlobalId("RevealMessageManager");
        AchievementDisplayDelegate achievementDisplayDelegate = (AchievementDisplayDelegate)DependencyInjector.getObjectWithGlobalId("AchievementDisplayDelegate");
        MainActivity mainActivity = (MainActivity)DependencyInjector.getObjectWithGlobalId("MainActivity");

        Achievement achievement = new Achievement();
        achievement.setType(AchievementType.Elite);
        achievement.setKey("trickster");

        String title = achievementDisplayDelegate.getTitleForAchievementId(achievement.getKey());
        AchievementNotificationImageView view = new AchievementNotificationImageView(mainActivity);
        view.setAchievement(achievement);

        revealMessageManager.showMessage(title, view, AchievementRevealOptions.build(achievement), null);
    }

    /**
     * Looks up the remove-ads product by the SKU held in string resources and buys the first
     * product returned. After a completed purchase it asks the subscription manager to restore
     * purchases. An empty product list, a lookup error or a purchase error is only logged.
     */
    private void purchaseRemoveAds() {
        String sku = getResources().getString(R.string.remove_ads_sku);

        Purchases.getSharedInstance().getNonSubscriptionSkus(Arrays.asList(sku), new GetStoreProductsCallback() {
            @Override
            public void onReceived(List<StoreProduct> storeProducts) {
                if (storeProducts.size() == 0) {
                    logger.error("No store product for sku");
                } else {
                    Purchases.getSharedInstance().purchaseProduct(DebugActivity.this, storeProducts.get(0), new PurchaseCallback() {
                        @Override
                        public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                            subscriptionManager.restorePurchases(null);
                        }

                        @Override
                        public void onError(PurchasesError purchasesError, boolean userCancelled) {
                            logger.error("Error making purchase {}", purchasesError);
                        }
                    });
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                logger.error("Error getting skus {}", purchasesError);
            }
        });
    }

    /**
     * Clears the stored remove-ads flag and removes the temporary end date key.
     */
    private void resetRemoveAds() {
        appKeyValueStore.setBoolean("AdvertisingRemovedKey", false);
        appKeyValueStore.removeKey("ASTemporaryRemoveAdsEndDate");
    }

    /*
     * Android action bar.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action bar item closes this screen.
        finish();
        // Returning true marks the item as handled.
        return true;
    }

    public void setAchievementManager(AchievementManager achievementManager) {
        this.achievementManager = achievementManager;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
