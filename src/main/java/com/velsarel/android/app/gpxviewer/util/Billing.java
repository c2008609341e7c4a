/*
 * Wraps one Google Play BillingClient. init builds it with a purchase listener and starts the
 * connection, launchBillingFlow buys a single product, and deinit ends the connection. Each
 * completed purchase that is not yet acknowledged is acknowledged. After that succeeds, a purchase
 * that is not one of the two subscriptions updates the TMS and OpenWeatherMap provider items in
 * AppSettings, and the caller's callback runs. The client field is the shared state: it is null
 * before init and after deinit, and the listener, deinit and launchBillingFlow check it before
 * use.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Billing {

    /**
     * Null until init and again after deinit; the purchase listener and launchBillingFlow skip
     * their work while it is null.
     */
    private BillingClient mBillingClient = null;


    /**
     * Must run before launchBillingFlow. The given listener learns when the connection is set up
     * or lost. onPurchasesAcknowledgedCallback runs once per purchase acknowledged successfully,
     * so one update carrying two new purchases calls it twice.
     */
    public void init(Activity activity, BillingClientStateListener listener, SimpleCallback onPurchasesAcknowledgedCallback) {
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        // Any other response code, such as a cancelled purchase, or a null list is
                        // ignored; the client check covers an update arriving after deinit cleared
                        // the field.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && mBillingClient != null) {
                            for (final Purchase purchase : purchases) {
                                // Pending purchases and ones already acknowledged are skipped, so
                                // a purchase reported again is not acknowledged a second time.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                        !purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                // Either subscription product id takes this branch;
                                                // any other purchase passes all of its product ids
                                                // to both provider availability updates.
                                                if (purchase.getProducts().contains("sku_sub_online_services") ||
                                                        purchase.getProducts().contains("sku_sub_trackbook_unlimited")) {
                                                    // Subscriptions only make sure the app state exists
                                                    AppState.getInstance();
                                                } else {
                                                    List<String> purchasedSkus = purchase.getProducts();
                                                    AppSettings.getInstance().updateTMSProviderItemsAvailability(purchasedSkus);
                                                    AppSettings.getInstance().updateOpenWeatherMapProviderItemsAvailability(purchasedSkus);
                                                }

                                                // Runs only after an OK acknowledgement; a failed
                                                // acknowledgement calls nothing and leaves the
                                                // purchase unacknowledged.
                                                onPurchasesAcknowledgedCallback.call();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }).enablePendingPurchases().build();

        // The connection result arrives later through the caller's listener, not here.
        mBillingClient.startConnection(listener);
    }

    /**
     * Ends the connection and clears the field; a second call finds null and does nothing.
     */
    public void deinit() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Does nothing when the client is missing or not ready, or when a subscription is requested
     * but the client reports subscriptions unsupported; other product types skip that feature
     * check. The product details are queried asynchronously, and the purchase screen opens from
     * that callback.
     */
    public void launchBillingFlow(Activity activity, final String productType, final String product) {
        if (mBillingClient != null && mBillingClient.isReady() &&
                (!productType.equals(BillingClient.ProductType.SUBS) || (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).
                        getResponseCode() == BillingClient.BillingResponseCode.OK))) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(productType)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                            // A failed query returns silently: no purchase screen and no message.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                ProductDetails productDetails = null;
                                // productDetails stays non-null only if the loop breaks on a
                                // matching id. For example, with results A and B and product B, A
                                // is nulled, then B matches and breaks. A subscription match
                                // without any offer is nulled and the loop goes on, so the result
                                // ends null and no flow starts.
                                for (Iterator<ProductDetails> iterator = productDetailsList.iterator(); iterator.hasNext(); ) {
                                    productDetails = iterator.next();
                                    if (productDetails.getProductId().equals(product)) {
                                        if ((productType.equals(BillingClient.ProductType.SUBS) && (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().size() <= 0))) {
                                            productDetails = null;
                                            continue;
                                        }
                                        break;
                                    }
                                    productDetails = null;
                                }

                                if (productDetails != null) {
                                    ImmutableList productDetailsParamsList;

                                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
                                    if (productType.equals(BillingClient.ProductType.SUBS)) {
                                        // Takes the first offer; the loop above guarantees the
                                        // offer list is non-empty for subscriptions.
                                        builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                                    }
                                    productDetailsParamsList = ImmutableList.of(builder.build());

                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();
                                    // The outcome of the purchase arrives through the
                                    // PurchasesUpdatedListener set in init.
                                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Returns null before init and after deinit.
     */
    public BillingClient getBillingClient() {
        return mBillingClient;
    }
}
