/*
 * Stand-in for com.android.billingclient.api.Purchase (Google Play Billing).
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;

        private PurchaseState()
        {
        }
    }

    private final int mPurchaseState;
    private final String mPurchaseToken;
    private final List<String> mProducts;

    Purchase(int purchaseState, String purchaseToken, List<String> products)
    {
        mPurchaseState = purchaseState;
        mPurchaseToken = purchaseToken;
        mProducts = products;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    /**
     * A purchase is reported once, before it is acknowledged.
     */
    public boolean isAcknowledged()
    {
        // This stub always gives false, even for a purchase acknowledged and then returned again
        // by queryPurchasesAsync, where Play Billing would give true.
        return false;
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    public List<String> getProducts()
    {
        return mProducts;
    }
}
