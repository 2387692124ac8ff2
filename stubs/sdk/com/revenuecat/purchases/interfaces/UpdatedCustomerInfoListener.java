// Stand-in for the RevenueCat SDK's listener for customer info changes.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;

public interface UpdatedCustomerInfoListener {

    void onReceived(CustomerInfo customerInfo);
}
