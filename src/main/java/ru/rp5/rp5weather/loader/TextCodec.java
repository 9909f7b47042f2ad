package ru.rp5.rp5weather.loader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.rp5.rp5weather.display.AppUtils;

/**
 * Utility class to encode and decode text.
 */
public class TextCodec {

    /**
     * Performs decoding of text using own split chunk algorithm.
     * @param txt the text to decode
     * @return decoded string
     */
    public static String decodeChunks(String txt) {

        if (txt == null) {
            return "";
        }

        // Reverses the whole text, then splits it into 683-character chunks; each is base64
        // decoded and reversed back, and a chunk that fails to decode adds nothing.
        txt = new StringBuilder(txt).reverse().toString();
        txt = txt.replaceAll("(.{683})", "$1|");

        String[] split = txt.split("\\|");
        StringBuilder strBuf = new StringBuilder();

        for (String str : split) {
            try {
                String decoded = AppUtils.base64Decode(str);
                strBuf.append(new StringBuilder(decoded).reverse().toString());
            } catch (Exception e) {
                strBuf.append(new StringBuilder("").reverse().toString());
            }
        }

        return strBuf.toString();

    }

    /**
     * Performs encoding of text using own split chunk algorithm.
     * @param str the text to encode
     * @return encoded string
     */
    public static String encodeChunks(String str) {

        // Splits into 512-character pieces, reverses each, base64 encodes them, then reverses the
        // joined result and strips '=' padding.
        str = str.replaceAll("(.{512})", "$1|");
        String[] split = str.split("\\|");
        StringBuilder strBuf = new StringBuilder();

        for (String entry : split) {
            entry = new StringBuilder(entry).reverse().toString();
            strBuf.append(AppUtils.base64Encode(entry.getBytes()));
        }

        return strBuf.reverse().toString().replaceAll("=", "").trim();

    }

    /**
     * Makes a md5 hash of string.
     *
     * @param m string to build hash from
     * @return hash hex string
     */
    public static String md5Hex(String m) {
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(m.getBytes());
            byte[] hashBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xFF turns negative bytes into 0..255, and the loop pads to two
                // digits, so 0x0A becomes "0a" and the result is always 32 hex characters.
                String hexString = Integer.toHexString(0xFF & b);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // do nothing
        }
        return hash;
    }

}
