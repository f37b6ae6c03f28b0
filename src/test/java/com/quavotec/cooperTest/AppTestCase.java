package com.quavotec.cooperTest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quavotec.cooperTest.fragments.DialogSimpleMessage;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTestLite.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs each test in Robolectric with the app's own Application, and drops the Settings singleton
 * afterwards, since the next test gets a new Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void dropSettings() throws Exception {
        Field instance = Settings.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Settings settings() {
        return Settings.getInstance(app());
    }

    protected static void setProfile(String name, int age, CooperTestFactory.Gender gender) {
        settings().setProfileName(name);
        settings().setProfileAge(age);
        settings().setProfileGender(gender.id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks (loaders, the app's
     * AsyncTasks) finish on their own threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * The newest DialogSimpleMessage shown on the activity, or null.
     */
    protected static DialogSimpleMessage shownDialog(FragmentActivity activity) {
        idle();
        DialogSimpleMessage found = null;
        if (activity.getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogSimpleMessage && f.isAdded()) found = (DialogSimpleMessage) f;
            }
        }
        return found;
    }

    protected static String dialogMessage(DialogSimpleMessage dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.text_message)).getText().toString();
    }

    protected static void clickDialog(DialogSimpleMessage dialog, int buttonId) {
        View button = dialog.getDialog().findViewById(buttonId);
        button.performClick();
        idle();
    }
}
