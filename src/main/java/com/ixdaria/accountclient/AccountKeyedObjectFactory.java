package com.ixdaria.accountclient;

import com.ixdaria.accountclient.model.TokenPurchase;
import com.ixdaria.accountclient.model.User;
import com.janoside.factory.KeyedObjectFactory;

/**
 * Creates the account models that the key-value store holds ("CurrentUser", the token ledger)
 * from the type tags the archive writes (their simple class names). Returns null for any other
 * tag. AccountObjectFactory adds it to the store.
 */
public class AccountKeyedObjectFactory implements KeyedObjectFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T createObject(String objectTag) {
        switch (objectTag) {
            case "User":
                return (T) new User();
            case "TokenPurchase":
                return (T) new TokenPurchase();
            default:
                return null;
        }
    }
}
