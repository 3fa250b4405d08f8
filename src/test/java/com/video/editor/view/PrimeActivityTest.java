/*
 * Checks the purchase screen against the billing client's test hook. A pay tap with nothing queued
 * leaves the one-time-pay preference false and the screen open. Only a queued purchase of the
 * one-time SKU sets that preference, read from the default shared preferences under
 * "is_one_time_pay". The last two tests set the screen size per test to choose which title
 * background and height the activity gives.
 */
package com.video.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.blankj.utilcode.util.Utils;
import com.video.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PrimeActivityTest {

    @Before
    public void screenUtilsUseThisTestsApp() {
        // Runs before each activity is set up, so the utility library's screen helpers have an
        // application to read sizes from.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    private static boolean paid(PrimeActivity activity) {
        // Gives false when the key was never written, so an unpaid run and a never-paid run look
        // the same.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_one_time_pay", false);
    }

    @Test
    public void payEndsUnpaidAndKeepsTheScreenOpen() {
        PrimeActivity activity = Robolectric.setupActivity(PrimeActivity.class);
        activity.findViewById(R.id.go_pay).performClick();
        assertFalse(paid(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payWithTheOneTimePurchaseSetsTheFlag() {
        PrimeActivity activity = Robolectric.setupActivity(PrimeActivity.class);
        // Queued before the click. The next purchase flow answers with a purchase of this SKU and
        // then clears it, so every other test starts with nothing queued.
        BillingClient.answerNextPurchaseFlowForTest("cool_video_editor_one_time_pay");
        activity.findViewById(R.id.go_pay).performClick();
        assertTrue(paid(activity));
    }

    @Test
    public void purchaseOfAnotherSkuLeavesTheFlagUnset() {
        PrimeActivity activity = Robolectric.setupActivity(PrimeActivity.class);
        // A successful purchase of another SKU must not count as the one-time pay.
        BillingClient.answerNextPurchaseFlowForTest("some_other_sku");
        activity.findViewById(R.id.go_pay).performClick();
        assertFalse(paid(activity));
    }

    @Test
    public void cancelFinishes() {
        PrimeActivity activity = Robolectric.setupActivity(PrimeActivity.class);
        activity.findViewById(R.id.cancel_iv).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aScreenUpToTwiceAsTallAsWideGetsTheShortBackground() {
        ImageView title = Robolectric.setupActivity(PrimeActivity.class).findViewById(R.id.title_iv);
        assertEquals(R.drawable.prime_bg_min, shadowOf(title.getDrawable()).getCreatedFromResId());
        assertEquals((int) (title.getLayoutParams().width * 0.7), title.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void aTallerScreenGetsTheSquareBackground() {
        ImageView title = Robolectric.setupActivity(PrimeActivity.class).findViewById(R.id.title_iv);
        assertEquals(R.drawable.prime_bg_max, shadowOf(title.getDrawable()).getCreatedFromResId());
        assertEquals(title.getLayoutParams().width, title.getLayoutParams().height);
    }
}
