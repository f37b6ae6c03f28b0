/*
 * Shows the instructions page from a raw HTML resource in a WebView and routes links out of it.
 * Mailto links become a send-email intent, and http, https, ftp or smb links open in another app
 * through an ACTION_VIEW intent. Any other URL is left for the WebView to load. The loading
 * indicator is hidden and the WebView shown once a page finishes. The static createSendEmailIntent
 * overloads build the email intent, each shorter one passing null for the missing subject or body.
 */
package com.quavotec.cooperTest;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavotec.cooperTest.util.Texts;
import com.quavotec.cooperTestLite.R;

public class InstructionsActivity extends ActionBarActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        CooperTestApplication.getInstance().showAd();

        mWebView = (WebView) findViewById(R.id.web);
        mWebView.setWebViewClient(mWebViewClient);
        final String filename = getResources().getResourceName(R.raw.instructions);
        final String simpleFilename = filename.substring(getPackageName().length() + 1);
        mWebView.loadUrl("file:///android_res/" + simpleFilename + ".html");
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled, so it does not navigate; false
            // lets it load the URL itself. Email is tested before web schemes.
            return checkToSendEmail(url) || checkToOpenUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page, not only the first; later calls leave the same
            // visibility in place.
            findViewById(R.id.loading).setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        private boolean checkToSendEmail(String url) {
            // The URL is lowercased before the prefix test, so an upper-case scheme matches too.
            if (TextUtils.isEmpty(url) || !url.toLowerCase().startsWith(Texts.SCHEME_MAILTO)) return false;
            Uri uri = Uri.parse(url);
            // An opaque URI has no "//" after its scheme; the length test requires at least one
            // character after the scheme prefix and the separator character skipped below.
            if (!uri.isOpaque() || url.length() <= Texts.SCHEME_MAILTO.length() + 1) return false;

            try {

                // Everything after the prefix and one separator character is taken as a single
                // recipient.
                String[] emails = new String[]{url.substring(Texts.SCHEME_MAILTO.length() + 1, url.length())};
                // send
                final Intent intent = createSendEmailIntent(InstructionsActivity.this, emails);
                startActivity(intent);

            } catch (ActivityNotFoundException ignored) {
                // if there is not any email client on the device(probably))
            }

            // Returns true even when no email app was found, so the WebView never tries to load
            // the mailto URL itself.
            return true;
        }

        private boolean checkToOpenUrl(String url) {

            // (?i) makes the scheme match case-insensitive and (?s) lets ".+" span line breaks;
            // matches() must cover the whole string, and something must follow "://".
            if (TextUtils.isEmpty(url) || !url.matches("(?si)^(https?|ftp|smb)://.+$"))
                return false;

            try {
                final Intent intent = createOpenUrlIntent(InstructionsActivity.this, url);
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // if there is not any app to open this
            }

            return true;
        }

    };

    /**
     * Returns Intent for sending email messages
     *
     * @param emailsTo email addresses of recipients
     * @return Intent for sending email messages.
     */
    public static Intent createSendEmailIntent(Context context, String[] emailsTo) {
        return createSendEmailIntent(context, emailsTo, null);
    }

    public static Intent createSendEmailIntent(Context context, String[] emailsTo, CharSequence subject) {
        return createSendEmailIntent(context, emailsTo, subject, null);
    }

    /**
     * The lint suppression covers inlined framework constants such as EXTRA_HTML_TEXT; subject and
     * body may be null, and the body is put into both EXTRA_TEXT and EXTRA_HTML_TEXT.
     */
    @SuppressLint("InlinedApi")
    public static Intent createSendEmailIntent(Context context,
                                               String[] emailsTo,
                                               CharSequence subject, CharSequence body) throws ActivityNotFoundException {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType(Texts.MIME_TYPE_MESSAGE_RFC822);

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailsTo);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, body);

        return intent;
    }

    public static Intent createOpenUrlIntent(Context context, String url) {
        // Uri.parse does not validate; a scheme no app handles surfaces as
        // ActivityNotFoundException from startActivity, which checkToOpenUrl catches.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

}
