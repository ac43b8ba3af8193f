// Stand-in for the ZBar barcode library's Java API, decoding with zxing.
package net.sourceforge.zbar;

/** One decoded barcode. */
public class Symbol {
	/** Stands for all symbol types in ImageScanner.setConfig. */
	public static final int NONE = 0;

	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
