package com.ixdaria.accountclient;

import com.ixdaria.accountclient.model.TokenPurchase;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's ledger of token purchases, kept in the key-value store so that a purchase the
 * server has not confirmed yet survives restarts and logouts and is sent again. A purchase is
 * recorded before it is sent and marked verified once the server has credited it.
 *
 * Keys: "TokenPurchaseLedger" (transaction id -> TokenPurchase) and
 * "TokenPurchaseLedgerVerifiedTransactionIds" (list of transaction ids).
 */
public class TokenLedgerManager {

    private static final Logger logger = LoggerFactory.getLogger("TokenLedgerManager");

    private static final String LedgerKey = "TokenPurchaseLedger";
    private static final String VerifiedTransactionIdsKey = "TokenPurchaseLedgerVerifiedTransactionIds";

    private AppKeyValueStore keyValueStore;

    public TokenLedgerManager() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");

        DependencyInjector.registerObject(this, "TokenLedgerManager");
    }

    public synchronized boolean ledgerHasPurchase(String transactionId) {
        return readLedger().containsKey(transactionId);
    }

    public synchronized boolean ledgerHasVerifiedPurchase(String transactionId) {
        return readVerifiedTransactionIds().contains(transactionId);
    }

    /**
     * Records the purchase as unverified. A purchase already on the ledger is left as it is.
     */
    public synchronized void addTokenPurchaseToLedger(TokenPurchase tokenPurchase) {
        Map<String, TokenPurchase> ledger = readLedger();

        if (!ledger.containsKey(tokenPurchase.getTransactionId())) {
            ledger.put(tokenPurchase.getTransactionId(), tokenPurchase);
            keyValueStore.setObject(LedgerKey, ledger);

            logger.debug("Added token purchase {} ({} tokens) to the ledger", tokenPurchase.getTransactionId(), tokenPurchase.getTokenCount());
        }
    }

    /**
     * Marks the purchase as credited by the server, recording it first if it is not on the ledger.
     */
    public synchronized void verifyTokenPurchaseOnLedger(TokenPurchase tokenPurchase) {
        addTokenPurchaseToLedger(tokenPurchase);

        List<String> verifiedTransactionIds = readVerifiedTransactionIds();

        if (!verifiedTransactionIds.contains(tokenPurchase.getTransactionId())) {
            verifiedTransactionIds.add(tokenPurchase.getTransactionId());
            keyValueStore.setObject(VerifiedTransactionIdsKey, verifiedTransactionIds);

            logger.debug("Verified token purchase {} on the ledger", tokenPurchase.getTransactionId());
        }
    }

    /**
     * The purchases still to be confirmed by the server, by transaction id (a new map).
     */
    public synchronized Map<String, TokenPurchase> getLedgerUnverifiedTokenPurchasesByTransactionId() {
        Map<String, TokenPurchase> unverified = new LinkedHashMap<>(readLedger());
        unverified.keySet().removeAll(readVerifiedTransactionIds());

        return unverified;
    }

    private Map<String, TokenPurchase> readLedger() {
        Map<String, TokenPurchase> ledger = keyValueStore.getObject(LedgerKey);

        return (ledger != null) ? new HashMap<>(ledger) : new HashMap<>();
    }

    private List<String> readVerifiedTransactionIds() {
        List<String> verifiedTransactionIds = keyValueStore.getObject(VerifiedTransactionIdsKey);

        return (verifiedTransactionIds != null) ? new ArrayList<>(verifiedTransactionIds) : new ArrayList<>();
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }
}
