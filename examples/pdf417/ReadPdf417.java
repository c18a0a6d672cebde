package pdf417;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import javax.imageio.ImageIO;

/**
 * Example: prints the text of the PDF417 symbol in the image file named on the command line.
 * Run: mvn -q test-compile exec:java -Dexec.args=examples/pdf417.png
 */
public class ReadPdf417 {

    public static void main(String[] args) throws Exception {
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new File(args[0])))));
        try {
            System.out.println(new Pdf417Reader().decode(image).getText());
        } catch (NotFoundException e) {
            System.out.println("No PDF417 symbol found in " + args[0]);
        }
    }
}
