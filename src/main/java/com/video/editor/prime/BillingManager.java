/*
 * Starts connecting the billing client as soon as it is built, and calls onBillingInitialized only
 * when setup answers OK, so purchases belong after that callback. The client reports finished
 * purchases back to this object. It forwards them to the listener on OK and only logs any other
 * response code. Purchase screens open over the activity it was created with.
 */
package com.video.editor.prime;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Wraps the billing client: connects on creation, starts purchase flows and hands the purchases
 * they end with to the listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingInitialized();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private static final String TAG = "BillingManager";

    private final Activity activity;
    private final BillingUpdatesListener updatesListener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(TAG, "onBillingSetupFinished: " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    updatesListener.onBillingInitialized();
                }
            }
        });
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        // The sku and billing type go straight to the flow; its outcome arrives later through
        // onPurchasesUpdated, not as a return value.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // A cancelled or failed flow comes with another code and never reaches the listener.
            updatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.d(TAG, "onPurchasesUpdated: no purchase, response " + responseCode);
        }
    }
}
