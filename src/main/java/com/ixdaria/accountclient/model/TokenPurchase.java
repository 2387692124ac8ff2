/*
 * Holds one token purchase as a mutable record that callers fill through its setters.
 * encodeWithCoder writes the five fields to a Coder and initializeWithCoder reads them back under
 * the same key constants, so a field added to one method must be added to the other.
 */
package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.Date;

/**
 * A token purchase as recorded in the device's token ledger (stored in the key-value store, so it
 * is Codable) and sent to api/syncTokenPurchase.
 */
public class TokenPurchase implements Codable {

    /**
     * These names are what the archive stores, so renaming one would stop earlier saved purchases
     * from being read back under it.
     */
    private static final String DeviceUniqueIdKey = "deviceUniqueId";
    private static final String TransactionIdKey = "transactionId";
    private static final String ProductIdKey = "productId";
    private static final String DateKey = "date";
    private static final String TokenCountKey = "tokenCount";

    private String deviceUniqueId;
    private String transactionId;
    private String productId;
    private Date date;
    private int tokenCount;

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getTokenCount() {
        return tokenCount;
    }

    public void setTokenCount(int tokenCount) {
        this.tokenCount = tokenCount;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        // decodeObject's generic result takes each field's type, so the value stored under a key
        // must be of that type for the assignment to hold.
        this.deviceUniqueId = coder.decodeObject(DeviceUniqueIdKey);
        this.transactionId = coder.decodeObject(TransactionIdKey);
        this.productId = coder.decodeObject(ProductIdKey);
        this.date = coder.decodeObject(DateKey);
        this.tokenCount = coder.decodeInt(TokenCountKey);
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject(DeviceUniqueIdKey, deviceUniqueId);
        coder.encodeObject(TransactionIdKey, transactionId);
        coder.encodeObject(ProductIdKey, productId);
        coder.encodeObject(DateKey, date);
        // The count goes through encodeInt rather than encodeObject, matching the decodeInt that
        // reads it back.
        coder.encodeInt(TokenCountKey, tokenCount);
    }
}
