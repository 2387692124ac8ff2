/*
 * Adapts a generic store screen to token packs. A product's per-token price comes from dividing
 * its price by a token count that the injected token service reads from the product id. A
 * completed purchase is reported to that same service. The service must be injected before any
 * price note or purchase completion runs, since both go through it.
 */
package com.ixdaria.multiplayer.ui.tokens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.store.BaseStoreDelegate;
import com.ixdaria.android.store.StoreInventory;
import com.ixdaria.dependencies.DependencyInjector;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Date;
import java.util.Locale;

// Store delegate for tokens: titles and prices the products, shows the price per token and completes token purchases.
public class TokenStoreDelegate extends BaseStoreDelegate {
    private TokenService tokenService;

    public TokenStoreDelegate( StoreInventory inventory ) {
        super( "Tokens", "Tokens", inventory );
        // Registers this object with the injector under the "TokenService" name; the
        // "tokenService" property name pairs with setTokenService below.
        DependencyInjector.requestInjection( this, "TokenService", "tokenService" );
    }

    @Override
    protected void onPurchaseCompleted( StoreTransaction purchaseInfo, StoreProduct skuDetails ) {
        // Only the first product id of the transaction is reported, and the purchase time, a
        // millisecond timestamp, is wrapped in a Date.
        tokenService.completeTransaction( purchaseInfo.getOrderId(), purchaseInfo.getSkus().get( 0 ), new Date( purchaseInfo.getPurchaseTime() ), true, null );
    }

    @Override
    protected void onPendingTransaction( Activity context, StoreProduct skuDetails ) {
        // Show a dialog indicating that the purchase is pending and will be delivered once the payment is complete.
        if ( context != null && !context.isFinishing() ) {
            AlertDialog dialog = new AlertDialog.Builder( context ).create();
            dialog.setTitle( "Purchase Pending" );
            dialog.setMessage( "Your purchase is pending. Once Google notifies you that your payment is complete, your purchase will be delivered automatically." );

            // The empty listener leaves the positive button with only its default behavior of
            // dismissing the dialog.
            dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                }
            } );

            dialog.show();
        }
    }

    // Determine the price per token. The token service parses the token count from the product id.
    @Override
    protected Price getNormalizedPrice( StoreProduct product ) {
        // Both operands become floats before dividing, so the fraction survives until the cast
        // truncates to long micros; for example, 4,990,000 micros over 50 tokens gives 99,800
        // micros.
        long normalizedPriceMicros = (long)( (float)product.getPrice().getAmountMicros() / (float)tokenCount( product ) );
        // The per-token string is formatted for the device locale but keeps the product's own
        // currency code.
        String normalizedPriceString = formatPriceFromMicros( normalizedPriceMicros, product.getPrice().getCurrencyCode(), Locale.getDefault() );
        return new Price( normalizedPriceString, normalizedPriceMicros, product.getPrice().getCurrencyCode() );
    }

    @Override
    public String getTitleForProduct( StoreProduct product ) {
        String title = product.getName();
        
        // Keeps only the trimmed text after the first hyphen, so "Pack - 50 Tokens" becomes "50
        // Tokens"; a name with no hyphen is returned unchanged.
        if ( title.indexOf( '-' ) > -1 ) {
            title = title.substring( title.indexOf( '-' ) + 1 ).trim();
        }
        
        return title;
    }

    @Override
    public String getPriceNoteForProduct( StoreProduct product ) {
        // Shows the per-token price in parentheses as a note beside the full price, such as
        // "($0.10 each)".
        return "(" + getNormalizedPrice( product ).getFormatted() + " each)";
    }

    @Override
    public String getPriceStringForProduct( StoreProduct product ) {
        return product.getPrice().getFormatted();
    }

    private int tokenCount( StoreProduct product ) {
        return tokenService.parseTokenCountFromProductId( product.getId() );
    }

    // For DI
    public void setTokenService( TokenService tokenService ) {
        this.tokenService = tokenService;
    }
}
