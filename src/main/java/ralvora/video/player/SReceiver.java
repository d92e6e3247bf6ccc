/*
 * Starts SService from any broadcast delivered to this receiver, unless SService reports that it
 * is already running.
 */
package ralvora.video.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intente){
    	Intent intent = new Intent(context,SService.class);
    	if (!SService.isRunning()) {
    		context.startService(intent);
    	}
	}
}
