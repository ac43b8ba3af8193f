// Stand-in for the ZBar barcode library's Java API, decoding with zxing.
package net.sourceforge.zbar;

/**
 * A camera frame to scan. Only the luminance plane is read (Y800: one byte a pixel, row by row),
 * so an NV21 preview frame can be given as it is.
 */
public class Image {
	final int width;
	final int height;
	byte[] data;
	int cropX, cropY, cropWidth, cropHeight;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		cropWidth = width;
		cropHeight = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** A crop reaching past the frame is cut back to it. */
	public void setCrop(int x, int y, int w, int h) {
		cropX = Math.min(Math.max(x, 0), width);
		cropY = Math.min(Math.max(y, 0), height);
		cropWidth = Math.min(w, width - cropX);
		cropHeight = Math.min(h, height - cropY);
	}
}
