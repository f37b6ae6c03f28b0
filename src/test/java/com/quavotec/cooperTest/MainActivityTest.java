/*
 * Drives MainActivity, launched as a launcher starts it: its buttons open their screens,
 * leaderboards need premium and offer to buy it, starting a test needs a name, gender and age in
 * the profile, and a premium user signs in on the first leaderboards tap and gets the board on the
 * second.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavotec.cooperTest.fragments.DialogSimpleMessage;
import com.quavotec.cooperTestLite.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launcherShowsFiveButtonsThatOpenTheirScreens() throws Exception {
        MainActivity activity = (MainActivity) Start.launchMainActivity();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.button_results).performClick();
        // getNextStartedActivity takes the intent it returns, so each check sees only the activity
        // the preceding click started.
        assertEquals(TestResultActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_instructions).performClick();
        assertEquals(InstructionsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Leaderboards are premium: the purchase dialog leads to the purchasing screen.
        activity.findViewById(R.id.button_leaderboards).performClick();
        // shownDialog idles first, so the dialog's fragment transaction has run.
        DialogSimpleMessage dialog = shownDialog(activity);
        assertEquals(activity.getString(R.string.msg_purchasing_premium_account_to_enable_multiple_runners), dialogMessage(dialog));
        // OK in the purchase dialog is what starts ActivityPremiumPurchasing.
        clickDialog(dialog, R.id.button_ok);
        assertEquals(ActivityPremiumPurchasing.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startNeedsACompleteProfile() throws Exception {
        // Name and gender are set but no age.
        MainActivity activity = (MainActivity) Start.launchMainActivity();
        settings().setProfileName("Ann");
        settings().setProfileGender(CooperTestFactory.Gender.FEMALE.id);

        activity.findViewById(R.id.button_start).performClick();
        assertEquals(activity.getString(R.string.msg_complete_profile_to_take_test), dialogMessage(shownDialog(activity)));
        // The refused start leaves no started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        settings().setProfileAge(30);
        activity.findViewById(R.id.button_start).performClick();
        // With the age added, the same button opens TestActivity.
        assertEquals(TestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leaderboardsOpenForASignedInPremiumUser() throws Exception {
        // Premium is stored before the activity is launched.
        settings().setPremium(true);
        MainActivity activity = (MainActivity) Start.launchMainActivity();

        // The first tap signs in; the second opens the board.
        activity.findViewById(R.id.button_leaderboards).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.button_leaderboards).performClick();
        // The board comes through startActivityForResult, and its id extra must equal the app's
        // leaderboard string resource.
        Intent board = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getString(R.string.google_play_game_services_leaderboard_cooper_test), board.getStringExtra("leaderboard_id"));
    }
}
