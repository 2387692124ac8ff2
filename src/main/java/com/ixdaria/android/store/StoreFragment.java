/*
 * Lays out one StoreProductFragment per inventory product in a horizontal row and sizes the items
 * to fit the viewport. The row is built when the view is created if products are already loaded.
 * It is rebuilt whenever the inventory observer fires, and each rebuild first removes the previous
 * children. Subclasses must set inventory and storeDelegate before the view is created, since
 * onViewCreated reads inventory and each child receives the delegate. Item widths split the
 * viewport evenly, clamped between the min and max dimensions, and are reapplied after layout
 * changes.
 */
package com.ixdaria.android.store;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.android.R;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class StoreFragment extends Fragment {
    protected StoreDelegate storeDelegate;
    protected StoreInventory inventory;

    private String storeId;
    private int layoutResourceId;
    /**
     * The children from the last build, kept so the next build can remove them.
     */
    private List<StoreProductFragment> productFragments;
    private String uiSource;

    public StoreFragment(String storeId, int fragmentLayoutResourceId) {
        this.storeId = storeId;
        this.layoutResourceId = fragmentLayoutResourceId;
        productFragments = new ArrayList<>();
    }

    /**
     * These dimension hooks let subclasses change item sizing without touching the layout logic.
     */
    protected int getItemMinWidthDimenRes() {
        return R.dimen.store_item_min_width;
    }

    protected int getItemMaxWidthDimenRes() {
        return R.dimen.store_item_max_width;
    }

    protected int getItemMarginDimenRes() {
        return R.dimen.store_item_margin;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(layoutResourceId, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adding the observer here and removing it in onDestroyView limits rebuilds to while a
        // view exists.
        inventory.addProductsObserver(inventoryObserver);

        if (!inventory.sortedProducts.isEmpty()) {
            createProductFragments();
        }
    }

    public void onDestroyView() {
        inventory.removeProductsObserver(inventoryObserver);
        super.onDestroyView();
    }

    /**
     * A single final instance, so removeProductsObserver gets the same object that was added.
     */
    final private Consumer<List<StoreProduct>> inventoryObserver = new Consumer<List<StoreProduct>>() {
        @Override
        public void accept(List<StoreProduct> storeProducts) {
            createProductFragments();
        }
    };

    protected void createProductFragments() {
        View v = getView();
        // The observer can fire after the view is gone. Building without a view has nothing to
        // attach to.
        if (v == null) {
            return;
        }

        HorizontalScrollView productsScrollView = v.findViewWithTag("products_scroll_view");
        LinearLayout productsLinearLayout = v.findViewWithTag("products_linear_layout");

        // Remove any existing fragments from when this fragment view was previously created, if any
        if (!productFragments.isEmpty()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (StoreProductFragment fragment : productFragments) {
                transaction.remove(fragment);
            }

            // The commit runs synchronously, so old children are gone before new ones are added.
            // Allowing state loss avoids an exception if state was already saved.
            transaction.commitNowAllowingStateLoss();
            productFragments.clear();
        }

        // Remove any existing children from the scroll view
        if (productsLinearLayout != null) {
            productsLinearLayout.removeAllViews();
        }

        Resources res = getResources();
        final int marginPx = res.getDimensionPixelSize(getItemMarginDimenRes());
        final int minWidthPx = res.getDimensionPixelSize(getItemMinWidthDimenRes());
        final int maxWidthPx = res.getDimensionPixelSize(getItemMaxWidthDimenRes());
        final int productCount = inventory.sortedProducts.size();

        int index = 0;
        for (StoreProduct product : inventory.sortedProducts) {
            FragmentActivity activity = getActivity();

            FragmentContainerView container = new FragmentContainerView(activity);
            // A fresh id per container lets each child's add transaction target its own slot.
            int containerId = View.generateViewId();
            container.setId(containerId);

            StoreProductFragment productFragment = new StoreProductFragment();
            productFragment.setProduct(product);
            productFragment.setStoreDelegate(storeDelegate);
            productFragment.setParentStoreFragment(this);
            productFragments.add(productFragment);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(minWidthPx, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Margins go only between items. For example, with 3 products the first two get an end
            // margin.
            if (index < productCount - 1) {
                params.setMarginEnd(marginPx);
            }

            productsLinearLayout.addView(container, params);

            getChildFragmentManager().beginTransaction()
                                     .add(containerId, productFragment)
                                     .setReorderingAllowed(true)
                                     .commit();

            index++;
        }

        if (productsScrollView != null) {
            // If the scroll view is already measured, widths apply now; otherwise the layout
            // listener applies them once a width is known.
            if (productsScrollView.getWidth() > 0) {
                applyItemWidths(productsLinearLayout, productsScrollView.getWidth(), productCount, minWidthPx, maxWidthPx, marginPx);
            }

            productsScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int ol, int ot, int or, int ob) {
                    int w = right - left;
                    if (w > 0) {
                        // Posting defers the change until after the current layout pass, since
                        // setLayoutParams inside onLayoutChange would request layout mid-pass.
                        productsScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                applyItemWidths(productsLinearLayout, w, productCount, minWidthPx, maxWidthPx, marginPx);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Example: a viewport of 1000, 3 products and a margin of 16 give totalMargins 32 and
     * targetWidth 968/3 = 322, with the remainder dropped. A min of 140 and max of 300 clamp this
     * to 300.
     */
    private void applyItemWidths(LinearLayout container, int viewportWidth, int productCount, int minPx, int maxPx, int marginPx) {
        if (viewportWidth <= 0 || productCount <= 0) {
            return;
        }

        int totalMargins = (productCount - 1) * marginPx;
        int availableForItems = viewportWidth - totalMargins;
        int targetWidth = availableForItems / productCount;
        int clampedWidth = Math.max(minPx, Math.min(maxPx, targetWidth));

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Params are only updated on a change, which stops the layout-change listener from
            // re-triggering itself endlessly. A weight of zero makes the width apply exactly.
            if (lp.width != clampedWidth || lp.weight != 0f) {
                lp.width = clampedWidth;
                lp.weight = 0f;
                child.setLayoutParams(lp);
            }
        }
    }

    public String getUiSource() { return uiSource; }
}
