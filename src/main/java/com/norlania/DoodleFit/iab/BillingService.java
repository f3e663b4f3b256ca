/*
 * Each public request method builds a BillingRequest subclass and calls runRequest. If no binder
 * is held yet, the request waits in mPendingRequests; only the request that finds the queue empty
 * calls bindService, and onServiceConnected sends the queue in order. send puts the request name
 * and any subclass keys into a Bundle, makes one two-way binder call, maps RESPONSE_CODE through
 * ResponseCode.valueOf and passes the result to the subclass's responseReceived. setContext must
 * be called before any request or unbind, because both go through mContext.
 */
package com.norlania.DoodleFit.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.norlania.DoodleFit.iab.Consts.PurchaseState;
import com.norlania.DoodleFit.iab.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Reaches the store's billing service through the binder that bindService hands back: each request
 * goes to the store as a Bundle in one transaction, and the store's answer goes on through
 * ResponseHandler. Requests made before the store is bound wait for it; when no store answers the
 * bind, billing is not supported.
 */
public class BillingService implements ServiceConnection
{
    private static final String TAG = "BillingService";
    /**
     * Paired with STORE_PACKAGE in the bind Intent, so the bind can only reach a service in that
     * package.
     */
    private static final String STORE_ACTION = "com.android.vending.billing.BIND";
    /**
     * Public so test setup can register a bind answer under the same package name.
     */
    public static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Null until setContext runs, and every bind and unbind goes through it.
     */
    private Context mContext;
    /**
     * Null before onServiceConnected and again after unbind or onServiceDisconnected; runRequest
     * and send both check it before any transaction.
     */
    private IBinder mService;
    /**
     * Holds requests made while mService is null, in the order they were made. A non-empty queue
     * means a bind is already under way, so later requests only join it.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /**
     * Holds the request name; subclasses add parameters through addParams and turn the answer into
     * callbacks in responseReceived.
     */
    abstract class BillingRequest
    {
        /**
         * Sent under the REQUEST key of every outgoing Bundle.
         */
        private final String mRequest;

        BillingRequest(String request)
        {
            mRequest = request;
        }

        /**
         * Sends the request now, or once the store is bound; false when the store cannot be bound.
         */
        boolean runRequest()
        {
            if (mService != null)
            {
                send();
                return true;
            }

            // Only the first waiting request binds. For example, three requests made before the
            // connection give one bindService call and three queued requests. If bindService
            // returns false, nothing is queued and the caller gets false.
            if (mPendingRequests.isEmpty() && !mContext.bindService(new Intent(STORE_ACTION).setPackage(STORE_PACKAGE), BillingService.this, Context.BIND_AUTO_CREATE))
                return false;

            mPendingRequests.add(this);
            return true;
        }

        void send()
        {
            // REQUEST is put first and addParams runs after it, so subclass keys are added to the
            // same Bundle.
            Bundle request = new Bundle();
            request.putString("REQUEST", mRequest);
            addParams(request);

            Bundle answer = null;
            // mService is null here when the bind answered with no binder; the request then still
            // gets a RESULT_ERROR callback instead of disappearing.
            if (mService != null)
            {
                // Both parcels come from the pool and go back in finally on every path, a
                // RemoteException included.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeBundle(request);
                    // Flags 0 make a two-way call that waits for the reply. A false return leaves
                    // answer null, which becomes RESULT_ERROR below.
                    if (mService.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0))
                        answer = reply.readBundle();
                }
                catch (RemoteException e)
                {
                    Log.w(TAG, "store unreachable", e);
                }
                finally
                {
                    data.recycle();
                    reply.recycle();
                }
            }

            // Without an answer from the store the request counts as failed.
            responseReceived(answer == null ? ResponseCode.RESULT_ERROR : ResponseCode.valueOf(answer.getInt("RESPONSE_CODE", -1)), answer);
        }

        /**
         * Default adds no keys, which is what CheckBillingSupported and RestoreTransactions rely
         * on.
         */
        void addParams(Bundle request)
        {
        }

        /**
         * Runs exactly once per send; answer is null when no reply Bundle came back.
         */
        abstract void responseReceived(ResponseCode responseCode, Bundle answer);

        /**
         * Each item id in the answer is a product that the store holds as bought.
         */
        void purchasesReceived(Bundle answer, String developerPayload)
        {
            // A null answer or a missing ITEM_IDS list gives no purchase callbacks at all.
            ArrayList<String> itemIds = answer == null ? null : answer.getStringArrayList("ITEM_IDS");
            if (itemIds == null)
                return;

            // Every id gets quantity 1 and the one PURCHASE_TIME at the answer's top level, which
            // Bundle.getLong reads as 0 when the key is absent.
            for (String itemId : itemIds)
                ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, itemId, 1, answer.getLong("PURCHASE_TIME"), developerPayload);
        }
    }

    /**
     * Reports supported only for RESULT_OK; any other code, including the RESULT_ERROR from a
     * missing binder, reports unsupported.
     */
    class CheckBillingSupported extends BillingRequest
    {
        CheckBillingSupported()
        {
            super("CHECK_BILLING_SUPPORTED");
        }

        @Override
        void responseReceived(ResponseCode responseCode, Bundle answer)
        {
            ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
        }
    }

    /**
     * Public, with public final fields, so an observer handed this object in
     * onRequestPurchaseResponse can tell which product and payload the answer is for.
     */
    public class RequestPurchase extends BillingRequest
    {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload)
        {
            super("REQUEST_PURCHASE");
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request)
        {
            request.putString("ITEM_ID", mProductId);
            request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
        }

        @Override
        void responseReceived(ResponseCode responseCode, Bundle answer)
        {
            // The purchase callbacks are posted before the response code, so the observer hears
            // that the item is bought before it hears that the request finished.
            purchasesReceived(answer, mDeveloperPayload);
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Same flow as a purchase, but with no extra keys and a null payload for each restored item.
     */
    public class RestoreTransactions extends BillingRequest
    {
        RestoreTransactions()
        {
            super("RESTORE_TRANSACTIONS");
        }

        @Override
        void responseReceived(ResponseCode responseCode, Bundle answer)
        {
            purchasesReceived(answer, null);
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    public void checkBillingSupported()
    {
        // When runRequest returns false no responseReceived will ever run for this request, so the
        // unsupported answer is sent here instead.
        if (!new CheckBillingSupported().runRequest())
            ResponseHandler.checkBillingSupportedResponse(false);
    }

    public void restoreTransactions()
    {
        // The runRequest result is ignored, so a failed bind gives no callback for a restore.
        new RestoreTransactions().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload)
    {
        // Returns false only when the request could neither be sent nor queued.
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public void unbind()
    {
        mContext.unbindService(this);
        // Once mService is cleared, the next request that finds the queue empty binds again.
        mService = null;
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Set before the queue is drained, so each queued send finds the binder.
        mService = service;

        // Without a binder every waiting request fails, so billing is not supported.
        while (!mPendingRequests.isEmpty())
            mPendingRequests.removeFirst().send();
    }

    public void onServiceDisconnected(ComponentName name)
    {
        // Later requests take the queue path in runRequest again.
        mService = null;
    }
}
