// Stands in for the outside ad SDK's ad format type (only the formats the project uses).
package com.google.ads;

/**
 * Ad format: the size of the ad, in dp.
 */
public enum q {
    FORMAT_320x50(320, 50),
    FORMAT_300x250(300, 250);

    final int width;
    final int height;

    q(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
