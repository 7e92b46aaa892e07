// Part of a plain stand-in for Google Play Billing (see PlayStore.java): only what CodeskBilling calls.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult
{
    private final List<ProductDetails> productDetailsList;
    /**
     * Plain ids here, where the real list holds UnfetchedProduct objects.
     */
    private final List<String> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<String> unfetchedProductList)
    {
        this.productDetailsList = productDetailsList;
        this.unfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() { return productDetailsList; }
    /** The asked ids that the catalogue has not under the asked type. */
    public List<String> getUnfetchedProductList() { return unfetchedProductList; }
}
