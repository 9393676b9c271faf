/* Stand-in for ZBar's ImageScanner (not served by Maven Central / native only), written from the callers. */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

/** Finds the QR codes and barcodes in an Image, decoding with ZXing. */
public class ImageScanner {
    private final GenericMultipleBarcodeReader reader =
            new GenericMultipleBarcodeReader(new MultiFormatReader());
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /** ZXing binarizes the whole frame, so ZBar's scan-line density has no counterpart here. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of codes found; they are then in getResults(). */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
                image.height, 0, 0, image.width, image.height, false);
        try {
            for (Result r : reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                found.add(new Symbol(r.getText()));
            }
        } catch (NotFoundException e) {
            // 本帧没有可识别的码
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
