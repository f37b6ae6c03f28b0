/*
 * Runs the in-app purchase of a premium account and tells the caller whether it ended verified.
 * The static starters first show a confirmation dialog and open this activity only when OK is
 * pressed, with or without a request code. In the activity, initIab builds the IabHelper and
 * starts setup. A successful setup queries the one premium SKU; an owned, verified purchase sets
 * the premium flag and finishes with RESULT_OK, and otherwise the purchase flow is launched. The
 * purchase reply comes through onActivityResult to onIabPurchaseFinished. A purchase counts only
 * if its developer payload decrypts to the package name.
 */
package com.quavotec.cooperTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavotec.cooperTest.fragments.DialogSimpleMessage;
import com.quavotec.cooperTest.util.GooglePlayStore;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTest.util.SimpleWeakEncryption;
import com.quavotec.cooperTest.util.google_play_billing.IabHelper;
import com.quavotec.cooperTest.util.google_play_billing.IabResult;
import com.quavotec.cooperTest.util.google_play_billing.Inventory;
import com.quavotec.cooperTest.util.google_play_billing.Purchase;
import com.quavotec.cooperTestLite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for the setup, inventory and purchase callbacks of IabHelper.
 */
public class ActivityPremiumPurchasing extends FragmentActivity implements
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {

    private final boolean mDebug = false;
    /**
     * The only SKU this activity queries, buys and accepts in purchase results.
     */
    private final String ID_PURCHASE_PREMIUM = "premium";
    private static final int REQ_PURCHASE_FLOW = 100;

    private View mViewLoading;
    private View mViewMessages;
    private TextView mTextMessage;
    private Button mBtnOk;

    private IabHelper mIabHelper;
    private Settings mSettings;

    /**
     * Default OK-button action; the consume button restores it after being pressed.
     */
    private final View.OnClickListener mBtnOkOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    // this method can be used without using "startActivityForResult"
    public static void startPurchasingPremiumAccount(final Context context, final FragmentManager fm) {
        // Passing -1 makes the requestCode >= 0 test fail, so the activity opens with plain
        // startActivity and no result is returned.
        startPurchasingPremiumAccount(context, fm, -1);
    }

    /**
     * 
     * @param context
     * @param fm
     * @param requestCode
     *            If context is Activity, and request code is set, it
     *            automatically will startActivityForResult.
     */
    public static void startPurchasingPremiumAccount(final Context context, final FragmentManager fm, final int requestCode) {
        // Only the dialog is shown here; the activity starts when OK is pressed, and the cancel
        // button adds no action of its own.
        DialogSimpleMessage.newInstance()
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.text_purchase_premium)
                .setMessage(R.string.msg_purchasing_premium_account_to_enable_multiple_runners)
                .setTitleButtonCancel(android.R.string.cancel)
                .setTitleButtonOk(R.string.text_purchase_premium)
                .setButtonOkOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityPremiumPurchasing.class);
                        // Both conditions are needed: an Activity context with code 5 calls
                        // startActivityForResult(intent, 5), while a non-Activity context or code
                        // -1 calls startActivity.
                        if ((context instanceof Activity) && requestCode >= 0) {
                            ((Activity) context).startActivityForResult(intent, requestCode);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                })
                .show(fm);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_purchasing);
        mSettings = Settings.getInstance(this);
        mViewLoading = findViewById(R.id.loading);
        mViewMessages = findViewById(R.id.messages);
        mTextMessage = (TextView) findViewById(R.id.text_message);
        mBtnOk = (Button) findViewById(R.id.button_ok);
        mBtnOk.setOnClickListener(mBtnOkOnClickListener);
        initIab();
        // Default result; only a verified premium purchase replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first so the purchase reply reaches onIabPurchaseFinished;
        // this is false when the helper is null or does not claim the request.
        boolean hadled = mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data);
        if (!hadled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
            // The callbacks test for this null, so replies that arrive after destroy are ignored.
            mIabHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            List<String> skuList = new ArrayList<String>();
            skuList.add(ID_PURCHASE_PREMIUM);
            // Asks only about the premium SKU; the reply arrives in onQueryInventoryFinished.
            mIabHelper.queryInventoryAsync(true, skuList, this);
        } else {
            showError(R.string.msg_error_setting_up_inappbilling);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // Drops an inventory reply that arrives after onDestroy.
        if (mIabHelper == null) {
            return;
        }

        if (result.isFailure()) {
            showError(R.string.msg_error_querying_inventory);
        } else {
            boolean isPurchasedPremium = false;
            Purchase purchasePremium = inventory.getPurchase(ID_PURCHASE_PREMIUM);
            if (purchasePremium != null) {
                // An owned purchase with a payload that fails to verify is treated as not bought,
                // and the purchase flow starts again.
                isPurchasedPremium = verifyDeveloperPayload(purchasePremium);
            }

            // Writes false as well, so an earlier premium flag is cleared when no verified
            // purchase exists.
            mSettings.setPremium(isPurchasedPremium);
            if (isPurchasedPremium) {
                setResult(RESULT_OK);
                finish();
            } else {
                char[] secret = SimpleWeakEncryption.Base36.toBase36(Settings.getSignature(this)).toCharArray();
                // The payload is the package name encrypted with a key taken from the base-36 form
                // of Settings.getSignature; verifyDeveloperPayload undoes the same steps.
                String payload = SimpleWeakEncryption.encrypt(secret, null, getPackageName());
                mIabHelper.launchPurchaseFlow(this, ID_PURCHASE_PREMIUM, REQ_PURCHASE_FLOW, this, payload);
            }
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (mIabHelper == null) {
            return;
        }

        // Checked in order: failure, then payload, then SKU; a verified purchase of another SKU
        // matches no branch.
        if (result.isFailure()) {
            showError(R.string.msg_error_purchasing_premium_account);
        } else if (!verifyDeveloperPayload(purchase)) {
            showError(R.string.msg_error_verifying_purchasing_premium_account);
        } else if (ID_PURCHASE_PREMIUM.equals(purchase.getSku())) {
            mSettings.setPremium(true);
            // The thank-you message stays on screen, and the OK button finishes with this result.
            setResult(RESULT_OK);
            showInfo(R.string.msg_thank_you_for_purchasing_premium_account);
        }
    }

    private void initIab() {
        String publicKey;
        try {
            publicKey = GooglePlayStore.getPublicLicenseKey(this);
        } catch (Throwable th) {
            showError(R.string.msg_error_setting_up_inappbilling);
            return;
        }
        mIabHelper = new IabHelper(this, publicKey);
        mIabHelper.enableDebugLogging(mDebug);

        // Setup replies through onIabSetupFinished, which starts the inventory query.
        mIabHelper.startSetup(this);
    }

    private void showInfo(int resId) {
        showInfo(getString(resId));
    }

    private void showInfo(String msg) {
        mViewLoading.setVisibility(View.GONE);
        mTextMessage.setText(msg);
        // The only difference from showError is this info icon in place of the alert icon.
        mTextMessage.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_info, 0, 0, 0);
        mViewMessages.setVisibility(View.VISIBLE);
    }

    private void showError(int resId) {
        showError(getString(resId));
    }

    private void showError(String msg) {
        mViewLoading.setVisibility(View.GONE);
        mTextMessage.setText(msg);
        mTextMessage.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_alert, 0, 0, 0);
        mViewMessages.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the spinner again while an async consume runs.
     */
    private void showLoadingView() {
        mViewMessages.setVisibility(View.GONE);
        mViewLoading.setVisibility(View.VISIBLE);
    }

    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        boolean result = false;
        // A null or empty payload fails verification without decrypting.
        if (TextUtils.isEmpty(payload) == false) {
            char[] secret = SimpleWeakEncryption.Base36.toBase36(Settings.getSignature(this)).toCharArray();
            // Passes only when the decrypted payload equals getPackageName() exactly; any other
            // text, including a failed decrypt, gives false.
            result = getPackageName().equals(SimpleWeakEncryption.decrypt(secret, null, payload));
        }
        return result;
    }

    /**
     * Relabels the OK button so it consumes the given purchase; its click restores the finishing
     * listener first, so later presses only close the screen.
     */
    private void showOptionToConsumePurchase(final Purchase purchase) {
        mBtnOk.setText("Consume purchase");
        showInfo("You already purchased Premium item. Now the app is in debug mode, and you can consume this item.");
        mBtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoadingView();
                mBtnOk.setText(android.R.string.ok);
                mBtnOk.setOnClickListener(mBtnOkOnClickListener);
                mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            // Once the item is consumed it is no longer owned, so the premium flag
                            // is cleared.
                            mSettings.setPremium(false);
                            showInfo("You have successfully consumed your previous purchase.");
                        } else {
                            showError("Error while consuming your previous purchase, please try again.");
                        }
                    }
                });
            }
        });
    }

}
