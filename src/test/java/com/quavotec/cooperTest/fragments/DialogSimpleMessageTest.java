/*
 * Checks how DialogSimpleMessage lays out its buttons and runs their listeners. show hosts each
 * dialog on a freshly set-up MainActivity, records each click as "ok" or "cancel" in mClicks, and
 * returns the fragment the helpers find on that activity. Each case then reads views from the
 * fragment's Dialog and clicks through clickDialog.
 */
package com.quavotec.cooperTest.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavotec.cooperTest.AppTestCase;
import com.quavotec.cooperTest.MainActivity;
import com.quavotec.cooperTestLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class DialogSimpleMessageTest extends AppTestCase {
    /**
     * JUnit creates a new instance for each case, so the list starts empty and "[ok]" means
     * exactly one OK click.
     */
    private final List<String> mClicks = new ArrayList<String>();

    private DialogSimpleMessage show(DialogSimpleMessage dialog) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog.setButtonOkOnClickListener(v -> mClicks.add("ok"))
                .setButtonCancelOnClickListener(v -> mClicks.add("cancel"))
                .show(activity.getSupportFragmentManager());
        return shownDialog(activity);
    }

    @Test
    public void withoutCancelTitleOnlyOkShows() {
        DialogSimpleMessage dialog = show(DialogSimpleMessage.newInstance().setMessage(R.string.msg_gps_is_ready));
        View cancel = dialog.getDialog().findViewById(R.id.button_cancel);
        TextView ok = (TextView) dialog.getDialog().findViewById(R.id.button_ok);
        LinearLayout.LayoutParams okParams = (LinearLayout.LayoutParams) ok.getLayoutParams();

        // With no cancel title, the cancel button is gone. OK takes a fixed minimum width with
        // zero weight instead of stretching, and the footer wraps it.
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(0, okParams.weight, 0);
        assertEquals(app().getResources().getDimensionPixelSize(R.dimen.single_button_min_width), okParams.width);
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, dialog.getDialog().findViewById(R.id.footer).getLayoutParams().width);
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.edit).getVisibility());
        assertEquals(app().getString(R.string.msg_gps_is_ready), dialogMessage(dialog));
        // No title was set, so the dialog has none.
        assertNull(Shadows.shadowOf(dialog.getDialog()).getTitle());

        // The click runs only the OK listener and dismisses the fragment.
        clickDialog(dialog, R.id.button_ok);
        assertEquals("[ok]", mClicks.toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelTitleShowsBothButtonsAndCancelRunsItsListener() {
        DialogSimpleMessage dialog = show(DialogSimpleMessage.newInstance()
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_stopping_test)
                .setTitleButtonCancel(R.string.no)
                .setTitleButtonOk(R.string.yes));
        TextView cancel = (TextView) dialog.getDialog().findViewById(R.id.button_cancel);
        TextView ok = (TextView) dialog.getDialog().findViewById(R.id.button_ok);

        // Setting a cancel title shows that button, and OK's weight of 1 lets the two share the
        // footer width.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(app().getString(R.string.no), cancel.getText().toString());
        assertEquals(app().getString(R.string.yes), ok.getText().toString());
        assertEquals(1, ((LinearLayout.LayoutParams) ok.getLayoutParams()).weight, 0);
        assertEquals(app().getString(R.string.confirm), Shadows.shadowOf(dialog.getDialog()).getTitle().toString());

        // Cancel runs only its own listener and also dismisses the dialog.
        clickDialog(dialog, R.id.button_cancel);
        assertEquals("[cancel]", mClicks.toString());
        assertFalse(dialog.isAdded());
    }
}
