/*
 * Stand-in for outside code that can't be had: the hook SettingActivity calls first in onCreate.
 * It does nothing.
 */
package kjfjffjfj.jgjgjgk.gjkdj;

import android.app.Activity;

public class dhlka {
    public static void ym(Activity activity) {
    }
}
