// Part of a plain stand-in for Google Play Billing (see PlayStore.java): only what CodeskBilling calls.
package com.android.billingclient.api;

import java.util.List;

/** A catalogue entry, as the store would list it. */
public final class ProductDetails
{
    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /** A one-time product (INAPP) has one-time offer details, a subscription (SUBS) its offers. */
    public ProductDetails(String productId, String productType, String title,
                          OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails,
                          List<SubscriptionOfferDetails> subscriptionOfferDetails)
    {
        // Public only in this stub, for tests to fill the catalogue; the real class has no public
        // constructor and comes only from queryProductDetailsAsync.
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public String getTitle() { return title; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }

    public static final class RecurrenceMode
    {
        public static final int INFINITE_RECURRING = 1;
        public static final int FINITE_RECURRING = 2;
        public static final int NON_RECURRING = 3;
    }

    public static final class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        public OneTimePurchaseOfferDetails(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }

    public static final class SubscriptionOfferDetails
    {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        /** offerId null: the base plan's regular offer. */
        public SubscriptionOfferDetails(String offerId, String offerToken, List<PricingPhase> pricingPhases)
        {
            // Also public only here; real offer details are only read from a ProductDetails.
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(pricingPhases);
        }

        public String getOfferId() { return offerId; }
        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases
    {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) { this.pricingPhaseList = pricingPhaseList; }

        public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
    }

    public static final class PricingPhase
    {
        private final String formattedPrice;
        private final String billingPeriod;
        private final int recurrenceMode;

        public PricingPhase(String formattedPrice, String billingPeriod, int recurrenceMode)
        {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
            this.recurrenceMode = recurrenceMode;
        }

        public String getFormattedPrice() { return formattedPrice; }
        public String getBillingPeriod() { return billingPeriod; }
        public int getRecurrenceMode() { return recurrenceMode; }
    }
}
