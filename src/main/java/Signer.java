/*
 * Builds the lowercase hex MD5 of a string's UTF-8 bytes, and returns an empty string on any
 * exception.
 */
import java.security.MessageDigest;

/**
 * Signer ScoreClient请求的签名: 小写十六进制的MD5
 */
public final class Signer {

    public static String md5(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            final StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // OR-ing with 0x100 keeps a leading zero: 0x0a becomes "10a", then "0a".
                hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (Exception ex) {
            return "";
        }
    }
}
