package ralvora.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when a scroll has come to rest: once the scroll position
 * has not changed for DELAY ms.
 */
public class SVTASKG extends ScrollView {
	public interface OnScrollStoppedListener {
		void onScrollStopped();
	}

	private static final int DELAY = 100;

	private OnScrollStoppedListener listener;
	private final Runnable stopped = new Runnable(){
		public void run(){
			if(listener != null){
				listener.onScrollStopped();
			}
		}
	};

	public SVTASKG(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setOnScrollStoppedListener(OnScrollStoppedListener l){
		listener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		// every change restarts the wait, so the listener hears only of the last one
		removeCallbacks(stopped);
		postDelayed(stopped, DELAY);
	}
}
