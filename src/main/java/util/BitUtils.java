package util;

/**
 * Binary strings for the packet builders and parsers, and a blank-string test.
 */
public class BitUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The low eight bits of value, zeros on the left: 5 gives "00000101".
     */
    public static String toBinary(int value) {
        return toBinary(value, 8);
    }

    /**
     * The low width bits of value, zeros on the left: toBinary(5, 4) gives "0101".
     */
    public static String toBinary(int value, int width) {
        String bits = padLeft(Integer.toBinaryString(value), width);
        return bits.substring(bits.length() - width);
    }

    /**
     * Zeros on the left up to width characters; a longer text is returned as it is.
     */
    public static String padLeft(String text, int width) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < width) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }
}
