/*
 * Sets up the remove-ads store screen. One inventory is shared with a RemoveAdsStoreDelegate that
 * prices and titles its items, and the overrides give dimension resources for item width bounds
 * and margin.
 */
package com.ixdaria.cardgame.ui.removeads;

import com.ixdaria.android.store.StoreFragment;
import com.ixdaria.android.store.StoreInventory;
import com.ixdaria.cardgame.ui.R;

public class RemoveAdsStoreFragment extends StoreFragment
{
    public RemoveAdsStoreFragment()
    {
        super("RemoveAds", R.layout.remove_ads_store);

        // Created first because the delegate takes it in its constructor.
        inventory = new StoreInventory("RemoveAdsProductIds");
        storeDelegate = new RemoveAdsStoreDelegate(inventory);
    }

    @Override
    protected int getItemMinWidthDimenRes()
    {
        return R.dimen.remove_ads_store_item_min_width;
    }

    @Override
    protected int getItemMaxWidthDimenRes()
    {
        return R.dimen.remove_ads_store_item_max_width;
    }

    @Override
    protected int getItemMarginDimenRes()
    {
        return R.dimen.remove_ads_store_item_margin;
    }
}
