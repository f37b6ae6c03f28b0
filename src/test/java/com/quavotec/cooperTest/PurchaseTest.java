/*
 * Opens ActivityPremiumPurchasing where in-app billing cannot be set up: the loading view hides,
 * the setup error shows, the result is cancelled, premium stays off, and OK finishes the activity.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quavotec.cooperTestLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class PurchaseTest extends AppTestCase {

    @Test
    public void premiumPurchaseReportsTheBillingErrorAndStaysOff() {
        ActivityPremiumPurchasing activity = Robolectric.buildActivity(ActivityPremiumPurchasing.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messages).getVisibility());
        assertEquals(activity.getString(R.string.msg_error_setting_up_inappbilling),
                ((TextView) activity.findViewById(R.id.text_message)).getText().toString());
        // A cancelled result, matching premium staying off below.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
        assertFalse(settings().isPremium());

        activity.findViewById(R.id.button_ok).performClick();
        // OK only finishes; nothing is bought.
        assertEquals(true, activity.isFinishing());
    }
}
