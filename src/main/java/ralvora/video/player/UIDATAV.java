/*
 * Holds a VideoDATA list and a sort order that starts as ORDER_DATE; SService.getVideos matches
 * the ORDER_ codes to pick a MediaStore sort column and each entry's Title.
 */
package ralvora.video.player;

import java.util.ArrayList;
import java.util.List;

public class UIDATAV {
    public List<VideoDATA> Listi = new ArrayList<VideoDATA>();
    public int c = 0;
    public String s = "";
    public boolean b = false;

    public static final int ORDER_DATE = 0;
    public static final int ORDER_FOLDER = 1;
    public static final int ORDER_DURATION = 2;
    public static final int ORDER_SIZE = 3;

    public int order = ORDER_DATE;
    public int select = 0;
}
