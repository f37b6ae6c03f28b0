/*
 * Holds string constants for the plain-text and RFC 822 message MIME types and the mailto URI
 * scheme.
 */
package com.quavotec.cooperTest.util;

public class Texts {
    private Texts() {
    }

    public final static String MIME_TEXT_PLAIN = "text/plain";
    public final static String MIME_TYPE_MESSAGE_RFC822 = "message/rfc822";
    public static final String SCHEME_MAILTO = "mailto";
}
