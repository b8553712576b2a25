/*
 * The app's decoder of its hidden strings and its encrypted asset. Decoding is not provided here:
 * decode returns its first argument as given.
 */
package OooO00o;

public class StringDecoder {
    public static String decode(String str, String key) {
        return str;
    }
}
