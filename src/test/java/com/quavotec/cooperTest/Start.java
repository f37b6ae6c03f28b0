/*
 * launchMainActivity is the launch path MainActivityTest reuses; the launch test calls it, prints
 * the activity's title, then the text of each button in its view tree.
 */
package com.quavotec.cooperTest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: resolves the manifest's launcher activity as a launcher does, starts
 * it with the app's own Application, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Activity activity = launchMainActivity();
        System.out.println(activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    static Activity launchMainActivity() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity; an app with no launcher activity makes get(0) throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        // Loads the class by the manifest's name; asSubclass throws if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The explicit component keeps the MAIN/LAUNCHER intent as the one the activity receives.
        return Robolectric.buildActivity(launcher, intent.setClassName(info.activityInfo.packageName, info.activityInfo.name))
                .setup().get();
    }

    /**
     * Depth-first walk in child order; a Button prints in brackets, other leaf views print
     * nothing.
     */
    private static void print(View view) {
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
