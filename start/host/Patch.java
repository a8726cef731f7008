/*
 * Host setting: Android's HttpURLConnection accepts PATCH, the JVM's does not. The JVM's list of
 * accepted methods gets PATCH in place of TRACE, which the app never sends.
 */
package host;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;

public final class Patch {
    public static void allow() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        for (int i = 0; i < names.length; i++) if ("TRACE".equals(names[i])) names[i] = "PATCH";
    }
}
