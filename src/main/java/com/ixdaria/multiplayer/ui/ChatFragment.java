package com.ixdaria.multiplayer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.Resources;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.view.AstarFullscreenFragment;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CustomAnimatingFragment;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatFragment extends AstarFullscreenFragment implements CustomAnimatingFragment {

  public static final String ChatFragmentDidResumeNotification =
      "ChatFragmentDidResumeNotification";

  public static final String ChatFragmentDidPauseNotification =
      "ChatFragmentDidPauseNotification";

  private static final String MultiplayerChatPhrasesKey = "MultiplayerChatPhrases";
  private static final String MultiplayerChatCannedPhraseDeactiveSeconds =
      "MultiplayerChatCannedPhraseDeactiveSeconds";
  private static final String MultiplayerChatCannedPhraseLimitPerHand =
      "MultiplayerChatCannedPhraseLimitPerHand";

  Analytics analytics;
  AppConfig appConfig;
  NotificationCenter notificationCenter;
  AppKeyValueStore appKeyValueStore;
  AccountService accountService;
  MultiplayerState multiplayerState;
  ChatController chatController;
  MultiplayerUiDelegate<?> multiplayerUIDelegate;
  MultiplayerController<?> multiplayerController;
  CardGame<?, ?> game;

  // This is to handle preservation between multiple instances of a single-player chat
  // fragment. In multiplayer, chat is a little more stable, so we can rely on a single
  // instance living for the duration of a match. In single-player, chat can be shown
  // and hidden by the user at will, with a new instance of the fragment being created
  // each time it's shown. State needs to be preserved between instances in order to
  // track cannedPhraseCount and prevent a malicious user from sending thousands of messages
  private static ChatFragmentPersistentState chatFragmentState =
      new ChatFragmentPersistentState();
  ChatMessagesAdapter chatMessagesAdapter;

  boolean needsAnimateIn;


  /**
   * Injection must come first, because the rest of the constructor dereferences notificationCenter
   * and appConfig right away.
   */
  public ChatFragment() {
    DependencyInjector.requestInjection(this, "Analytics", "analytics");
    DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
    DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    DependencyInjector.requestInjection(this, "AccountService", "accountService");
    DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    DependencyInjector.requestInjection(this, "ChatController", "chatController");
    DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
    DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
    DependencyInjector.requestInjection(this, "Game", "game");

    // The observer is given by method name, so this string must match chatMessagesDidUpdate below.
    // It relies on notificationCenter having been injected above.
    notificationCenter.addObserver(this, "chatMessagesDidUpdate",
        "ChatMessagesDidUpdateNotification");

    appConfig.registerDefaultValue(MultiplayerChatPhrasesKey, Arrays.asList(
        "Good Luck", "Let's Go!", "Nice One!", "Ouch.", "No Way!", "Good Game"
    ));
    // This is the number of seconds the canned phrases will not be tappable after
    // the player taps one, to prevent players from dominating turns by spamming
    appConfig.registerDefaultValue(MultiplayerChatCannedPhraseDeactiveSeconds, 5);
    // How many times a player can send a canned phrase per hand. After that point the buttons
    // will be disabled.
    appConfig.registerDefaultValue(MultiplayerChatCannedPhraseLimitPerHand, 3);

    this.chatMessagesAdapter = new ChatMessagesAdapter();
    needsAnimateIn = false;

    // The chat fragment handles its own padding for the input box
    applyImeInsets = true;
  }

  @Override
  public int getLayoutId() {
    return R.layout.chat_fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final LinearLayout layoutContent = view.findViewById(R.id.layoutContent);

    int buttonsHeight = Resources.dimenPx(R.dimen.gameplay_navigation_button_size);
    int adHeight = Resources.dimenPx(R.dimen.banner_ad_tray_height);
    // The ad tray is at least as tall as the buttons. For example, buttons of 48px and an ad tray
    // of 50px give 50px, and 98px when the buttons sit below the tray.
    int yAbsoluteTopPos = Math.max(buttonsHeight, adHeight); // Ad tray goes to same height as buttons, unless it's taller
    // This cast requires the hosting activity to be a ChatActivity.
    boolean areButtonsBelowAdTray = ((ChatActivity) getActivity()).areNavButtonsBelowAdTray();
    if (areButtonsBelowAdTray) {
      yAbsoluteTopPos += buttonsHeight;
    }

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutContent.getLayoutParams();
    params.topMargin = yAbsoluteTopPos;
    layoutContent.setLayoutParams(params);

    // Phrases beyond the number of buttons are never shown. Buttons beyond the number of phrases
    // are hidden with GONE, though they still get a click listener.
    List<String> phrases = (List<String>) appConfig.getObject(MultiplayerChatPhrasesKey);

    List<GameButton> phraseButtons = getPhraseButtons();

    for (int i = 0; i < phraseButtons.size(); ++i) {
      final GameButton button = phraseButtons.get(i);

      if (i < phrases.size()) {
        button.setVisibility(View.VISIBLE);
        button.setText(phrases.get(i));
      } else {
        button.setVisibility(View.GONE);
      }

      button.setOnClickListener(v -> {
        sendMessageFromButton(button);

        // In limited chat, one tap sends the phrase and closes the chat.
        if (showLimitedChatInterface()) {
          // If this is limited chat, close the window when tapping a button
          ChatActivity activity = (ChatActivity) getActivity();
          if (activity != null) {
            activity.hideChat();
          }
        }
      });
    }

    ListView listViewMessages = view.findViewById(R.id.listViewMessages);
    listViewMessages.setAdapter(chatMessagesAdapter);

    final EditText messageEditText = view.findViewById(R.id.editTextMessage);


    // Hitting the Send key on keyboard should hide it as well as send the message
    messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          boolean returnValue = false;
          // Empty text is not sent and false is returned, but the field is still cleared and the
          // keyboard hidden.
          if (v.getText().length() > 0) {
            sendMessage(v.getText().toString());
            returnValue = true;
          }

          messageEditText.setText("");
          messageEditText.clearFocus();

          InputMethodManager imm =
              (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
          return returnValue;
        }

        return false;
      }
    });

    final GameButton buttonEnableDisableChat = getView().findViewById(R.id.buttonEnableChat);
    buttonEnableDisableChat.setOnClickListener(v -> {
      chatController.setChatEnabled(!chatController.isChatEnabled());
      updateEnabledViewState();
    });

    GameButton buttonDisableAIChat = getView().findViewById(R.id.buttonDisableAIChat);
    buttonDisableAIChat.setOnClickListener(view1 -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage("Turning off AI chat will prevent AI players from sending chat messages. " +
          "It can be turned back on later in Options.");
      builder.setPositiveButton("Turn Off AI Chat", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Update the chat settings
          appKeyValueStore.setBoolean("AIChatEnabledKey", false);
          ((ChatActivity) getActivity()).hideChat();
          multiplayerUIDelegate.hideChatButton();
          analytics.trackEvent("AIChatDisabledFromChatView", null);
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // NOP
        }
      });

      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    });

    updateEnabledViewState();

    updateViewForCurrentInterface(view);

    if (needsAnimateIn) {
      performAnimateIn();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    chatFragmentState.currentChatFragment = this;

    notificationCenter.postNotification(ChatFragmentDidResumeNotification, this, null);
    // Run again on resume as well as at view creation, since matchmaking or multiplayer state may
    // have changed in between.
    updateViewForCurrentInterface(getView());
  }

  private void updateViewForCurrentInterface(View view) {
    boolean singlePlayerChat = showSinglePlayerChatInterface();
    boolean limitedChat = showLimitedChatInterface();

    // The messages needs to be vertically centered if this is single-player.
    // That's because the text field is hidden, so putting them in the top half
    // looks kind of awkward. If this is multiplayer chat, push the messages
    // to the top
    View layoutMessages = view.findViewById(R.id.layoutMessages);
    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutMessages.getLayoutParams();
    params.verticalBias = singlePlayerChat ? 0.5f : 0.0f;
    layoutMessages.setLayoutParams(params);

    // If this is "limited chat", don't eat touches so they can pass through the transparent
    // area to buttons beneath
    view.setClickable(!limitedChat);
    // 0x00000000 is fully transparent, so nothing covers the game underneath in limited chat.
    view.setBackgroundColor(limitedChat ? 0x00000000 : getResources().getColor(R.color.multiplayer_game_options_overlay_background));

    // In limited chat, hide all the chat messages and render the canned buttons
    // in a translucent box
    layoutMessages.setVisibility(limitedChat ? View.INVISIBLE : View.VISIBLE);
    view.findViewById(R.id.layoutCannedButtonsContainer).setVisibility(singlePlayerChat ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.layoutCannedButtons).setBackgroundResource(limitedChat ? R.drawable.chat_canned_buttons_background : 0);
    view.findViewById(R.id.buttonEnableChat).setVisibility(limitedChat ? View.GONE : View.VISIBLE);

    // Only show field if this is NOT simple chat
    view.findViewById(R.id.editTextMessage).setVisibility(singlePlayerChat ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.buttonDisableAIChat).setVisibility(singlePlayerChat ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onPause() {
    super.onPause();

    // This is cleared only if this instance is still the current one, so a newer fragment that
    // resumed before this one paused keeps its place.
    if (chatFragmentState.currentChatFragment == this) {
      chatFragmentState.currentChatFragment = null;
    }

    notificationCenter.postNotification(ChatFragmentDidPauseNotification, this, null);
  }

  @Override
  public void animateIn() {
    // If the view does not exist yet, the flag makes onViewCreated run the animation later.
    needsAnimateIn = true;

    if (getActivity() != null) {
      performAnimateIn();
    }
  }

  protected void performAnimateIn() {
    // The flag is cleared first so the animation runs at most once per request.
    needsAnimateIn = false;

    if (getView() == null) {
      return;
    }

    // Fade in the background
    View owningView = getView();
    // Any running fade is cancelled before the alpha is reset, so it cannot fight this one.
    owningView.animate().cancel();
    owningView.setAlpha(0.0f);
    owningView.animate().setDuration(250).alpha(1.0f).start();

    final View layoutContent = getView().findViewById(R.id.layoutContent);

    if (showLimitedChatInterface()) {
      // Bring the view in from a small delta for transparent chat
      layoutContent.setTranslationX(AndroidUtils.dpToPx(150.0f));
      layoutContent.animate().translationX(0.0f).setDuration(250)
          .setInterpolator(new DecelerateInterpolator()).start();
    } else {
      layoutContent.setVisibility(View.INVISIBLE);

      // Animate in
      layoutContent.post(() -> {
        // We need to do this in a .post(), so the view is laid out *after* we make
        // it INVISIBLE and before we make it VISIBLE. That ensures we get the proper
        // width at our parent's edge
        View parent = (View) layoutContent.getParent();
        // Falls back to the content's own width when it has no parent.
        float translationX = (parent != null ? parent.getWidth() : layoutContent.getWidth());
        layoutContent.setTranslationX(translationX);
        layoutContent.setVisibility(View.VISIBLE);

        layoutContent.animate().translationX(0.0f).setDuration(250)
            .setInterpolator(new DecelerateInterpolator()).start();
      });
    }
  }

  @Override
  public void animateOut(final Runnable runnable) {
    // With no view there is nothing to animate, so the callback runs at once and the caller is not
    // left waiting.
    if (getView() == null) {
      if (runnable != null) {
        runnable.run();
      }

      return;
    }

    View layoutContent = getView().findViewById(R.id.layoutContent);


    // Fade out the background
    View owningView = getView();
    owningView.animate().cancel();
    owningView.setAlpha(1.0f);
    owningView.animate().setDuration(250).alpha(0.0f).start();

    float translationX;
    if (showLimitedChatInterface()) {
      translationX = AndroidUtils.dpToPx(150.0f);
    } else {
        View parent = (View) layoutContent.getParent();
        translationX = (parent != null ? parent.getWidth() : layoutContent.getWidth());
    }

    // Animate off the right side of the screen
    layoutContent.animate().translationX(translationX).setDuration(250)
        .setInterpolator(new AccelerateInterpolator())
        .withEndAction(() -> {
          // The callback runs from withEndAction, so it runs only if the slide ends normally.
          if (runnable != null) {
            runnable.run();
          }
        })
        .start();
  }

  /**
   * Limited chat means multiplayer matchmaking, and never applies to single-player chat.
   */
  protected boolean showLimitedChatInterface() {
    return !showSinglePlayerChatInterface() && multiplayerState.isMatchmaking();
  }

  protected boolean showSinglePlayerChatInterface() {
    // Single-player chat needs a game to be present. With no game, this is false.
    return !multiplayerController.isMultiplayerActive() && game != null && !game.isMultiplayer();
  }

  protected void updateEnabledViewState() {
    if (getView() == null) {
      return;
    }

    boolean enabled = chatController.isChatEnabled();

    updateEnabledStateForPhraseButtons();

    EditText editTextMessage = getView().findViewById(R.id.editTextMessage);
    editTextMessage.setEnabled(enabled);
    editTextMessage.setHint(enabled ? "Tap here to send message" : "Chat turned off");

    if (enabled) {
      // While chat is off the list is shown empty. Turning chat back on reloads the messages from
      // the controller.
      chatMessagesAdapter.setMessages(chatController.getMessages());
    } else {
      chatMessagesAdapter.setMessages(new ArrayList<>());
    }

    GameButton buttonEnableChat = getView().findViewById(R.id.buttonEnableChat);
    buttonEnableChat.setText(enabled ? "Turn Off Chat" : "Turn On Chat");
  }

  /**
   * Every child of layoutCannedButtons other than the enable button is cast to GameButton, and
   * child order decides which phrase each button shows.
   */
  protected List<GameButton> getPhraseButtons() {
    GameButton enableDisableButton = getView().findViewById(R.id.buttonEnableChat);
    List<GameButton> phraseButtons = new ArrayList<>();

    ViewGroup layoutCannedButtons = getView().findViewById(R.id.layoutCannedButtons);
    for (int i = 0; i < layoutCannedButtons.getChildCount(); ++i) {
      GameButton button = (GameButton) layoutCannedButtons.getChildAt(i);
      if (button != enableDisableButton) {
        phraseButtons.add(button);
      }
    }

    return phraseButtons;
  }

  protected void updateEnabledStateForPhraseButtons() {
    if (getView() == null) {
      return;
    }

    final List<GameButton> phraseButtons = getPhraseButtons();

    for (GameButton b : phraseButtons) {
      // A phrase button is enabled only when the cooldown is over, chat is on, and, in limited
      // chat, fewer phrases have been sent this hand than the limit. With the default limit of 3,
      // the third send leaves the count at 3, and 3 < 3 keeps the buttons off until the count is
      // reset.
      b.setEnabled(chatFragmentState.phraseButtonsEnabled && chatController.isChatEnabled() &&
          (!showLimitedChatInterface() || chatFragmentState.currentHandCannedPhraseCount < appConfig.getInteger(MultiplayerChatCannedPhraseLimitPerHand)));
    }
  }

  protected void sendMessageFromButton(GameButton button) {
    if (button.isEnabled()) {
      // The shared flag is cleared and the buttons refreshed before sending, so a second tap
      // during the send finds the button disabled and does nothing.
      chatFragmentState.phraseButtonsEnabled = false;
      updateEnabledStateForPhraseButtons();

      sendMessage(button.getText().toString());

      chatFragmentState.currentHandCannedPhraseCount++;

      int deactiveSeconds = appConfig.getInteger(MultiplayerChatCannedPhraseDeactiveSeconds);
      // The delayed re-enable may fire after this fragment is gone. It sets the shared flag, and
      // refreshes whichever fragment is resumed at that moment. If none is resumed, the next
      // fragment picks the flag up when its view is created.
      AndroidUtils.runOnMainLooperAfterDelay(() -> {
        // We set the static variable, as it might be from the *next* ChatFragment instance
        chatFragmentState.phraseButtonsEnabled = true;
        // But, we also want to update the enable state of all the buttons from the current
        // fragment instance
        if (chatFragmentState.currentChatFragment != null) {
          chatFragmentState.currentChatFragment.updateEnabledStateForPhraseButtons();
        }
      }, deactiveSeconds);
    }
  }

  // If the chat controller's messages update at some other point in time, update our
  // list of messages with the new ones
  public void chatMessagesDidUpdate(Notification notification) {
    // Updates are ignored while chat is off, so the empty list set by updateEnabledViewState stays
    // in place.
    if (chatController.isChatEnabled()) {
      List<ChatMessage> messages = (List<ChatMessage>) notification.getUserInfoKey("UserInfoChatMessagesKey");
      chatMessagesAdapter.setMessages(messages);
    }
  }

  protected void sendMessage(String message) {
    // Messages are dropped silently while chat is off.
    if (chatController.isChatEnabled()) {
      String displayName = accountService.getCurrentUserDisplayName();

      final ChatMessage chatMessage =
          new ChatMessage(displayName, message, accountService.getCurrentUserIdString(),
              RelativePlayerPosition.Bottom);

      // The message goes to the controller only when the sender image handler completes. If it
      // never completes, the message is never sent.
      multiplayerUIDelegate.updateSenderUserImageForChatMessage(chatMessage, new CompletionHandler() {
        @Override
        public void onCompleted() {
          // Now that we have the image, we can send the message
          chatController.sendMessage(chatMessage);
        }
      });
    }
  }

  /**
   * getItem and getItemId return placeholders. Only getCount and getView read the messages.
   */
  protected static class ChatMessagesAdapter extends BaseAdapter {

    List<ChatMessage> messages;

    public ChatMessagesAdapter() {
      messages = new ArrayList<>();
    }

    @Override
    public int getCount() {
      return messages.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused, and only inflated when the list has none to give.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = inflater.inflate(R.layout.chat_message, parent, false);
      }

      ((TextView) convertView.findViewById(R.id.textViewMessage))
          .setText(messages.get(position).toString());
      ((ImageView) convertView.findViewById(R.id.imageViewSender))
          .setImageDrawable(messages.get(position).getSenderUserImage());

      return convertView;
    }

    public void setMessages(List<ChatMessage> messages) {
      // The list passed in is kept by reference and is not copied.
      this.messages = messages;

      // Tell the list view it needs to update
      notifyDataSetChanged();
    }
  }

  public void setAppConfig(AppConfig appConfig) {
    this.appConfig = appConfig;
  }

  public void setAnalytics(Analytics analytics) {
    this.analytics = analytics;
  }

  public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
    this.appKeyValueStore = appKeyValueStore;
  }

  public void setAccountService(AccountService accountService) {
    this.accountService = accountService;
  }

  public void setMultiplayerState(MultiplayerState multiplayerState) {
    this.multiplayerState = multiplayerState;
  }

  public void setChatController(ChatController chatController) {
    this.chatController = chatController;
  }

  public void setNotificationCenter(NotificationCenter notificationCenter) {
    this.notificationCenter = notificationCenter;
  }

  public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
    this.multiplayerUIDelegate = multiplayerUIDelegate;
  }

  public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
    this.multiplayerController = multiplayerController;
  }

  public void setGame(CardGame<?, ?> game) {
    this.game = game;
  }

  private static class ChatFragmentPersistentState {
    private NotificationCenter notificationCenter;

    private boolean phraseButtonsEnabled = true;
    private int currentHandCannedPhraseCount = 0;
    private ChatFragment currentChatFragment = null;

    public ChatFragmentPersistentState() {
      DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

      // The observer is given by method name, so this string must stay in step with
      // resetCurrentHandCannedPhraseCount below. notificationCenter has to be injected by the line
      // above, or this dereference fails while the class initializes.
      notificationCenter.addObserver(this, "resetCurrentHandCannedPhraseCount",
          "HandDidEndNotification");
      notificationCenter.addObserver(this, "resetCurrentHandCannedPhraseCount",
          "MultiplayerTableJoinedNotification");
    }

    /**
     * Called when a hand ends or a multiplayer table is joined, so each hand starts with the full
     * phrase allowance.
     */
    public void resetCurrentHandCannedPhraseCount(Notification notification) {
      currentHandCannedPhraseCount = 0;

      if (currentChatFragment != null) {
        currentChatFragment.updateEnabledStateForPhraseButtons();
      }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
      this.notificationCenter = notificationCenter;
    }
  }
}
