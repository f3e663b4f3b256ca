package com.android.vending;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the app store's billing service, which is not rebuilt: the binder that bindService
 * hands back to BillingService (the host hands it in under Robolectric). Each transaction carries
 * one request Bundle and answers one Bundle with a RESPONSE_CODE (0 OK, 1 the buyer cancelled)
 * and the ITEM_IDS that the store holds as bought. Billing is supported; nothing is paid unless a
 * test's own call marks it paid, so a purchase answers unpaid.
 */
public class StoreBillingBinder extends Binder {
    private final ArrayList<String> paid = new ArrayList<String>();

    public void markPaid(String productId) {
        paid.add(productId);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION)
            return super.onTransact(code, data, reply, flags);

        Bundle request = data.readBundle();
        String kind = request.getString("REQUEST");
        ArrayList<String> itemIds = new ArrayList<String>();
        int responseCode = 0;

        if ("RESTORE_TRANSACTIONS".equals(kind)) {
            itemIds.addAll(paid);
        } else if ("REQUEST_PURCHASE".equals(kind)) {
            String itemId = request.getString("ITEM_ID");
            if (paid.contains(itemId))
                itemIds.add(itemId);
            else
                responseCode = 1;
        }

        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        answer.putStringArrayList("ITEM_IDS", itemIds);
        // Unlike a real purchase record, PURCHASE_TIME here is the time of the answer, not of any
        // payment.
        answer.putLong("PURCHASE_TIME", System.currentTimeMillis());
        reply.writeBundle(answer);
        return true;
    }
}
