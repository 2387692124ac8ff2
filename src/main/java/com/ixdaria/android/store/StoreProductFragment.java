/*
 * Shows one store product as a title, a discount against the highest price, a price note, a
 * best-value badge and a purchase button, with every value supplied by a StoreDelegate. The
 * product can arrive before or after the view exists, and either onCreateView or setProduct then
 * fills the view. The delegate must be set before that happens, and the parent StoreFragment
 * before the button is tapped, because filling the view and purchasing both call them.
 */
package com.ixdaria.android.store;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdaria.android.R;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Locale;

/**
 * A Fragment that represents a single StoreProduct, possibly with details such as price, savings (compared to the highest price), etc.
 *
 */
public class StoreProductFragment extends Fragment {
    private StoreFragment parentStoreFragment;
    private StoreProduct product;
    private StoreDelegate storeDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_product_fragment, container, false);

        // If the product was set before the view was created, update the view now.
        if (this.product != null) {
            this.updateProduct(view);
        }

        return view;
    }

    public void purchase() {
        // Passes the parent's UI source along with the product, so setParentStoreFragment must
        // have been called before a tap.
        this.storeDelegate.makePurchase(this.getActivity(), this.product, this.parentStoreFragment.getUiSource());
    }

    private void updateProduct(View view) {
        TextView titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setText(this.storeDelegate.getTitleForProduct(this.product));

        TextView discountLabel = view.findViewById(R.id.discountLabel);
        // The delegate returns a whole percentage; zero or less hides the label entirely.
        int discountPercentage = this.storeDelegate.getDiscountForProductComparedToHighestPrice(this.product.getId());
        if (discountPercentage > 0) {
            // %% prints a literal percent sign, so 25 is shown as "Save 25%!".
            discountLabel.setText(String.format(Locale.getDefault(),"Save %d%%!", discountPercentage));
            discountLabel.setVisibility(View.VISIBLE);
            if (this.storeDelegate.isBestValueProduct(this.product.getId())) {
                // Bold for the best-value product, otherwise reset to normal so a view updated by
                // a later setProduct doesn't keep the bold style from an earlier product.
                discountLabel.setTypeface(discountLabel.getTypeface(), Typeface.BOLD);
            } else {
                discountLabel.setTypeface(Typeface.create(discountLabel.getTypeface(), Typeface.NORMAL));
            }
        } else {
            discountLabel.setVisibility(View.GONE);
        }

        TextView bottomNote = view.findViewById(R.id.bottomNoteLabel);
        bottomNote.setText(this.storeDelegate.getPriceNoteForProduct(this.product));

        ImageView bestValueBadge = view.findViewById(R.id.bestValueBadge);
        bestValueBadge.setVisibility(this.storeDelegate.isBestValueProduct(this.product.getId()) ? View.VISIBLE : View.GONE);

        Button purchaseButton = view.findViewById(R.id.purchaseButton);
        purchaseButton.setText(this.storeDelegate.getPriceStringForProduct(this.product));
        // Each update replaces the listener, and purchase reads the product field at tap time, so
        // a tap buys the current product.
        purchaseButton.setOnClickListener(v -> StoreProductFragment.this.purchase());
    }

    public void setParentStoreFragment(StoreFragment store) {
        this.parentStoreFragment = store;
    }

    public void setStoreDelegate(StoreDelegate delegate) {
        this.storeDelegate = delegate;
    }

    public void setProduct(StoreProduct product) {
        this.product = product;

        // It's possible that the view hasn't been created yet.  If so, just hold onto the product for later when onCreateView is called.
        View view = this.getView();
        if (view != null) {
            this.updateProduct(view);
        }
    }

}
