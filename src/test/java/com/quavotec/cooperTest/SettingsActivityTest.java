/*
 * Drives SettingsActivity through its lifecycle: profile fields, gender, weight system and three
 * on-off switches are stored and shown again, empty or unparsable fields leave the saved profile
 * alone, the privacy policy button leads to its page in WebViewActivity, removing ads ends at the
 * billing setup error with nothing bought, and a premium user's sign-in and sign-out buttons swap.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTest.widgets.WidgetOnOff;
import com.quavotec.cooperTestLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Scanner;

public class SettingsActivityTest extends AppTestCase {

    @Test
    public void profileAndPreferencesAreStoredAndShownAgain() {
        // The controller is kept so the test can take the activity through pause, stop and destroy
        // itself.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edit_name)).setText(" Bob ");
        ((EditText) activity.findViewById(R.id.edit_age)).setText("25");
        ((RadioGroup) activity.findViewById(R.id.radio_group_gender)).check(R.id.radio_button_male);
        ((RadioGroup) activity.findViewById(R.id.radio_group_weight_system)).check(R.id.radio_button_imperial);
        // One click on each switch from its starting state; the checks below expect all three off.
        for (int id : new int[]{R.id.widget_on_off_sound, R.id.widget_on_off_save, R.id.widget_on_off_sleep}) {
            activity.findViewById(id).performClick();
        }
        // Running to destroy makes sure the activity's save has happened, whichever of these steps
        // does it.
        controller.pause().stop().destroy();

        Settings settings = settings();
        // The name is stored trimmed, " Bob " becoming "Bob", and the age text is parsed to 25.
        assertEquals("Bob", settings.getProfileName());
        assertEquals(25, settings.getProfileAge());
        assertEquals(CooperTestFactory.Gender.MALE.id, settings.getProfileGender());
        assertEquals(Settings.WeightSystem.IMPERIAL, settings.getWeightSystem());
        // One assertion covers all three switches: any still on fails it.
        assertFalse(settings.isSound() || settings.isSave() || settings.isSleepDisabled());

        // A second activity reads the stored values back into the same views.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.edit_name)).getText().toString());
        assertEquals("25", ((TextView) activity.findViewById(R.id.edit_age)).getText().toString());
        assertEquals(R.id.radio_button_male, ((RadioGroup) activity.findViewById(R.id.radio_group_gender)).getCheckedRadioButtonId());
        assertEquals(R.id.radio_button_imperial, ((RadioGroup) activity.findViewById(R.id.radio_group_weight_system)).getCheckedRadioButtonId());
        assertFalse(((WidgetOnOff) activity.findViewById(R.id.widget_on_off_sound)).isChecked());
        assertFalse(((WidgetOnOff) activity.findViewById(R.id.widget_on_off_save)).isChecked());
        assertFalse(((WidgetOnOff) activity.findViewById(R.id.widget_on_off_sleep)).isChecked());
    }

    @Test
    public void unparsableOrEmptyFieldsKeepTheSavedProfile() {
        // Stored straight into Settings before the screen opens; these are the values that must
        // survive.
        setProfile("Ann", 40, CooperTestFactory.Gender.FEMALE);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.edit_name)).setText("");
        ((EditText) controller.get().findViewById(R.id.edit_age)).setText("forty");
        // Only a pause here: the empty name and the non-numeric age leave both stored values as
        // they were.
        controller.pause();

        assertEquals("Ann", settings().getProfileName());
        assertEquals(40, settings().getProfileAge());
    }

    @Test
    public void privacyPolicyOpensItsPage() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_privacy_policy).performClick();
        // The intent the button started builds the next activity, as the platform would.
        Intent intent = shadowOf(activity).getNextStartedActivity();

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // WebViewActivity makes its WebView the content view, so it is the only child of
        // android.R.id.content.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_res/raw/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one token.
        String html = new Scanner(page.getResources().openRawResource(R.raw.privacy_policy)).useDelimiter("\\A").next();
        assertTrue(html.contains("Privacy policy"));
    }

    @Test
    public void removeAdsStaysUnpaid() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_remove_ads).performClick();
        // Remove-ads starts its screen for a result.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Building from that intent reaches the same billing setup error as the premium purchase.
        ActivityNoAdsPurchasing purchasing = Robolectric.buildActivity(ActivityNoAdsPurchasing.class, intent).setup().get();
        assertEquals(View.VISIBLE, purchasing.findViewById(R.id.messages).getVisibility());
        assertEquals(purchasing.getString(R.string.msg_error_setting_up_inappbilling),
                ((TextView) purchasing.findViewById(R.id.text_message)).getText().toString());
        // The no-ad flag stays off and the remove-ads button stays visible.
        assertFalse(settings().isNoAdVersion());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void premiumUserSignsInAndOut() {
        // Sign-in is checked for a premium user.
        settings().setPremium(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View signIn = activity.findViewById(R.id.button_sign_in_to_game_services);
        View signOut = activity.findViewById(R.id.button_sign_out_of_game_services);

        // Signing in hides sign-in and shows an enabled sign-out.
        signIn.performClick();
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());
        assertTrue(signOut.isEnabled());

        // Signing out swaps them back, with sign-in enabled.
        signOut.performClick();
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, signOut.getVisibility());
        assertTrue(signIn.isEnabled());
    }
}
