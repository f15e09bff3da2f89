/*
 * Logs error messages at error level under the PhotoWidget tag.
 */
package logging;

import android.util.Log;

public class Logger {

    public static void error(String message) {
        Log.e("PhotoWidget", message);
    }
}
