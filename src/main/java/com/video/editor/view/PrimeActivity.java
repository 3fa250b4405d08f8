/*
 * Shows a full-screen purchase screen for a one-time in-app product. The header image is chosen
 * and sized from the screen's height-to-width ratio. The pay button starts the purchase flow
 * through BillingManager, and onPurchasesUpdated stores a preference flag once that product
 * appears among the purchases. Analytics events are logged when the screen opens and when pay is
 * pressed.
 */
package com.video.editor.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.blankj.utilcode.util.ScreenUtils;
import com.camera.function.main.util.MobClickUtil;
import com.camera.s9.camera.R;
import com.video.editor.prime.BillingManager;

import java.util.List;

public class PrimeActivity
        extends Activity implements BillingManager.BillingUpdatesListener {

    private int   screenWidth;
    private int   screenHeight;
    /**
     * Integer quotient of height by width, so a 1920x1080 screen gives 1 and a 2340x1080 screen
     * gives 2.
     */
    private int   screenRatio;
    ImageView cancelButton;
    TextView titleView;
    TextView detailView;
    TextView payButton;
    ImageView titleImage;

    private String logTag = this.getClass().getName();

    /**
     * A reference to BillingManager, used to start the purchase flow.
     */
    BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // 去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);      // 去掉信息栏
        setContentView(R.layout.activity_prime);

        // This activity acts as both the context and the listener that receives purchase updates.
        billingManager = new BillingManager(this, this);

        initViews();
        setupListeners();
        MobClickUtil.onEvent(this,"iab_p","popup");
    }

    private void initViews() {
        cancelButton = findViewById(com.video.editor.R.id.cancel_iv);
        titleView = findViewById(com.video.editor.R.id.detail_title);
        detailView = findViewById(com.video.editor.R.id.detail_text);
        payButton = findViewById(com.video.editor.R.id.go_pay);
        titleImage = findViewById(com.video.editor.R.id.title_iv);

        // If a font asset cannot be loaded, the exception is swallowed, and the views from that
        // point on keep their default typeface.
        try {
            titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));
            detailView.setTypeface(Typeface.createFromAsset(getAssets(), "google_font/Roboto-Regular.ttf"));
            payButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));
        }catch (Exception e)
        {

        }
        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getScreenHeight();
        screenRatio = screenHeight / screenWidth;
        Log.d(logTag, "initView: screenHeight = " + screenHeight);
        Log.d(logTag, "initView: screenWidth = " + screenWidth);

        // A ratio of 1 takes the wide image at width x 0.7, e.g. 1080 wide gives 756 tall; a ratio
        // of 2 or more takes the tall image as a square.
        if (screenRatio <= 1.9) {

            titleImage.setImageResource(com.video.editor.coom.R.drawable.prime_bg_min);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleImage.getLayoutParams();
            layoutParams.width = ScreenUtils.getScreenWidth();
            layoutParams.height = (int)(layoutParams.width * 0.7);
            titleImage.setLayoutParams(layoutParams);
        } else {
            Log.d(logTag, "initView: 123");
            titleImage.setImageResource(com.video.editor.coom.R.drawable.prime_bg_max);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleImage.getLayoutParams();
            layoutParams.width = ScreenUtils.getScreenWidth();
            layoutParams.height = layoutParams.width;
            titleImage.setLayoutParams(layoutParams);
        }

    }

    private void setupListeners()
    {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobClickUtil.onEvent(PrimeActivity.this,"iab_p","click_buy");
                // Starts the purchase of the one-time product id as an in-app item; the outcome
                // arrives later in onPurchasesUpdated.
                if (billingManager != null) {
                    billingManager.initiatePurchaseFlow("cool_video_editor_one_time_pay",
                            "inapp");
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    public void onBillingInitialized()
    {

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {

        // A null list is ignored; the flag is only ever written as true here and is never cleared.
        if (purchases != null) {

            for (int pi = 0; pi < purchases.size(); pi++) {
                // only the one-time-pay SKU sets the flag
                boolean hasOnetimePurchase = TextUtils.equals(purchases.get(pi).getSku(), "cool_video_editor_one_time_pay");


                if (hasOnetimePurchase) {
                    Log.d(logTag, "onPurchasesUpdated 2 ");

                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_one_time_pay", true).apply();
                }
            }
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                break;
            // Returns false for back without calling super, so the default back handling in
            // Activity.onKeyDown is skipped; the cancel button's finish() closes the screen.
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
