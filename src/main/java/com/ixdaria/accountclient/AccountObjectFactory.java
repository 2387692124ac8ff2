package com.ixdaria.accountclient;

import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.SharedPreferencesAppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;

public class AccountObjectFactory {

    /**
     * Needs "KeyValueStore", "NotificationCenter", "AppConfig", "Analytics" and "AndroidAppContext"
     * registered (AndroidObjectFactory); "AccountUIDelegate" may come later. Each object registers
     * itself under its class name.
     */
    public static void createObjects() {
        // The store reads archived objects through the factories added to it, so "CurrentUser"
        // and the token ledger read back as account models.
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        if (keyValueStore instanceof SharedPreferencesAppKeyValueStore) {
            ((SharedPreferencesAppKeyValueStore) keyValueStore).addObjectFactory(new AccountKeyedObjectFactory());
        }

        new AccountService(AndroidUtils.getDeviceType(), AndroidUtils.getAppName(), AndroidUtils.getAppGroupName(),
                AndroidUtils.getAppUniqueId(), AndroidUtils.getAppVersion(), AndroidUtils.getOSVersion());
        new FriendService();
        // Before TokenService, which uses the ledger on its first login notification.
        new TokenLedgerManager();
        new TokenService();
        new AccountUtils();
    }
}
