/*
 * The app's decoder of its hidden strings and its encrypted asset. Decoding is not provided here:
 * OooO0O0 returns its first argument as given.
 */
package OooO00o;

public class OooO00o_2 {
    public static String OooO0O0(String str, String key) {
        return str;
    }
}
