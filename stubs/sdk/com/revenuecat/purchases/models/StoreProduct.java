// Stand-in for the RevenueCat SDK's store product: an id, a title (also its name) and a price.
package com.revenuecat.purchases.models;

public final class StoreProduct {

    private final String id;
    private final String title;
    private final Price price;

    public StoreProduct(String id, String title, Price price) {
        this.id = id;
        this.title = title;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public Price getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "StoreProduct(id=" + id + ", title=" + title + ", price=" + price + ")";
    }
}
