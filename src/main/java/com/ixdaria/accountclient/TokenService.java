/*
 * Tracks the user's token balance from the server and records in-app token purchases so the server
 * credits them. requestTokenData updates the shared serverTokenData object in place and posts
 * TokenDataDidUpdateNotification. updateTokensFromServer wraps that call with flags, so only one
 * refresh runs at a time and a success stops further refreshes until resetTokenUpdateState.
 * Purchases go through completeTransaction, which adds them to the ledger in tokenLedgerManager
 * and submits them; a server success marks them verified. Notification callbacks resubmit
 * unverified purchases after login and add recent store purchases that are missing from the
 * ledger.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.model.TokenPurchase;
import com.ixdaria.accountclient.model.UserTokenData;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.revenuecat.purchases.models.Transaction;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenService {

	private static final Logger logger = LoggerFactory.getLogger("TokenService");
	/**
	 * Matches token product ids case-insensitively: a fixed dotted prefix, any middle text, then a
	 * final segment of digits followed by "tokens" and an optional suffix starting with an
	 * underscore. recentPurchasesDidUpdate reconciles only the ids that match.
	 */
	private static final Pattern TokenProductIdPattern = Pattern.compile("^com\\.astarsoftware\\.(.*)\\.(\\d+)tokens(_.+)?$", Pattern.CASE_INSENSITIVE);

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first: byte -1 is masked to 255
	 * and gives "FF", and byte 10 gives "0A".
	 */
	protected static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF stops negative bytes from sign-extending, so both shifts index
			// inside the 16-entry table.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	Analytics analytics;
	NotificationCenter notificationCenter;
	AccountService accountService;
	TokenLedgerManager tokenLedgerManager;
	AccountUIDelegate accountUIDelegate;

	boolean tokensLoaded;
	/**
	 * True until a refresh succeeds; it stays true after a failed one, so the next
	 * CurrentUserDidUpdateNotification retries.
	 */
	boolean tokenDataNeedsUpdate;
	/**
	 * Set while a request started by updateTokensFromServer is outstanding, so repeated triggers
	 * do not start overlapping requests.
	 */
	boolean tokenDataUpdatePending;
	/**
	 * One object for the service's lifetime; requestTokenData updates its fields instead of
	 * replacing it, so references from getServerTokenData stay current.
	 */
	UserTokenData serverTokenData;

	public interface RequestTokenDataCompletionHandler {
		void onCompleted(boolean success, UserTokenData tokenData);
	}

	public TokenService() {

		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "AccountService", "accountService");
		DependencyInjector.requestInjection(this, "TokenLedgerManager", "tokenLedgerManager");
		DependencyInjector.requestInjection(this, "AccountUIDelegate", "accountUIDelegate");

		tokensLoaded = false;
		tokenDataNeedsUpdate = true;
		tokenDataUpdatePending = false;

		// Default token data state until update completes
		serverTokenData = new UserTokenData();
		// -1 marks progress as not yet known; a later server response without nextTokenProgress
		// sets 0 instead.
		serverTokenData.setNextTokenProgress(-1);

		// Observers are named by method, and each named public method takes a Notification. Login
		// triggers resubmission, user updates trigger a token refresh, and recent purchases
		// trigger ledger reconciliation.
		notificationCenter.addObserver(this, "userDidLogin", "AccountLoginFinishedNotification");
		notificationCenter.addObserver(this, "updateTokensFromServerIfNeeded", "CurrentUserDidUpdateNotification");
		notificationCenter.addObserver(this, "recentPurchasesDidUpdate", "RecentPurchasesDidUpdateNotification");

		DependencyInjector.registerObject(this, "TokenService");
	}

	/**
	 * Makes the next updateTokensFromServerIfNeeded request again and clears the pending flag, so
	 * a refresh still in flight no longer blocks a new one.
	 */
	public void resetTokenUpdateState() {
		tokenDataNeedsUpdate = true;
		tokenDataUpdatePending = false;
	}

	public void updateTokensFromServerIfNeeded(Notification notification) {
		if (tokenDataNeedsUpdate) {
			updateTokensFromServer();
		}
	}

	public void updateTokensFromServer() {

		// If we've gotten this notification before login has completed, skip it
		if (accountService.getCurrentUserId() <= 0 ||
				accountService.getCurrentUser().getAppGroupUserForAppGroup(AndroidUtils.getAppGroupName()) == null) {
			logger.debug("Attempt to request tokens when user id or app group is still not updated.");
		}
		else {
			if (!tokenDataUpdatePending) {

				tokenDataUpdatePending = true;

				// Only a success clears tokenDataNeedsUpdate; the pending flag is cleared either
				// way.
				requestTokenData(new RequestTokenDataCompletionHandler() {
					@Override
					public void onCompleted(boolean success, UserTokenData tokenData) {

						tokenDataUpdatePending = false;

						if (success) {
							tokenDataNeedsUpdate = false;
						}
					}
				});
			}
		}
	}

	/**
	 * Callers such as submitTokenPurchaseToServer use this directly, which bypasses the pending
	 * and needs-update flags.
	 */
	public void requestTokenData(final RequestTokenDataCompletionHandler completionHandler) {

		Map<String, Object> params = new HashMap<>();

		accountService.makeRequest("api/getTokenData", params,

				new AccountService.RequestSuccessHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {

						// The response must carry availableTokens and unlimitedTokens; the two
						// regen fields are optional and fall back to -1 and 0 when absent.
						int availableTokens = ((Number)response.get("availableTokens")).intValue();
						serverTokenData.setAvailableTokens(availableTokens);
						serverTokenData.setUnlimitedTokens((Boolean)response.get("unlimitedTokens"));

						if (response.containsKey("secondsUntilNextTokenRegen")) {
							int secondsUntilNextToken = ((Number)response.get("secondsUntilNextTokenRegen")).intValue();
							serverTokenData.setSecondsUntilNextToken(secondsUntilNextToken);
						}
						else {
							serverTokenData.setSecondsUntilNextToken(-1);
						}

						if (response.containsKey("nextTokenProgress")) {
							float nextTokenProgress = ((Number)response.get("nextTokenProgress")).floatValue();
							serverTokenData.setNextTokenProgress(nextTokenProgress);
						}
						else {
							serverTokenData.setNextTokenProgress(0);
						}

						tokensLoaded = true;

						// Listeners are notified before the completion handler, and
						// serverTokenData is already updated when either runs.
						notificationCenter.postNotification("TokenDataDidUpdateNotification", TokenService.this, null);

						if (completionHandler != null) {
							completionHandler.onCompleted(true, serverTokenData);
						}
					}
				},

				new AccountService.RequestErrorHandler() {
					@Override
					public void onError(Throwable error) {
						// On failure serverTokenData and tokensLoaded are left unchanged.
						if (completionHandler != null) {
							completionHandler.onCompleted(false, null);
						}
					}
				});
	}

	// Attempt to resubmit to ensure the purchase is properly recorded on the server
	public void userDidLogin(Notification notification) {
		resubmitUnverifiedTokenTransactions();
	}

	// Compare recent purchases against the token ledger, so we can see if token
	// transactions have been correctly added to the ledger
	public void recentPurchasesDidUpdate(Notification notification) {

		List<Transaction> recentPurchases = (List<Transaction>)notification.getUserInfoKey("recentPurchases");

		if (recentPurchases != null) {
			for (Transaction purchase : recentPurchases) {

				String transactionProductId = purchase.getProductIdentifier();
				// Products that are not token packs are ignored.
				if (!TokenProductIdPattern.matcher(transactionProductId).matches()) {
					continue;
				}

				String transactionId = purchase.getStoreTransactionId();
				// Without a transaction id the purchase cannot be matched against the ledger, so
				// it is only reported.
				if (transactionId == null || transactionId.length() == 0) {

					Map<String, Object> dict = new HashMap<>();
					dict.put("Source", "TokenService");
					dict.put("Type", "ReconcileMissingOrderId");
					dict.put("ProductId", transactionProductId);
					analytics.trackEvent("Error", dict);
				}
				else {
					if (!tokenLedgerManager.ledgerHasPurchase(transactionId)) {
						try {
							// Passed as not user-initiated, so no alert is shown on failure and no
							// handler is given. An exception from completeTransaction, such as an
							// unparseable token count, skips the purchase before the reconciled
							// event is tracked.
							completeTransaction(transactionId, transactionProductId, purchase.getPurchaseDate(), false, null);
						}
						catch (Throwable t) {
							// If we can't parse the product id, just skip this one
							logger.warn("Skipping reconciliation of token purchase with unparseable sku: {}", transactionProductId);
							continue;
						}

						Map<String, Object> dict = new HashMap<>();
						dict.put("ProductId", transactionProductId);
						// Tracked once the submission has started, not after the server confirms
						// it.
						analytics.trackEvent("Tokens/PurchaseReconciled", dict);
					}
				}
			}
		}
	}

	/**
	 * Takes the text after the last dot and reads its leading digits: "a.b.pack.50tokens_sale"
	 * gives the last component "50tokens_sale" and the count 50. No leading digits, a count of 0,
	 * or a number too large for an int all end in a RuntimeException that carries the product id
	 * and the cause.
	 */
	public int parseTokenCountFromProductId(String productId) {

		try {
			String productIdComponents[] = productId.split("\\.");
			String lastComponent = productIdComponents[productIdComponents.length - 1];

			int i = 0;
			while (i < lastComponent.length() && (lastComponent.charAt(i) >= '0' && lastComponent.charAt(i) <= '9')) {
				i++;
			}

			int tokens = Integer.parseInt(lastComponent.substring(0, i));

			if (tokens == 0) {
				throw new RuntimeException("tokens parsed as '0'");
			}

			return tokens;
		}
		catch (Throwable t) {
			throw new RuntimeException("Error parsing tokens in product id: " + productId, t);
		}
	}

	// If called with userInitiated, we display an alert showing the purchase will be re-sent on failure
	public void completeTransaction(final String transactionId, final String productId, Date orderDate, final boolean userInitiated, final SuccessCompletionHandler completionHandler) {

		// Throws rather than reporting through the handler, so callers must catch it;
		// recentPurchasesDidUpdate filters out empty ids before calling.
		if (transactionId == null || transactionId.length() == 0) {
			throw new RuntimeException("No order id for token purchase");
		}

		// Check that there isn't an identical purchase already in the ledger
		if (!tokenLedgerManager.ledgerHasPurchase(transactionId)) {
			// The count is parsed before anything is written, so a product id without a valid
			// count throws and never reaches the ledger.
			int tokens = parseTokenCountFromProductId(productId);

			TokenPurchase tokenPurchase = new TokenPurchase();
			tokenPurchase.setDeviceUniqueId(accountService.getAccountDeviceUuid());
			tokenPurchase.setTransactionId(transactionId);
			tokenPurchase.setProductId(productId);
			tokenPurchase.setDate(orderDate);
			tokenPurchase.setTokenCount(tokens);

			// Add pending purchase to ledger, and submit to server
			tokenLedgerManager.addTokenPurchaseToLedger(tokenPurchase);
			submitTokenPurchaseToServer(tokenPurchase, userInitiated, new SuccessCompletionHandler() {
				@Override
				public void onCompleted(boolean success) {
					if (!success && userInitiated) {
						accountUIDelegate.displayAlert(null, "Sorry, there was an error sending your purchase to the server, but it's safely stored on your device and will be re-sent when possible.");
					}
					if (completionHandler != null) {
						completionHandler.onCompleted(success);
					}
				}
			});
		}
		else if (tokenLedgerManager.ledgerHasVerifiedPurchase(transactionId)) {
			// A purchase the server already verified counts as success, so repeating the call for
			// it reports success without another request.
			if (completionHandler != null) {
				completionHandler.onCompleted(true);
			}
		}
		else {
			// The purchase is already in the ledger but hasn't been verified by the server yet
			Map<String, Object> dict = new HashMap<>();
			dict.put("Source", "TokenService");
			dict.put("Type", "DuplicatePurchase");
			dict.put("ErrorId", "308gfgufiy");
			analytics.trackEvent("Error", dict);

			if (completionHandler != null) {
				completionHandler.onCompleted(false);
			}
		}
	}

	/**
	 * Sends all values as strings: the date as epoch milliseconds and the count in decimal, e.g.
	 * 50 tokens becomes "50".
	 */
	protected void submitTokenPurchaseToServer(final TokenPurchase tokenPurchase, boolean userInitiated, final SuccessCompletionHandler completionHandler) {

		Map<String, Object> params = new HashMap<>();
		params.put("transactionId", tokenPurchase.getTransactionId());
		params.put("productId", tokenPurchase.getProductId());
		params.put("timestamp", Long.toString(tokenPurchase.getDate().getTime()));
		params.put("tokenCount", Integer.toString(tokenPurchase.getTokenCount()));

		accountService.makeRequest("api/syncTokenPurchase", params,
				new AccountService.RequestSuccessHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {

						// The ledger entry is marked verified only here, on server success. The
						// balance is then refreshed without a handler, so listeners learn the new
						// count through TokenDataDidUpdateNotification.
						tokenLedgerManager.verifyTokenPurchaseOnLedger(tokenPurchase);
						requestTokenData(null);

						if (completionHandler != null) {
							completionHandler.onCompleted(true);
						}
					}
				},
				new AccountService.RequestErrorHandler() {
					@Override
					public void onError(Throwable error) {
						analytics.trackError("TokenService/SubmitTokenPurchaseToServerFailed/397rhdusuew");
						Map<String, Object> properties = new HashMap<>();
						properties.put("Source", "TokenService");
						properties.put("Type", "SubmitTokenPurchaseToServerFailed");
						properties.put("ErrorId", "397rhdusuew");
						properties.put("TokenCount", Integer.toString(tokenPurchase.getTokenCount()));
						analytics.trackEvent("Error", properties);

						if (completionHandler != null) {
							completionHandler.onCompleted(false);
						}
					}
				});
	}

	// Resubmit purchases that the server hasn't verified yet
	protected void resubmitUnverifiedTokenTransactions() {

		Map<String, TokenPurchase> purchasesByTransactionId = tokenLedgerManager.getLedgerUnverifiedTokenPurchasesByTransactionId();

		// Each unverified purchase is sent on its own request; a failure is reported, and that
		// entry stays unverified for the next login.
		for (TokenPurchase tokenPurchase : purchasesByTransactionId.values()) {
			submitTokenPurchaseToServer(tokenPurchase, false, new SuccessCompletionHandler() {
				@Override
				public void onCompleted(boolean success) {
					if (!success) {
						Map<String, Object> dict = new HashMap<>();
						dict.put("Source", "TokenService");
						dict.put("Type", "TokenPurchaseSubmissionFailed");
						dict.put("ErrorId", "37ggdihfggg");
						analytics.trackEvent("Error", dict);
					}
				}
			});
		}
	}

	public int getTokenCostPerGame() {
		return 1;
	}

	/**
	 * False until the first successful requestTokenData.
	 */
	public boolean isTokensLoaded() {
		return tokensLoaded;
	}

	public UserTokenData getServerTokenData() {
		return serverTokenData;
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	public void setAccountService(AccountService accountService) {
		this.accountService = accountService;
	}

	public void setTokenLedgerManager(TokenLedgerManager tokenLedgerManager) {
		this.tokenLedgerManager = tokenLedgerManager;
	}

	public void setAccountUIDelegate(AccountUIDelegate accountUIDelegate) {
		this.accountUIDelegate = accountUIDelegate;
	}
}
