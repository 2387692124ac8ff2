/*
 * Shows a dialog where the player enters a display name and picks an avatar before a single-player
 * game starts. The name is trimmed, capped at 20 characters, and saved under "ASHumanNameKey" on
 * every edit; the avatar is picked in AvatarSelectionActivity, and a lifecycle observer on the
 * dialog's host refreshes the profile image when that host resumes. Dependencies are injected in
 * setup before any of them are used. show, dismiss and startGame each log an analytics event, with
 * dismiss choosing its event by whether a non-blank name was entered.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerAvatarSelectionUIDelegate;

public class EditProfilePromptDialog extends GameDialog {
   protected AppKeyValueStore appKeyValueStore;
   protected CardGameLifecycleManager<?> cardGameLifecycleManager;
   protected Analytics analytics;
   protected CardGamePlayerImageService cardGamePlayerImageService;
   /**
    * Set in onStart and cleared in dismiss, so at most one observer is registered on the host at a
    * time.
    */
   private DefaultLifecycleObserver resumeObserver;

   public EditProfilePromptDialog(Context context, int themeId) {
     super(context, themeId);
   }

   public EditProfilePromptDialog(Context context) {
     super(context);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       // Without a window both limits stay unbounded, so the dialog simply gets its 678 x 340 dp
       // target size.
       int maxWidth = Integer.MAX_VALUE;
       int maxHeight = Integer.MAX_VALUE;
       Window window = getWindow();
       if (window != null) {
           Rect displayFrame = new Rect();
           window.getDecorView().getWindowVisibleDisplayFrame(displayFrame);
           // Leaves 20 dp of horizontal margin inside the visible frame.
           maxWidth = displayFrame.width() - (int) AndroidUtils.dpToPx(20);
           maxHeight = displayFrame.height();
       }

       int width = Math.min((int) AndroidUtils.dpToPx(678), maxWidth);
       int height = Math.min((int) AndroidUtils.dpToPx(340), maxHeight);
       getWindow().setLayout(width, height);

       // If we scaled the height all the way down, go ahead and reduce the size of the player
       // container on the human side.
       if (height == maxHeight) {
           ConstraintLayout container = findViewById(R.id.playerContainerHuman);
           ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
           params.height = (int) AndroidUtils.dpToPx(100);
           container.setLayoutParams(params);
           container.requestLayout();
       }
   }

   @Override
   protected void setup() {
     super.setup();
        // Injection must happen here, before the reads below, because appKeyValueStore is used to
        // fill the name field and updateProfileImage needs the image service.
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");

     setContentView(R.layout.edit_profile_prompt);

     GameButton startGameButton = findViewById(R.id.startGameButton);
     startGameButton.setOnClickListener(view -> startGame());

       updateProfileImage();

     EditText editText = findViewById(R.id.displayNameTextField);
     // Caps typed input at 20 characters; the stored value is also trimmed on every change, so
     // leading and trailing spaces are never saved.
     editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
     String humanName = appKeyValueStore.getString("ASHumanNameKey");
     if (humanName != null) {
         editText.setText(humanName.trim());
     }
     editText.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
         }

         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
         }

         @Override
         public void afterTextChanged(Editable editable) {
             String newDisplayName = editable.toString().trim();
             appKeyValueStore.setString("ASHumanNameKey", newDisplayName);
         }
     });

       findViewById(R.id.profileImageView).setOnClickListener(view -> {
           try {
               Intent intent = new Intent(getContext(), AvatarSelectionActivity.class);
               // The avatar screen gets its selection behaviour from this delegate passed in the
               // intent extras.
               intent.putExtra("delegate", new MultiplayerAvatarSelectionUIDelegate());
               getContext().startActivity(intent);
           } catch (Exception ex) {
               // Any failure to start the avatar screen is rethrown unchecked rather than ignored.
               throw new RuntimeException(ex);
           }
       });
     }

    /**
     * Prefers the owner activity, then unwraps the dialog's context through each ContextWrapper
     * layer until one is a LifecycleOwner; returns null if none is found.
     */
    private LifecycleOwner resolveLifecycleOwner() {
        Activity ownerActivity = getOwnerActivity();
        if (ownerActivity instanceof LifecycleOwner) {
            return (LifecycleOwner) ownerActivity;
        }

        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof LifecycleOwner) {
                return (LifecycleOwner) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleOwner lifecycleOwner = resolveLifecycleOwner();
        // The null check on resumeObserver stops a second onStart from registering a duplicate
        // observer.
        if ((lifecycleOwner != null) && (resumeObserver == null)) {
            resumeObserver = new DefaultLifecycleObserver() {
                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    // The host can resume while the dialog is hidden, so the image is refreshed
                    // only when it is showing, e.g. after returning from the avatar screen.
                    if (isShowing()) {
                        updateProfileImage();
                    }
                }
            };
            lifecycleOwner.getLifecycle().addObserver(resumeObserver);
        }
    }

    @Override
    public void show() {
        super.show();

        // Logged after super.show, so the event is recorded only once showing has been requested.
        analytics.trackEvent("EditProfilePromptShow", null);
    }

    @Override
    public void dismiss() {
       // Track analytics based on whether they input a name
       EditText editText = findViewById(R.id.displayNameTextField);
       if (editText != null) {
           // Whitespace-only input counts as no name, matching the trimmed value that was saved.
           if ((editText.getText() != null) && !editText.getText().toString().trim().isEmpty()) {
             analytics.trackEvent("EditProfilePromptWithName", null);
           } else {
             analytics.trackEvent("EditProfilePromptWithoutName", null);
           }
       }

        LifecycleOwner lifecycleOwner = resolveLifecycleOwner();
        if ((resumeObserver != null) && (lifecycleOwner != null)) {
            lifecycleOwner.getLifecycle().removeObserver(resumeObserver);
            // Cleared so a later onStart can register a fresh observer.
            resumeObserver = null;
        }

       super.dismiss();
   }

   protected void updateProfileImage() {
        AvatarImageView profileImageView = findViewById(R.id.profileImageView);
        TextView label = findViewById(R.id.selectAvatarLabel);
        // Does nothing if either view is absent from the current content.
        if ((profileImageView != null) && (label != null)) {
            String avatarName = appKeyValueStore.getString("ASAvatarNameKey");
            // A stored, non-empty avatar name shows the service's image and hides the prompt
            // label; otherwise a round coloured placeholder is shown with the label visible.
            if ((avatarName != null) && !avatarName.isEmpty()) {
                profileImageView.setImageDrawable(cardGamePlayerImageService.getImageForHumanPlayer());
                profileImageView.setBackgroundColor(Color.TRANSPARENT);
                label.setVisibility(View.GONE);
            } else {
                profileImageView.setImageDrawable(null);
                profileImageView.setRoundBackground(true);
                profileImageView.setBackgroundColor(getContext().getColor(R.color.edit_profile_display_name_bg_color));
                label.setVisibility(View.VISIBLE);
            }
        }
   }

   protected void startGame() {
     // Dismissing first logs the name-based event and removes the observer before the game starts
     // and the start event is logged.
     dismiss();

     cardGameLifecycleManager.onSinglePlayerButtonPressed();

     analytics.trackEvent("EditProfilePromptStartGame", null);
   }

   /**
    * These setters match the field names passed to requestInjection in setup, and also let callers
    * supply each dependency directly.
    */
   public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
     this.appKeyValueStore = appKeyValueStore;
   }

   public void setCardGameLifecycleManager(CardGameLifecycleManager<?> cardGameLifecycleManager) {
     this.cardGameLifecycleManager = cardGameLifecycleManager;
   }

   public void setAnalytics(Analytics analytics) {
       this.analytics = analytics;
   }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
       this.cardGamePlayerImageService = cardGamePlayerImageService;
    }
}
