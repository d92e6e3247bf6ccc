/*
 * Holder for one video's fields, filled by callers; the text fields start empty and DATE_ADDED
 * starts at zero.
 */
package ralvora.video.player;

public class VideoDATA 
{
	public String DATA="";
	public String _ID="";
	public String TITLE="";
	public String DISPLAY_NAME="";
	public String MIME_TYPE="";
	public String DURATION="";
	public String SIZE="";
	public long DATE_ADDED=0;
	public String Title="";

	public VideoDATA()
	{
		
	}
}
