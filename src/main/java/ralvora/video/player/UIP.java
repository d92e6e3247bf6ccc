/*
 * Public fields with no behaviour: a list of paths with an index into it, a position with a total
 * that starts at 100, flags for start, view, load and play state, and user credential strings.
 */
package ralvora.video.player;

import java.util.ArrayList;
import java.util.List;

public class UIP {
    public List<String> path = new ArrayList<String>();
    public int ipath = 0;
    public boolean bstart = true;
    public int posvar = 0;
    public int postot = 100;
    public boolean bview = true;
    public int c = 0;
    public String museri = "";
    public String mpass = "";
    public String musero = "";
    public boolean binit = false;
    public boolean bloadedvideo = false;
    public boolean playpause = false;
}
