// Stand-in for the RevenueCat SDK's callback that receives store products or an error.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.List;

public interface GetStoreProductsCallback {

    void onReceived(List<StoreProduct> storeProducts);

    void onError(PurchasesError error);
}
