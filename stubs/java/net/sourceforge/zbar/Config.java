/* Stand-in for ZBar's Config (not served by Maven Central / native only), written from the callers. */
package net.sourceforge.zbar;

/** Scanner settings for ImageScanner.setConfig. */
public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
