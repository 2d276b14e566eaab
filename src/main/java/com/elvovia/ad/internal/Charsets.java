/*
 * UTF-8, the charset HttpResponse uses to turn response bytes into text.
 */
package com.elvovia.ad.internal;

import java.nio.charset.Charset;

public class Charsets {
    public static final Charset DEFAULT = Charset.forName("UTF-8");
}
