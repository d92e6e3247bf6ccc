/*
 * Holds a string id together with an ImageView in one object.
 */
package ralvora.video.player;

import android.widget.ImageView;

public class ImgLIST{
	public String id = "";
	public ImageView img;
	
	public ImgLIST(String idi,ImageView imgi){
		id = idi;
		img = imgi;
	}

}
