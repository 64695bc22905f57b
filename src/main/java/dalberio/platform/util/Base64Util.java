package dalberio.platform.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class Base64Util {

    /***
     * Encode Base64 string
     *
     * @param line string to be converted to b4
     * @return converted string
     */
    public static String encode(String line) {
        String base64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        String result = "";
        String padding = "";
        // Input length mod 3. For example, length 4 gives 1, so two '=' and two NUL chars are
        // added to reach 6. Each char is taken as one 8-bit value, so input is expected in the
        // range 0-255.
        int padCount = line.length() % 3;


        if (padCount > 0) {
            for (; padCount < 3; padCount++) {
                padding = padding + "=";
                line = line + "\0";
            }
        }

        for (padCount = 0; padCount < line.length(); padCount += 3) {
            // Adds CRLF before every 76 output chars, which is 19 groups.
            if (padCount > 0 && ((padCount / 3 * 4) % 76 == 0)) {
                result = result + "\r\n";
            }

            int n = (line.charAt(padCount) << 16) + (line.charAt(padCount + 1) << 8) + (line.charAt(padCount + 2));
            int n1 = (n >> 18) & 63;
            int n2 = (n >> 12) & 63;
            int n3 = (n >> 6) & 63;
            int n4 = n & 63;
            result += "" + base64chars.charAt(n1) + base64chars.charAt(n2) + base64chars.charAt(n3) + base64chars.charAt(n4);
        }
        // The trailing chars produced from NUL padding are swapped for '='. For example, "a"
        // encodes to "YQAA" and becomes "YQ==".
        return result.substring(0, result.length() - padding.length()) + padding;
    }

    /***
     * Decode a string
     *
     * @param line b4 string to be decoded
     * @return converted string
     */
    public static String decode(String line) {
        String base64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Drops everything outside the alphabet and '=', which also removes the CRLF breaks encode
        // inserts.
        line = line.replaceAll("[^ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=]", "");
        // Each trailing '=' becomes 'A' (value 0), and the same number of chars is cut from the
        // result. Empty filtered input throws StringIndexOutOfBoundsException, as does a length
        // that is not a multiple of 4.
        String padding = (line.charAt(line.length() - 1) == '=') ? ((line.charAt(line.length() - 2) == '=') ? "AA" : "A") : "";
        String result = "";
        line = line.substring(0, line.length() - padding.length()) + padding;

        for (int i = 0; i < line.length(); i += 4) {
            int n = (base64chars.indexOf(line.charAt(i)) << 18) + (base64chars.indexOf(line.charAt(i + 1)) << 12) + (base64chars.indexOf(line.charAt(i + 2)) << 6) + base64chars.indexOf(line.charAt(i + 3));
            result += "" + (char) ((n >>> 16) & 0xFF) + (char) ((n >>> 8) & 0xFF) + (char) (n & 0xFF);
        }

        return result.substring(0, result.length() - padding.length());
    }


    /**
     * Rewrites the property file in place, encoding the value at key args[1] only when property
     * args[2] equals "y" in any case. Properties.store does not keep the original comments or key
     * order. A missing args[1] key makes encode throw before the file is opened for writing.
     */
    public static void main(String[] args) throws Exception {

        if (args.length < 3) {
            System.err.println("Usage: Base64Util <prop-file> <key> <condition-key>");
            System.exit(1);
        }

        FileInputStream in = new FileInputStream(args[0]);
        Properties props = new Properties();
        props.load(in);
        in.close();

        String condition = props.getProperty(args[2]);

        if (condition != null && condition.equalsIgnoreCase("y")) {

            props.setProperty(args[1], encode(props.getProperty(args[1])));
            FileOutputStream out = new FileOutputStream(args[0]);
            props.store(out, null);

            out.close();
            System.out.println("Updated File");
        } else
            System.out.println("Nothing to update");
    }

}
