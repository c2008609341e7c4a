/*
 * Stand-in for com.android.billingclient.api.QueryProductDetailsParams (Google Play Billing).
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams
{
    public static final class Product
    {
        public static final class Builder
        {
            private String mProductId;
            private String mProductType;

            private Builder()
            {
            }

            public Builder setProductId(String productId)
            {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType)
            {
                mProductType = productType;
                return this;
            }

            public Product build()
            {
                // Unlike Play Billing, which throws when the product id or type is not set, this
                // stub builds a Product with null fields.
                return new Product(mProductId, mProductType);
            }
        }

        final String mProductId;
        final String mProductType;

        private Product(String productId, String productType)
        {
            mProductId = productId;
            mProductType = productType;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }
    }

    public static final class Builder
    {
        private List<Product> mProductList;

        private Builder()
        {
        }

        public Builder setProductList(List<Product> productList)
        {
            mProductList = productList;
            return this;
        }

        public QueryProductDetailsParams build()
        {
            // Play Billing rejects a missing or empty list and products of mixed types, but this
            // stub accepts them, and a null list fails only when queried.
            return new QueryProductDetailsParams(mProductList);
        }
    }

    final List<Product> mProductList;

    private QueryProductDetailsParams(List<Product> productList)
    {
        mProductList = productList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
