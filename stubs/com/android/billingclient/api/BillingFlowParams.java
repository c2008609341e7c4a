/*
 * Stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing).
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams
{
    public static final class ProductDetailsParams
    {
        public static final class Builder
        {
            private ProductDetails mProductDetails;

            private Builder()
            {
            }

            public Builder setProductDetails(ProductDetails productDetails)
            {
                mProductDetails = productDetails;
                return this;
            }

            /**
             * A product of this billing service has at most one offer, so there is nothing to pick.
             */
            public Builder setOfferToken(String offerToken)
            {
                // Unlike Play Billing, the token is not kept, so the purchase flow never learns
                // which offer was chosen.
                return this;
            }

            public ProductDetailsParams build()
            {
                return new ProductDetailsParams(mProductDetails);
            }
        }

        final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails)
        {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }
    }

    public static final class Builder
    {
        private List<ProductDetailsParams> mProductDetailsParamsList;

        private Builder()
        {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(mProductDetailsParamsList);
        }
    }

    final List<ProductDetailsParams> mProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList)
    {
        mProductDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
