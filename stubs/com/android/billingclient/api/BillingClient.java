/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing, which needs the
 * Google Play Store app). This billing service connects, lists the products the app asks for, and
 * answers every purchase unpaid: the purchase flow ends as cancelled by the user. Only a test in
 * this package may set it to paid (sPaid).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode()
        {
        }
    }

    public static final class ProductType
    {
        public static final String SUBS = "subs";

        private ProductType()
        {
        }
    }

    public static final class FeatureType
    {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType()
        {
        }
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener mListener;

        private Builder()
        {
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(mListener);
        }
    }

    /**
     * Purchases are paid only while a test in this package sets this.
     */
    static boolean sPaid = false;

    /**
     * Purchases made while paid, held by the account as the Play Store holds them.
     */
    private static final List<Purchase> sPurchases = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Set<String> mPurchaseTokens = new HashSet<>();
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener)
    {
        mReady = true;
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection()
    {
        mReady = false;
    }

    public boolean isReady()
    {
        return mReady;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Every product asked for is listed; a subscription comes with one offer.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> productDetailsList = new ArrayList<>();

        for (QueryProductDetailsParams.Product product : params.mProductList)
            productDetailsList.add(new ProductDetails(product.mProductId, product.mProductType));

        mHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), productDetailsList));
    }

    /**
     * Unpaid, the flow reports a purchase cancelled by the user; paid (tests only), it reports a
     * purchased, not yet acknowledged purchase of the products.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        mHandler.post(() -> {
            if (mPurchasesUpdatedListener == null)
                return;

            if (sPaid)
            {
                List<String> products = new ArrayList<>();

                for (BillingFlowParams.ProductDetailsParams productDetailsParams : params.mProductDetailsParamsList)
                    products.add(productDetailsParams.mProductDetails.getProductId());

                Purchase purchase = new Purchase(Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString(), products);
                mPurchaseTokens.add(purchase.getPurchaseToken());
                sPurchases.add(purchase);
                mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
            else
                mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        });

        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Unpaid, the account holds nothing; paid (tests only), it holds the purchases made while paid.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> purchases = sPaid ? new ArrayList<>(sPurchases) : new ArrayList<>();

        mHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /**
     * Only a purchase this client made can be acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        int responseCode = mPurchaseTokens.contains(params.mPurchaseToken) ?
                BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;

        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode)));
    }
}
