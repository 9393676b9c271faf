/* Stand-in for ZBar's Image (not served by Maven Central / native only), written from the callers. */
package net.sourceforge.zbar;

/**
 * A camera frame. The scanner reads its first width*height bytes as luminance, one byte per
 * pixel: all of a "Y800" image, and the Y plane that starts an NV21 preview frame.
 */
public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
