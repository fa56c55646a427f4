package cn.jpush.android.api;

import android.app.Application;

import java.util.HashMap;

public final class k {

    static boolean b = true;
    public static boolean a = false;
    static String c;

    static HashMap<String, Integer> d;
    static String e;
    static String f;
    static String g;

    static {
        // The literal is XOR-decoded with a repeating five-value key.
        char[] chars = "".toCharArray();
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
        k.c = new String(chars).intern();
        k.d = new HashMap<>();
        k.e = null;
        k.f = null;
        k.g = null;
    }

    public k() {
        super();
    }

    public static void a(Application application) {
        l lifecycle = new l();
        application.unregisterActivityLifecycleCallbacks(lifecycle);
        application.registerActivityLifecycleCallbacks(lifecycle);
    }

    static boolean access$300(boolean value) {
        b = false;
        return false;
    }
}
