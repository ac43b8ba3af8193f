// Stand-in for the ZBar barcode library's Java API, decoding with zxing.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scans the crop of an Image for a barcode, reading along its rows and, turned 90 degrees, along
 * its columns. The densities set with setConfig turn either direction off when 0.
 */
public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private int xDensity = 1;
	private int yDensity = 1;
	private SymbolSet results = new SymbolSet();

	public ImageScanner() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	public void setConfig(int symbol, int config, int value) {
		if (config == Config.X_DENSITY) {
			xDensity = value;
		} else if (config == Config.Y_DENSITY) {
			yDensity = value;
		}
	}

	/** Returns the number of barcodes found, which getResults then holds. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (image.data == null || image.cropWidth <= 0 || image.cropHeight <= 0) {
			return 0;
		}
		Result result = null;
		if (xDensity > 0) {
			result = decode(new PlanarYUVLuminanceSource(image.data, image.width, image.height,
					image.cropX, image.cropY, image.cropWidth, image.cropHeight, false));
		}
		if (result == null && yDensity > 0) {
			// The crop turned clockwise, so its columns become rows.
			int w = image.cropWidth, h = image.cropHeight;
			byte[] turned = new byte[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					turned[x * h + (h - 1 - y)] = image.data[(image.cropY + y) * image.width + image.cropX + x];
				}
			}
			result = decode(new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false));
		}
		if (result != null) {
			results.symbols.add(new Symbol(result.getText()));
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
