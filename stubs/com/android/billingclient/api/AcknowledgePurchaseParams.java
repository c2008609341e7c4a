/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseParams (Google Play Billing).
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    public static final class Builder
    {
        private String mPurchaseToken;

        private Builder()
        {
        }

        public Builder setPurchaseToken(String purchaseToken)
        {
            mPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike Play Billing, which throws when no purchase token is set, this stub builds with a
         * null token.
         */
        public AcknowledgePurchaseParams build()
        {
            return new AcknowledgePurchaseParams(mPurchaseToken);
        }
    }

    final String mPurchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken)
    {
        mPurchaseToken = purchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
