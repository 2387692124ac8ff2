/*
 * Prices, titles and completes remove-ads purchase options. Each product's name carries a day
 * count after its first '-'. That count titles the item and divides its price into a per-day note.
 * A completed purchase goes to the injected ad helper, and a pending one raises an informational
 * dialog.
 */
package com.ixdaria.cardgame.ui.removeads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixdaria.android.store.BaseStoreDelegate;
import com.ixdaria.android.store.StoreInventory;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Locale;

public class RemoveAdsStoreDelegate extends BaseStoreDelegate
{
    /**
     * Null until setAdHelper runs; onPurchaseCompleted dereferences it, so the injection requested
     * in the constructor has to have delivered it before any purchase completes.
     */
    private AdHelper adHelper;

    public RemoveAdsStoreDelegate(StoreInventory inventory)
    {
        super("RemoveAds", "RemoveAds", inventory);
        DependencyInjector.requestInjection(this, AdHelper.class);
    }

    @Override
    protected Price getNormalizedPrice(StoreProduct product)
    {
        // We make 'daily equivalent' pricing for each purchase option.

        Price productPrice = product.getPrice();
        // Example: 2,990,000 micros over a 30-day product gives 99,666.67, which the cast
        // truncates to 99,666 micros. With no '-' in the name the divisor is 1, so the per-day
        // price equals the full price.
        long normalizedAmount = (long) ((float) productPrice.getAmountMicros() / dayDuration(product));
        String normalizedFormattedPrice = formatPriceFromMicros(normalizedAmount, product.getPrice().getCurrencyCode(), Locale.getDefault());
        return new Price(normalizedFormattedPrice, normalizedAmount, product.getPrice().getCurrencyCode());
    }

    @Override
    protected void onPurchaseCompleted(StoreTransaction transaction, StoreProduct product)
    {
        adHelper.purchasedRemoveAds(transaction);
    }

    @Override
    protected void onPendingTransaction(Activity context, StoreProduct product)
    {
        // A dialog cannot be shown on a missing or finishing activity, so the notice is skipped in
        // that case.
        if (context == null || context.isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert = builder.create();

        alert.setTitle("Purchase Pending");
        alert.setMessage("Your purchase is pending. Once Google notifies you that your payment is complete, ads will be removed automatically.");

        alert.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){ /* Just close */}
        });
        alert.show();
    }

    @Override
    public String getTitleForProduct(StoreProduct product)
    {
        // The product name carries the duration after a '-'; the title is the text after it.

        String rawTitle = product.getName();
        if (rawTitle.indexOf('-') > -1)
        {
            // Only the first '-' counts, so "Remove Ads - 30 days" yields "30 days", the same text
            // dayDuration parses.
            return rawTitle.substring(rawTitle.indexOf('-') + 1).trim();
        }
        else
            return rawTitle;
    }

    @Override
    public String getPriceNoteForProduct(StoreProduct product)
    {
        Price price = getNormalizedPrice(product);
        return "(" + price.getFormatted() + " / day)";
    }

    @Override
    public String getPriceStringForProduct(StoreProduct product)
    {
        return product.getPrice().getFormatted();
    }

    private int dayDuration(StoreProduct product)
    {
        String rawTitle = product.getName();
        if (rawTitle.indexOf('-') > -1)
        {
            String duration = rawTitle.substring(rawTitle.indexOf('-') + 1).trim();
            // Reads the first space-separated word after the '-' as the day count;
            // Integer.parseInt throws NumberFormatException if that word is not an integer.
            return Integer.parseInt(duration.split(" ")[0]);
        }
        else
            return 1;
    }

    public void setAdHelper(AdHelper adHelper)
    {
        this.adHelper = adHelper;
    }
}
