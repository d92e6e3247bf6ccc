/*
 * A plain holder of screen state in public fields with no behaviour: the tab and index given to
 * the constructor, a list of UIDATA pages, image and video lists with a position into the video
 * list, refresh and load flags, and user name and password strings.
 */
package ralvora.video.player;

import java.util.ArrayList;
import java.util.List;

public class UI {
    public static final int VIDEOS = 0;
    public static final int SOCIAL = 1;

    public boolean bexit = false;

    public int itabs = 0;
    public int index = 0;
    public List<UIDATA> DataList = new ArrayList<UIDATA>();

    public static final int OPT_FOLDER = 0;
    public static final int OPT_DATE = 1;
    public static final int OPT_PLAYLISTS = 2;

    public boolean brefreshmain = false;
    public boolean bload = false;

    public List<ImgLIST> mImgList = new ArrayList<ImgLIST>();

    public int opxt = 0;

    public List<VideoDATA> ListVD = new ArrayList<VideoDATA>();
    public int posVD = 0;

    public String museri = "";
    public String mpass = "";
    public String musero = "";

    public UI(int iti, int ix) {
        itabs = iti;
        index = ix;
    }
}
