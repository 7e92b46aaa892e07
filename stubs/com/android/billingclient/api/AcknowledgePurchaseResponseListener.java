// Part of a plain stand-in for Google Play Billing (see PlayStore.java): only what CodeskBilling calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult result);
}
