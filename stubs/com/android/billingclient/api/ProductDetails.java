/*
 * Stand-in for com.android.billingclient.api.ProductDetails (Google Play Billing).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails
{
    public static final class SubscriptionOfferDetails
    {
        private final String mOfferToken;

        SubscriptionOfferDetails(String offerToken)
        {
            mOfferToken = offerToken;
        }

        public String getOfferToken()
        {
            return mOfferToken;
        }
    }

    private final String mProductId;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    /**
     * A subscription has one offer; other products have none (null, as in the library).
     */
    ProductDetails(String productId, String productType)
    {
        mProductId = productId;
        // Each subscription gets exactly one offer whose token is its product id plus "-offer",
        // while the Play Store may send several offers with its own tokens.
        mSubscriptionOfferDetails = BillingClient.ProductType.SUBS.equals(productType) ?
                Collections.singletonList(new SubscriptionOfferDetails(productId + "-offer")) : null;
    }

    public String getProductId()
    {
        return mProductId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return mSubscriptionOfferDetails;
    }
}
