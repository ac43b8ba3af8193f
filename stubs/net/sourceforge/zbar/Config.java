// Stand-in for the ZBar barcode library's Java API, decoding with zxing.
package net.sourceforge.zbar;

/** Scanner settings. A density is the stride between scan lines; 0 turns that direction off. */
public final class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;

	private Config() {
	}
}
