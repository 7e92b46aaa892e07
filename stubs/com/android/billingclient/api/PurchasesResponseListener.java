// Part of a plain stand-in for Google Play Billing (see PlayStore.java): only what CodeskBilling calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
