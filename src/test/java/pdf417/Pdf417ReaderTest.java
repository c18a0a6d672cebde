/*
 * Checks that Pdf417Reader decodes PDF417 symbols drawn by ZXing's PDF417Writer. symbol encodes
 * text at error correction level 3, and image turns the resulting matrix into a binarized bitmap,
 * so each test feeds the reader a rendered symbol, or a blank image for the failure case.
 */
package pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

import java.util.Map;

public class Pdf417ReaderTest {

    private static BinaryBitmap image(BitMatrix matrix) {
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Pixels are stored row by row at y * width + x; set modules become opaque black
                // and clear ones opaque white.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
    }

    private static BinaryBitmap symbol(String text) throws Exception {
        // The level-3 hint here is what the first test expects back as the string "3" in the
        // result metadata.
        return image(new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 200, Map.of(EncodeHintType.ERROR_CORRECTION, 3)));
    }

    @Test
    public void decodesTextWithFormatAndErrorCorrectionLevel() throws Exception {
        Result result = new Pdf417Reader().decode(symbol("Gamepad PDF417 reader"));
        assertEquals("Gamepad PDF417 reader", result.getText());
        assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
        assertEquals("3", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void decodesWithHints() throws Exception {
        Result result = new Pdf417Reader().decode(symbol("with hints"), Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        assertEquals("with hints", result.getText());
    }

    @Test
    public void imageWithoutSymbolThrowsNotFound() {
        // A new BitMatrix has every bit clear, so the image is plain white and holds no symbol.
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(image(new BitMatrix(300, 150))));
    }
}
