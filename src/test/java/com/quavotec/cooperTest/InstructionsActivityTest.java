/*
 * Checks InstructionsActivity's WebView: it loads the instructions page from raw resources, shows
 * itself and hides the loading view once the page finishes, hands mailto links with an address to
 * a send intent and http, https, ftp and smb links with a host to a view intent, and keeps every
 * other URL inside the WebView.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavotec.cooperTestLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InstructionsActivityTest extends AppTestCase {

    @Test
    public void loadsInstructionsAndHandsLinksToOtherApps() {
        InstructionsActivity activity = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web);
        assertEquals("file:///android_res/raw/instructions.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow only records the URL, so the test calls the page-finished callback itself.
        client.onPageFinished(web, "file:///android_res/raw/instructions.html");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        // Returning true keeps the WebView from loading the link; the address becomes the first
        // EXTRA_EMAIL entry.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:coach@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("coach@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The scheme matches regardless of case, and the view intent keeps the URL exactly as
        // given.
        for (String url : new String[]{"http://example.com/a", "HTTPS://example.com", "ftp://host/f", "smb://host/share"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void otherLinksStayInThePage() {
        InstructionsActivity activity = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A scheme with nothing after it, the local page and the empty string are all left to the
        // WebView.
        for (String url : new String[]{"mailto:", "http://", "file:///android_res/raw/instructions.html", ""}) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
