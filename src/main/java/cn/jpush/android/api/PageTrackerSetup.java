/*
 * Holds static state shared by this package, filled once by the static initializer when the class
 * loads, and attaches an activity lifecycle listener to an Application; disable switches the
 * enabled flag off.
 */
package cn.jpush.android.api;

import android.app.Application;

import java.util.HashMap;

public final class PageTrackerSetup {

    static boolean enabled = true;
    public static boolean a = false;
    static String c;

    static HashMap<String, Integer> d;
    static String e;
    static String f;
    static String g;

    static {
        // The literal is XOR-decoded with a repeating five-value key.
        char[] chars = "".toCharArray();
        // Each character is XORed with the key value chosen by its index modulo 5, so index 7
        // takes the case 2 value and index 10 wraps back to case 0.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled copy of the decoded text.
        c = new String(chars).intern();
        d = new HashMap<>();
        e = null;
        f = null;
        g = null;
    }

    public PageTrackerSetup() {
        super();
    }

    public static void register(Application application) {
        // A new listener object is built on every call.
        PageLifecycleCallbacks lifecycle = new PageLifecycleCallbacks();
        application.unregisterActivityLifecycleCallbacks(lifecycle);
        application.registerActivityLifecycleCallbacks(lifecycle);
    }

    /**
     * The argument is not read; every call clears enabled and returns false.
     */
    static boolean disable(boolean value) {
        enabled = false;
        return false;
    }
}
