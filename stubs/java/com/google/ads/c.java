// Stands in for the outside ad SDK's ad request builder (only the members the project calls).
package com.google.ads;

import android.graphics.Color;

/**
 * Ad request: the app, format, keyword and look that the placeholder ad shows. The builder methods
 * return this request; the colour setters take RGB hex strings such as "ddbb55".
 */
public class c {
    String app;
    q format;
    String keyword;
    int bgColor = Color.WHITE;
    int borderColor = Color.BLACK;
    int textColor = Color.BLACK;
    int fillColor = Color.WHITE;
    int hintColor = Color.GRAY;

    /**
     * The publisher id is dropped, so no request here carries it, unlike the ad SDK, whose
     * requests name the publisher to its ad server.
     */
    public c(String publisherId) {
    }

    /** Company name (the placeholder does not show it). */
    public c h(String company) {
        return this;
    }

    /** App name. */
    public c a(String app) {
        this.app = app;
        return this;
    }

    public c a(q format) {
        this.format = format;
        return this;
    }

    /** Channel id (the placeholder does not show it). */
    public c b(String channel) {
        return this;
    }

    /** Keyword the ad is chosen by. */
    public c i(String keyword) {
        this.keyword = keyword;
        return this;
    }

    /** Test ads only (every placeholder is one). */
    public c a(boolean test) {
        return this;
    }

    /** Background colour. */
    public c d(String rgb) {
        bgColor = parse(rgb);
        return this;
    }

    /** Border colour. */
    public c c(String rgb) {
        borderColor = parse(rgb);
        return this;
    }

    /** Text colour. */
    public c e(String rgb) {
        textColor = parse(rgb);
        return this;
    }

    /** Fill colour of the ad's body. */
    public c f(String rgb) {
        fillColor = parse(rgb);
        return this;
    }

    /** Colour of the secondary line. */
    public c g(String rgb) {
        hintColor = parse(rgb);
        return this;
    }

    private static int parse(String rgb) {
        return Color.parseColor("#" + rgb);
    }
}
