package ralvora.video.player;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Valid {
	/**
	 * Reads one reply level, key=value pairs joined by "&", each value URL-encoded once, into
	 * {key, decoded value} pairs in order. "" gives an empty list.
	 */
	public static List<String[]> getMsg(String s){
		List<String[]> l = new ArrayList<String[]>();
		for(String p : s.split("&")){
			if(p.length() > 0){
				int i = p.indexOf('=');
				l.add(i < 0 ? new String[]{p, ""} : new String[]{p.substring(0, i), URLDecoder.decode(p.substring(i + 1))});
			}
		}
		return l;
	}
}
