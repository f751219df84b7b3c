/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.ads;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
