/*
 * A plain set of start and refresh flags, a path, a load flag and user credential strings.
 */
package ralvora.video.player;

public class UII {
	public boolean bstart=true;
	public boolean brefreshmain=false;
	public String mpath="";
	public String museri="";
	public String mpass="";
	public String musero="";
	public boolean bload=false;
}
