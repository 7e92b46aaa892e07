// Part of a plain stand-in for Google Play Billing (see PlayStore.java): only what CodeskBilling calls.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase
{
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    /**
     * Flipped by this stub's acknowledgePurchase; a real Purchase's flag is fixed once built.
     */
    volatile boolean acknowledged;

    public Purchase(List<String> products, int purchaseState, String purchaseToken)
    {
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() { return products; }
    public int getPurchaseState() { return purchaseState; }
    public String getPurchaseToken() { return purchaseToken; }
    public boolean isAcknowledged() { return acknowledged; }

    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
