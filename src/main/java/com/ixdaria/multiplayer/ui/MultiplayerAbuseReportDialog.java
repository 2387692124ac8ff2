/*
 * Shows a modal dialog where the player reports another player by picking an abuse category and
 * optionally typing details, then submits the report with recent chat lines through the account
 * service. The constructor stores the reported player and the limited-chat flag before setup runs,
 * because setup reads both. Setup requests the injected collaborators, wires the listeners and
 * sets the first hint and send-button state. Changing the category or editing the text re-runs the
 * hint and send-enabled checks. Those checks read the live widgets through findViewById rather
 * than keeping copies. Choosing the "Other" category makes the text required.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.PlayerInfo;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiplayerAbuseReportDialog extends GameDialog {

	PlayerInfo reportedPlayerInfo;
	boolean limitedChat;

	AccountService accountService;
	MultiplayerUiDelegate<?> multiplayerUIDelegate;
	ChatController chatController;

	public MultiplayerAbuseReportDialog(Context context, PlayerInfo reportedPlayerInfo, boolean limitedChat) {
		super(context);

		this.reportedPlayerInfo = reportedPlayerInfo;
		this.limitedChat = limitedChat;

		setupAbuseReportDialog();
	}

	private void setupAbuseReportDialog() {
		// The send listener and its callback use these three fields, so they are requested before
		// any listener is wired.
		DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
		DependencyInjector.requestInjection(this, "AccountService", "accountService");
		DependencyInjector.requestInjection(this, "ChatController", "chatController");

		setCanceledOnTouchOutside(false);
		setContentView(R.layout.multiplayer_abuse_report_dialog);

		SegmentedGroup radioGroupAbuseType = findViewById(R.id.segmentedGroupAbuseType);
		// After the first segment is removed, DisplayName is checked explicitly. Otherwise no
		// button would be checked, the id would be -1, and the category would fall through to
		// "Other", making the text required.
		if (limitedChat) {
			// With limited chat, chat is not offered as a reason to report abuse
			radioGroupAbuseType.removeViewAt(0);

			radioGroupAbuseType.check(R.id.radioButtonPlayerName);
			// Redraws the segment backgrounds so the group's look reflects the removed segment.
			radioGroupAbuseType.updateBackground();
		}

		radioGroupAbuseType.setOnCheckedChangeListener((radioGroup, i) -> selectedAbuseType());

		GameButton cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener((v) -> {
			dismiss();
		});

		GameButton sendButton = findViewById(R.id.buttonSendReport);
		sendButton.setOnClickListener((v) -> {
			List<String> messages = chatController.getRecentMessages();
			// An empty message list sends null rather than an empty string, so the report carries
			// no chat context at all.
			String chatContext = (messages.size() > 0) ? StringUtils.join(messages, "\n") : null;

			// Only a successful submission shows a thank-you alert, and a failure is silent. The
			// alert goes through the UI delegate because the dialog is dismissed right after this
			// call, without waiting for the result.
			accountService.submitAbuseReport(reportedPlayerInfo.getUserId(), getSelectedAbuseTypeName(), getAdditionalInfoText(), chatContext, (success) -> {

				if (success) {
					multiplayerUIDelegate.displayAlert("Thank you for reporting abuse!","We're sorry you had this experience. Your report will be handled promptly.");
				}
			});

			dismiss();
		});

		EditText editTextAdditionalInfo = findViewById(R.id.editTextAdditionalInfo);

		editTextAdditionalInfo.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-checked after every edit, so the send button toggles as the text goes between
				// empty and non-empty.
				updateSendEnabled();
			}
		});

		// Run once at setup so the hint and send state match the default selection before the user
		// touches anything.
		updatePlaceholderText();
		updateSendEnabled();

		TextView textViewPlayerName = findViewById(R.id.textViewReportedPlayerName);
		textViewPlayerName.setText(reportedPlayerInfo.getName());
	}

	private void selectedAbuseType() {
		updatePlaceholderText();
		updateSendEnabled();
	}

	private boolean isAdditionalInfoRequired() {
		return getSelectedAbuseTypeName().equals("Other");
	}

	private void updateSendEnabled() {
		GameButton sendButton = findViewById(R.id.buttonSendReport);
		// Disabled only for "Other" with no text. For example, "Other" with an empty field makes
		// getAdditionalInfoText return null, so the button is disabled. Any other category is
		// enabled whatever the text.
		sendButton.setEnabled(!isAdditionalInfoRequired() || (getAdditionalInfoText() != null));
	}

	// Can be one of: Chat, DisplayName, or Other
	private String getSelectedAbuseTypeName() {
		SegmentedGroup radioGroupAbuseType = findViewById(R.id.segmentedGroupAbuseType);
		// Returns -1 when nothing is checked, which lands in the "Other" branch below.
		int selectedId = radioGroupAbuseType.getCheckedRadioButtonId();
		String abuseType;
		if (selectedId == R.id.radioButtonChat) {
			abuseType = "Chat";
		}
		else if (selectedId == R.id.radioButtonPlayerName) {
			abuseType = "DisplayName";
		}
		else {
			abuseType = "Other";
		}

		return abuseType;
	}

	private String getAdditionalInfoText() {
		EditText editTextAdditionalInfo = findViewById(R.id.editTextAdditionalInfo);
		String additionalInfo = editTextAdditionalInfo.getText().toString();

		// Empty text becomes null, so both the send check and the submitted report treat it as
		// absent. Whitespace-only text still counts as present.
		return (additionalInfo.length() > 0) ? additionalInfo : null;
	}

	private void updatePlaceholderText() {
		EditText editTextAdditionalInfo = findViewById(R.id.editTextAdditionalInfo);

		if (isAdditionalInfoRequired()) {
			editTextAdditionalInfo.setHint("Additional Information (Required)");
		}
		else {
			editTextAdditionalInfo.setHint("Additional Information (Optional)");
		}
	}

	public void setAccountService(AccountService accountService) {
		this.accountService = accountService;
	}

	public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
		this.multiplayerUIDelegate = multiplayerUIDelegate;
	}

	public void setChatController(ChatController chatController) {
		this.chatController = chatController;
	}
}
