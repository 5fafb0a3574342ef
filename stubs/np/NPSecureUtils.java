/* Stand-in for the runtime of an outside code protector, which is not available here. It does
 * nothing: it checks nothing and decodes nothing. */
package np;

import android.app.Activity;

public class NPSecureUtils {
    public static void s(Activity activity) {
    }
}
