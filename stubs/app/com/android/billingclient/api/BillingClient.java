package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Collections;

/**
 * Stand-in for Google Play Billing's client, which is not served. It connects at once and answers
 * unpaid: every purchase flow ends with no purchase (USER_CANCELED), unless a test has called
 * {@link #answerNextPurchaseFlowForTest(String)}. Nothing in the app calls that method.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";
    private static String nextPurchaseSkuForTest;

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next purchase flow ends with a purchase of this SKU. */
    public static void answerNextPurchaseFlowForTest(String sku) {
        nextPurchaseSkuForTest = sku;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    /**
     * The listener runs before this returns, on the caller's thread, whereas Play Billing shows
     * its purchase screen and reports later. A queued SKU is consumed here, so it answers one flow
     * only.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow " + params.sku + " (" + params.type + ")");
        String sku = nextPurchaseSkuForTest;
        nextPurchaseSkuForTest = null;
        if (sku == null) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        } else {
            listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(sku)));
        }
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
