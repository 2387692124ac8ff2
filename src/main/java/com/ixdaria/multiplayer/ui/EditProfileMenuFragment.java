/*
 * Profile screen where the player edits a display name and avatar and, when signed in and online,
 * sees and links external service accounts. Collaborators are injected at construction;
 * onCreateView wires the listeners, onViewCreated fills the linked-service rows, onResume loads
 * the name and avatar, and onPause saves. The needsSave flag is set by the name watcher and
 * cleared by trySave, and it decides whether a save does any work. The usingForInitialAccountSetup
 * argument turns the screen into a setup step: the Save button shows, the up button hides, and
 * Save or Back ends setup through the nav controller.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.ServiceAccount;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.janoside.exception.ExceptionHandler;
import com.janoside.util.Function;
import com.janoside.util.Tuple;

import java.io.InputStream;
import java.util.HashMap;

public class EditProfileMenuFragment extends MultiplayerMenuFragment {
    /**
     * Read from the arguments in initializeWithArguments; when true it changes the info text, Save
     * button visibility, up button, back handling and how name errors are shown.
     */
    private boolean usingForInitialAccountSetup;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private AccountService accountService;
    private ReachabilityChecker reachabilityChecker;
    private MultiplayerLoginController multiplayerLoginController;
    private MultiplayerNavController multiplayerNavController;
    private AppKeyValueStore appKeyValueStore;
    private ExceptionHandler exceptionHandler;
    /**
     * Created here rather than injected; handed to the avatar picker as a Serializable argument or
     * intent extra, and asked for the current selection when the avatar is drawn.
     */
    private MultiplayerAvatarSelectionUIDelegate avatarSelectionUIDelegate;

    /**
     * Dirty flag for the display name: set by any text change and cleared at the end of every
     * trySave call, whatever path it took.
     */
    private boolean needsSave;

    public EditProfileMenuFragment() {
        super();

        // Starts in normal edit mode; only initializeWithArguments switches it to setup mode.
        this.usingForInitialAccountSetup = false;

        this.needsSave = false;

        // Dependency injection
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "ReachabilityChecker", "reachabilityChecker");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, MultiplayerLoginController.class);

        this.avatarSelectionUIDelegate = new MultiplayerAvatarSelectionUIDelegate();
    }

    @Override
    public boolean displayUpButton() {
        // No up button during setup, so the player can leave only through Save or Back, and both
        // of those end setup.
        return !this.usingForInitialAccountSetup;
    }

    @Override
    public void initializeWithArguments(Bundle arguments) {
        super.initializeWithArguments(arguments);

        // A missing key defaults to false, which means normal edit mode.
        this.usingForInitialAccountSetup = arguments.getBoolean("usingForInitialAccountSetup", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Required for onCreateOptionsMenu to run, which adds the policy action when logged in.
        setHasOptionsMenu(true);

        Button button = (Button)view.findViewById(R.id.buttonSave);
        button.setOnClickListener(v -> trySave(true));

        // Outside setup there is no Save button; the name is saved only by the trySave(false) call
        // in onPause, with no confirmation step.
        if (!this.usingForInitialAccountSetup) {
            button.setVisibility(View.GONE);
        }

        EditText editTextDisplayName = (EditText)view.findViewById(R.id.editTextDisplayName);
        editTextDisplayName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Clears any earlier error under the field as soon as the player returns to
                    // it.
                    resetDisplayNameMessageText();
                }
            }
        });

        // Caps the name at 20 characters, whether typed or pasted.
        editTextDisplayName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        editTextDisplayName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextView.setText also fires this watcher, so loading the stored name in onResume
                // marks the form dirty, and the next pause runs a save even without edits.
                EditProfileMenuFragment.this.needsSave = true;
                resetDisplayNameMessageText();
            }
        });

        // Set up bg view touches to dismiss the keyboard
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextDisplayName.getWindowToken(), 0);

                // Returning false leaves the touch unconsumed, so the view's other touch handling
                // still runs after the keyboard is hidden.
                return false;
            }
        });

        TextView textView = (TextView)view.findViewById(R.id.textViewInfo);
        // Setup and logged-in editing get the text that mentions the community policy; signed-out
        // editing gets the short text.
        if (this.usingForInitialAccountSetup) {
            textView.setText("Set your public player image and name. Please, ensure your profile adheres to A-Star Software's Community Policy.");
        }
        else if (this.multiplayerLoginController.isLoggedIn()) {
            textView.setText("Edit your player image and name. Please, ensure your profile adheres to A-Star Software's Community Policy.");
        }
        else {
            textView.setText("Edit your player image and name.");
        }

        ImageView imageViewPlayer = (ImageView)view.findViewById(R.id.imageViewPlayer);
        imageViewPlayer.setOnClickListener(v -> {
            try {
                Bundle args = new Bundle();
                args.putSerializable("delegate", EditProfileMenuFragment.this.avatarSelectionUIDelegate);

                // Inside the multiplayer menu activity the picker opens as another menu screen;
                // from any other host it is started as a separate activity looked up by class name
                // at runtime.
                if (getActivity() instanceof MultiplayerMenuActivity) {
                    showMenuActivity(EditProfileMenuFragment.this.fragmentFactory.getAvatarSelectionClass(), args);
                } else {
                    Intent intent = new Intent(getActivity(), Class.forName("com.ixdaria.cardgame.ui.options.AvatarSelectionActivity"));
                    intent.putExtra("delegate", EditProfileMenuFragment.this.avatarSelectionUIDelegate);

                    getActivity().startActivity(intent);
                }
            }
            catch (ClassNotFoundException e) {
                // A missing picker class is rethrown unchecked, so it crashes on tap rather than
                // failing silently.
                throw new RuntimeException(e);
            }
        });

        // Linking needs a live account, so the whole service section is hidden when offline or
        // signed out.
        if (isOnlineWithAccount()) {
            setupLinkServiceButton("facebook", (Button)view.findViewById(R.id.buttonFacebook));
            setupLinkServiceButton("google", (Button)view.findViewById(R.id.buttonGoogle));
        }
        else {
            view.findViewById(R.id.layoutServiceAccounts).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, so an avatar chosen in the picker shows up when the
        // player comes back.
        updateUIWithLatestPlayerInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passing false means a save on pause never ends initial setup; it only stores the name.
        trySave(false);
    }

    private boolean isOnlineWithAccount() {
        // Setup mode counts as online whatever the login or network state; otherwise both a login
        // and a reachable internet are needed.
        return this.usingForInitialAccountSetup ||
               (this.multiplayerLoginController.isLoggedIn() && this.reachabilityChecker.isInternetReachable());
    }

    private void updateUIWithLatestPlayerInfo() {
        String displayName = null;
        // Online, the name comes from the account; offline, from the locally stored name that
        // trySave writes.
        if (isOnlineWithAccount()) {
            displayName = this.accountService.getCurrentUserDisplayName();
        }
        else {
            // Check to see if we have a saved human name
            displayName = this.appKeyValueStore.getString("ASHumanNameKey");
        }

        // An empty string keeps setText and the later equals check in trySave from seeing null.
        if (displayName == null) {
            displayName = "";
        }

        EditText editText = (EditText)getView().findViewById(R.id.editTextDisplayName);
        editText.setText(displayName);

        ImageView playerImageView = (ImageView)getView().findViewById(R.id.imageViewPlayer);

        String currentAvatar = this.avatarSelectionUIDelegate.currentAvatarSelection();
        // A null or empty selection means a custom image, loaded asynchronously and drawn only if
        // the callback reports success; otherwise the image view keeps its current drawable.
        if ((currentAvatar == null) || (currentAvatar.length() == 0)) {
            this.avatarSelectionUIDelegate.customImageWithCallback(new Function<Tuple<Boolean, Drawable>>() {
                @Override
                public void run(Tuple<Boolean, Drawable> result) {
                    if (result.getItem1()) {
                        playerImageView.setImageDrawable(result.getItem2());
                    }
                }
            });
        }
        else {
            // A selection "knight" becomes the asset path libCardGameUI/images/avatars/knight.png.
            String assetPath = "libCardGameUI/images/avatars/" + currentAvatar + ".png";
            try (InputStream open = playerImageView.getContext().getAssets().open(assetPath)) {
                playerImageView.setImageDrawable(Drawable.createFromStream(open, null));
            } catch (Exception e) {
                // Any failure opening or decoding the asset goes to the exception handler and
                // leaves the previous image in place.
                this.exceptionHandler.handleException(e);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only when online, because updateServices reads the current user and dereferences it.
        if (isOnlineWithAccount()) {
            updateServices();
        }

        resetDisplayNameMessageText();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu with the community policy action is added only for logged-in players.
        if (this.multiplayerLoginController.isLoggedIn()) {
            inflater.inflate(R.menu.edit_profile, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionCommunityPolicy) {
            this.multiplayerUIDelegate.showCommunityPolicy();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.edit_profile_fragment;
    }

    @Override
    public String getTitle() {
        return "Edit Profile";
    }

    protected void setupLinkServiceButton(String service, Button button) {
        // On success the rows are redrawn to show the newly linked account; on failure an alert
        // titled with the service's display name shows the returned message.
        button.setOnClickListener(view -> EditProfileMenuFragment.this.multiplayerLoginController.linkServiceAccount(service, (success, errorMessage) -> {
            if (success) {
                updateServices();
            }
            else {
                String title = String.format("Error Adding %s", AccountService.displayNameForServiceName(service));
                String message = errorMessage;

                // A null error message falls back to a generic sentence naming the service.
                if (message == null) {
                    message = String.format("There was an error adding your %s account to your profile.", AccountService.displayNameForServiceName(service));
                }

                multiplayerUIDelegate.displayAlert(title, message);
            }
        }));
    }

    protected void updateServices() {
        // The returned user is used without a null check, so this must run only while
        // isOnlineWithAccount holds.
        User currentUser = this.accountService.getCurrentUser();

        Button facebookButton = (Button)this.getView().findViewById(R.id.buttonFacebook);
        TextView facebookTextView = (TextView)this.getView().findViewById(R.id.textViewLabelFacebook);
        TextView facebookNameTextView = (TextView)this.getView().findViewById(R.id.textViewLabelFacebookServiceUserName);

        Button googleButton = (Button)this.getView().findViewById(R.id.buttonGoogle);
        TextView googleTextView = (TextView)this.getView().findViewById(R.id.textViewLabelGoogle);
        TextView googleNameTextView = (TextView)this.getView().findViewById(R.id.textViewLabelGoogleServiceUserName);

        ServiceAccount facebookServiceAccount = currentUser.getServiceAccountForService("facebook");
        // A linked account hides the link button and shows the label with the account name; an
        // unlinked one shows the button and hides both labels.
        if (facebookServiceAccount != null) {
            facebookButton.setVisibility(View.GONE);
            facebookTextView.setVisibility(View.VISIBLE);
            facebookNameTextView.setVisibility(View.VISIBLE);
            facebookNameTextView.setText(facebookServiceAccount.getName());
        }
        else {
            facebookButton.setVisibility(View.VISIBLE);
            facebookTextView.setVisibility(View.GONE);
            facebookNameTextView.setVisibility(View.GONE);
        }

        ServiceAccount googleServiceAccount = currentUser.getServiceAccountForService("google");
        if (googleServiceAccount != null) {
            googleButton.setVisibility(View.GONE);
            googleTextView.setVisibility(View.VISIBLE);
            googleNameTextView.setVisibility(View.VISIBLE);
            googleNameTextView.setText(googleServiceAccount.getName());
        }
        else {
            googleButton.setVisibility(View.VISIBLE);
            googleTextView.setVisibility(View.GONE);
            googleNameTextView.setVisibility(View.GONE);
        }
    }

    protected void resetDisplayNameMessageText() {
        TextView textViewDisplayName = (TextView)getView().findViewById(R.id.textViewDisplayName);
        textViewDisplayName.setText("");
        // Opaque white, replacing the error colour that onFailure may have set.
        textViewDisplayName.setTextColor(0xFFFFFFFF);
    }

    /**
     * Saves the current name if it changed; displayConfirmation is true only from the Save button
     * and is the one case that may end initial setup.
     */
    protected void trySave(final boolean displayConfirmation) {
        final EditText editText = (EditText)getView().findViewById(R.id.editTextDisplayName);
        final TextView textViewDisplayName = (TextView)getView().findViewById(R.id.textViewDisplayName);
        final String displayName = editText.getText().toString();

        // Ends setup only in setup mode and only for an explicit Save; in normal mode or on pause
        // it does nothing.
        final Runnable setupCompletedRunnable = () -> {
            if (EditProfileMenuFragment.this.usingForInitialAccountSetup) {
                if (!displayConfirmation) {
                    return;
                }

                multiplayerNavController.setupCompleted();
            }
        };

        // Nothing changed: an explicit Save during setup still completes setup.
        if (!this.needsSave) {
            setupCompletedRunnable.run();
        }
        else {
            if (isOnlineWithAccount()) {
                // Online saves go through the account service asynchronously; setup completion and
                // the local copy wait for the server's success.
                this.accountService.tryUpdateUsername(displayName, new AccountService.UpdateUsernameCompletionHandler() {
                    @Override
                    public void onSuccess(User theUser) {
                        setupCompletedRunnable.run();

                        // The analytics event fires only when the name differs from the stored
                        // one, so this check must come before the stored value is overwritten
                        // below.
                        if (!displayName.equals(appKeyValueStore.getString("ASHumanNameKey"))) {
                            HashMap<String, Object> eventValues = new HashMap<String, Object>() {{
                                put("af_content_type", "human_name");
                            }};

                            AppsFlyerAnalytics.trackEvent("af_update", eventValues);
                        }

                        appKeyValueStore.setString("ASHumanNameKey", displayName);
                    }

                    @Override
                    public void onFailure(Throwable error, String errorMessage) {
                        // A failure without a message shows nothing; during setup the message
                        // appears in red under the field, otherwise in an alert.
                        if (errorMessage != null) {
                            if (usingForInitialAccountSetup) {
                                textViewDisplayName.setText(errorMessage);
                                textViewDisplayName.setTextColor(getResources().getColor(R.color.multiplayer_setup_error));
                            }
                            else {
                                multiplayerUIDelegate.displayAlert("Edit Profile", String.format("Your player name was not changed:\n\n%s", errorMessage));
                            }
                        }
                    }
                });
            }
            else {
                // Offline saves complete setup at once and keep the name locally.
                setupCompletedRunnable.run();

                if (!displayName.equals(appKeyValueStore.getString("ASHumanNameKey"))) {
                    HashMap<String, Object> eventValues = new HashMap<String, Object>() {{
                        put("af_content_type", "human_name");
                    }};

                    AppsFlyerAnalytics.trackEvent("af_update", eventValues);
                }

                this.appKeyValueStore.setString("ASHumanNameKey", displayName);
                // Flags the profile as needing sync, because the name was stored only on the
                // device.
                this.appKeyValueStore.setBoolean("ASProfileNeedsToBeSyncedKey", true);
            }
        }

        // Cleared right after the save is started, before any asynchronous result, so a later
        // pause does not resend it unless the text changes again.
        this.needsSave = false;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setReachabilityChecker(ReachabilityChecker reachabilityChecker) {
        this.reachabilityChecker = reachabilityChecker;
    }

    public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }

    public void setMultiplayerNavController(MultiplayerNavController multiplayerNavController) {
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public boolean handleUpPressed() {
        return super.handleUpPressed();
    }

    @Override
    public boolean handleBackPressed() {
        // During setup Back ends setup and consumes the press instead of leaving the screen.
        if (this.usingForInitialAccountSetup) {
            this.multiplayerNavController.setupCompleted();
            return true;
        }
        else {
            return super.handleBackPressed();
        }
    }
}
