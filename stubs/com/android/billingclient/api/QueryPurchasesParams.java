/*
 * Stand-in for com.android.billingclient.api.QueryPurchasesParams (Google Play Billing).
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
    public static final class Builder
    {
        private Builder()
        {
        }

        /**
         * The app buys subscriptions only, so the purchases held are not told apart by type.
         */
        public Builder setProductType(String productType)
        {
            return this;
        }

        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams();
        }
    }

    private QueryPurchasesParams()
    {
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
