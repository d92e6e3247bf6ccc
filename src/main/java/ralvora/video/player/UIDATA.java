/*
 * Pairs a LinearLayout with a name, an untyped DATA payload and a loaded flag.
 */
package ralvora.video.player;

import android.widget.LinearLayout;

public class UIDATA {
    public LinearLayout view;
    public String name = "";
    public Object DATA = null;
    public boolean bloaded = false;

    public UIDATA(String s) {
        name = s;
    }
}
