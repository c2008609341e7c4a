/*
 * Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing).
 */
package com.android.billingclient.api;

/**
 * Holds only a response code, with no debug message as Play Billing's result has.
 */
public final class BillingResult
{
    private final int mResponseCode;

    BillingResult(int responseCode)
    {
        mResponseCode = responseCode;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }
}
