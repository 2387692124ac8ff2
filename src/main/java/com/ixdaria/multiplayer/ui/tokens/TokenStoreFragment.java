/*
 * Builds the token store screen by loading the product ids listed under "TokenAndroidProductIds"
 * into an inventory and handing it to a TokenStoreDelegate. It also supplies the dimension
 * resources that bound each item's width and margin.
 */
package com.ixdaria.multiplayer.ui.tokens;

import com.ixdaria.android.store.StoreFragment;
import com.ixdaria.android.store.StoreInventory;
import com.ixdaria.multiplayer.ui.R;

public class TokenStoreFragment extends StoreFragment {

    public TokenStoreFragment() {
        super( "Tokens", R.layout.token_store );

        // The inventory is created first because the delegate's constructor takes it.
        inventory = new StoreInventory( "TokenAndroidProductIds" );
        storeDelegate = new TokenStoreDelegate( inventory );
    }

    @Override
    protected int getItemMinWidthDimenRes() {
        return R.dimen.token_store_item_min_width;
    }

    @Override
    protected int getItemMaxWidthDimenRes() {
        return R.dimen.token_store_item_max_width;
    }

    @Override
    protected int getItemMarginDimenRes() {
        return R.dimen.token_store_item_margin;
    }
}
