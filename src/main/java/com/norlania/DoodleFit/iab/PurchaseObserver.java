/*
 * Base class for billing listeners. ResponseHandler calls the package-private post methods from
 * whatever thread is handling the store's answer. Each post method captures its arguments in a
 * Runnable and posts it to the Handler given at construction, and the matching abstract callback
 * runs there. Because Handler.post keeps posting order, callbacks arrive in the order
 * ResponseHandler forwarded them.
 */
package com.norlania.DoodleFit.iab;

import android.app.Activity;
import android.os.Handler;

import com.norlania.DoodleFit.iab.BillingService.RequestPurchase;
import com.norlania.DoodleFit.iab.BillingService.RestoreTransactions;
import com.norlania.DoodleFit.iab.Consts.PurchaseState;
import com.norlania.DoodleFit.iab.Consts.ResponseCode;

/**
 * Receives the store's answers from ResponseHandler; each callback runs on the handler's thread.
 */
public abstract class PurchaseObserver
{
    /**
     * The Looper this Handler was built on decides which thread runs every callback.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler)
    {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    /**
     * quantity and purchaseTime come from BillingService: 1 for each item id, and the answer's
     * PURCHASE_TIME.
     */
    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    /**
     * Receives the same RequestPurchase object that was sent, so its mProductId and
     * mDeveloperPayload say which purchase finished.
     */
    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    /**
     * The parameters are final so the anonymous Runnable can capture them; the values are fixed
     * when the post is made, not when it runs.
     */
    void postBillingSupported(final boolean supported)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final RestoreTransactions request, final ResponseCode responseCode)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
