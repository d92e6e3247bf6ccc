/*
 * Full-screen video player that plays a list of paths loaded through OptionsDB and steps through
 * them by index, wrapping at both ends. onCreate starts SService if needed, then calls LoadInit
 * and LoadUI; LoadInit must come first because LoadUI reads the list, index and position it sets.
 * The click handlers only change flags and counters in the shared UIP object. A background loop
 * ticks every 10 ms, and onProgressUpdate applies those flags to the VideoView, seek bar, texts
 * and control panel on the UI thread. The UIP object is handed across configuration changes, and
 * the loop is asked to stop on pause, back, destroy and retain, then restarted in onResume.
 */
package ralvora.video.player;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.UUID;

public class Player extends Activity {

	private static final int STOP = 0;
	private static final int START = 1;
	private static final int WAITING = 2;
	private static final int SLEEP = 10;
	// state of the refresh task: STOP, START or WAITING (asked to stop)
	private int mATb = STOP;
	/**
	 * The most recently started task; onPostExecute compares against it to tell a superseded task
	 * from the current one.
	 */
	private AsyncTask<String, String, String[]> mAT;
	/**
	 * State shared by the click handlers and the refresh loop, and the only object carried to the
	 * next instance on a configuration change.
	 */
	private UIP mUI = new UIP();
	private ImageView mpimage1;
	private ImageView mpimage2;
	private ImageView mpimage3;
	private VideoView mpvideo1;
	private SeekBar mpbar1;
	private TextView mptext1;
	private TextView mptext2;
	private RelativeLayout mprelative1;
	private RelativeLayout mprelative2;
	private RelativeLayout mprelative3;
	private RelativeLayout mprelative5;
	private TextView mptext5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.player);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent in = new Intent(this, SService.class);
		if (!SService.isRunning()) {
		    startService(in);
		}		
		LoadInit();
		LoadUI();
		// On a new instance mATb is still STOP here. execute() runs onPreExecute on this thread
		// and sets START, so the onResume that follows does not start a second task.
		if (mATb == STOP) {
			mAT = new asyncTask().execute();
		}
	}

	private void LoadUI() {
		mpvideo1 = (VideoView) findViewById(R.id.pvideo1);

		mpvideo1.setVideoPath(mUI.path.get(mUI.ipath));
		mpvideo1.start();
		mpvideo1.requestFocus();
		mpvideo1.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer vmp) {
				// Advance with wraparound: with 3 paths, index 2 goes to 0 and any other index
				// goes up by one; c is reset so the hide timer restarts.
				mUI.c=0;
				mUI.ipath=mUI.ipath!=(mUI.path.size()-1)?mUI.ipath+1:0;
				mpvideo1.setVideoPath(mUI.path.get(mUI.ipath));
			}
		});		
		// After a rotation, posvar holds the last position saved by the refresh loop, so playback
		// resumes there instead of at the start.
		mpvideo1.seekTo(mUI.posvar);
		mpvideo1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tapping the video only sets the flag; the next tick makes the control panel
				// visible.
				mUI.bview=true;
			}
		});		
		mpimage1 = (ImageView) findViewById(R.id.pimage1);
		mpimage1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles the wanted play state; the refresh loop calls start or pause to match it
				// on its next tick.
				mUI.bstart=!mUI.bstart;
				mUI.c=0;
			}
		});
		
		mpimage2 = (ImageView) findViewById(R.id.pimage2);
		mpimage2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mUI.c=0;
				// Step back with wraparound: with 3 paths, index 0 goes to 2.
				mUI.ipath=mUI.ipath==0?mUI.path.size()-1:mUI.ipath-1;
				mpvideo1.setVideoPath(mUI.path.get(mUI.ipath));
			}
		});
		mpimage3 = (ImageView) findViewById(R.id.pimage3);
		mpimage3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mUI.c=0;
				mUI.ipath=mUI.ipath!=(mUI.path.size()-1)?mUI.ipath+1:0;
				mpvideo1.setVideoPath(mUI.path.get(mUI.ipath));
			}
		});
		mpbar1 = (SeekBar) findViewById(R.id.pbar1);
		mptext1 = (TextView) findViewById(R.id.ptext1);
		mptext2 = (TextView) findViewById(R.id.ptext2);
		mprelative1 = (RelativeLayout) findViewById(R.id.prelative1);
		mprelative1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mUI.bview=false;
			}
		});
		mprelative2 = (RelativeLayout) findViewById(R.id.prelative2);
		mprelative2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mUI.bview=true;
				mUI.c=0;
			}
		});
		mprelative3 = (RelativeLayout) findViewById(R.id.prelative3);

		mprelative5 = (RelativeLayout) findViewById(R.id.prelative5);
		mptext5 = (TextView) findViewById(R.id.ptext5);
		// A non-empty first entry from getPass keeps both values in mUI and shows the send panel;
		// otherwise the panel is hidden and prelative3 gets no handler.
		String[] s=OptionsDB.getPass(Player.this);
		if (!s[0].equals("")) {
			mUI.museri=s[0];
			mUI.mpass=s[1];
			mUI.musero="";
			mprelative5.setVisibility(View.VISIBLE);
			mprelative3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String path=mUI.path.get(mUI.ipath);
					// A path still pending in OptionsDB is not sent again, so repeated taps do not
					// queue duplicate messages.
					if (!OptionsDB.isVideoPending(path,Player.this)){
						// The random id ties the tagged message given to sendMsgTemp to the record
						// stored by saveAddPath.
						String id=UUID.randomUUID().toString();
						String msg="<video.ralvora.video.player>"+path+"</video.ralvora.video.player>"+
								"<idvideo.ralvora.video.player>"+id+"</idvideo.ralvora.video.player>";			
						OptionsDB.sendMsgTemp(id,mUI.musero,msg,"E",Player.this);
						OptionsDB.saveAddPath(mUI.museri,id,path, Player.this);
					}
					mUI.bview=true;
					mUI.c=0;
				}
			});
		}else{
			mprelative5.setVisibility(View.GONE);
		}
	}
	private void msg(String s){
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();	
	}	
	public void onBackPressed() {
		// Asks the loop to exit; it checks mATb after each 10 ms sleep, and onPostExecute then
		// sets STOP.
		mATb = WAITING;
		super.onBackPressed();
	}
	public void onResume() {
		// Only START skips this; after onPause the state is WAITING or STOP, so a fresh task is
		// created.
		if (mATb != START) {
			mAT = new asyncTask().execute();
		}
		super.onResume();
	}
	public void onPause() {
		mATb = WAITING;// paramos
		super.onPause();
	}
	protected void onDestroy() {
		mATb = WAITING;// paramos
		super.onDestroy();
	}
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public Object onRetainNonConfigurationInstance() {
		// The whole UIP goes to the next instance, where LoadInit picks it up; the loop is stopped
		// because it updates this instance's views.
		final Object[] list = { mUI };
		mATb = WAITING;// paramos
		return list;
	}

	public void LoadInit() {
		Object data = getLastNonConfigurationInstance();
		if (data == null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mUI.path = OptionsDB.getVideosTemp(Player.this);
				// The intent's pos selects the starting entry in the list read from getVideosTemp.
				mUI.ipath=bundle.getInt("pos");
			}
		} else {
			final Object[] list = (Object[]) data;
			mUI = (UIP) list[0];
		}
		// Installed on every creation; the cautch constructor keeps only the handler that was in
		// place before this class.
		Thread.setDefaultUncaughtExceptionHandler(new cautch());
	}
	class asyncTask extends AsyncTask<String, String, String[]> {
		protected String[] doInBackground(String... params) {
			// Publishes about every 10 ms until mATb leaves START; params are passed through
			// unchanged.
			while (mATb == START) {
				try {
					Thread.sleep(SLEEP);
				} catch (Exception e) {
				}
				publishProgress(params);
			}
			return params;
		}
		protected void onProgressUpdate(String... progress) {
			if (mpvideo1!=null){
				// bstart is re-applied every tick, so the video and the play/pause icon follow the
				// flag even after a track change.
				if (mUI.bstart){
					if (!mpvideo1.isPlaying()){
						mpvideo1.start();
					}
					mpimage1.setImageResource(R.drawable.ipause);
				}else{
					if (mpvideo1.isPlaying()){
						mpvideo1.pause();
					}
					mpimage1.setImageResource(R.drawable.iplay);
				}
				mpbar1.setMax(mpvideo1.getDuration());
				mpbar1.setProgress(mpvideo1.getCurrentPosition());
				// The listener is replaced on each tick; user drags seek the video, while
				// setProgress above reports fromUser false and does not seek.
				mpbar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
						if (fromUser) {
							mpvideo1.seekTo(progress);
						}
					}
				});
				// posvar is refreshed every tick so the retained state always has a recent
				// position.
				mUI.posvar=mpvideo1.getCurrentPosition();
			    mptext1.setText(OptionsFile.getTime(mpvideo1.getCurrentPosition(),mpvideo1.getDuration()));
			    // Shown one-based: ipath 0 in a list of 3 reads 1/3.
			    mptext2.setText((mUI.ipath+1)+"/"+mUI.path.size());
			}
			if (mUI.bview){
				if (mprelative1.getVisibility()!=RelativeLayout.VISIBLE){
					mprelative1.setVisibility(RelativeLayout.VISIBLE);
				}			
			}
			if (!mUI.bview){
				if (mprelative1.getVisibility()==RelativeLayout.VISIBLE){
					mprelative1.setVisibility(RelativeLayout.GONE);
				}
			}
			// hide the controls after 300 ticks without interaction
			if (mUI.c>=300){
				mUI.c=0;
				mUI.bview=false;
			}
			// Every tick counts up and each interaction resets c to 0, so with the 10 ms sleep the
			// controls hide roughly three seconds after the last touch.
			mUI.c++;
			// Shows Loading Video while OptionsDB still lists the current path as pending.
			if (OptionsDB.isVideoPending(mUI.path.get(mUI.ipath),Player.this)){
				mptext5.setText("Loading Video");
			}else{
				mptext5.setText("");
			}
		}
		protected void onPreExecute() {
			// Runs on the calling thread before the loop starts, so the loop sees START on its
			// first check.
			mATb = START;
		}
		protected void onPostExecute(String[] result) {
			// A task that ends after a newer one has started leaves the newer one's state.
			if (mAT == this) {
				mATb = STOP;
			}
		}
	}
    public class cautch implements Thread.UncaughtExceptionHandler {
    	// the handler in place before this one, past an older one of this class; the last in line ends the process
    	private final Thread.UncaughtExceptionHandler mdefault;
    	/**
    	 * Example: after two rotations LoadInit has built three handlers, but each one's mdefault
    	 * is still the handler from before the first, so the chain stays one deep.
    	 */
    	public cautch() {
    		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
    		mdefault = h instanceof cautch ? ((cautch) h).mdefault : h;
    	}
    	@Override
		public void uncaughtException(Thread thread, Throwable ex) {
        	// FileWriter replaces the file, so only the latest trace is kept; any failure while
        	// writing is swallowed so the chained handler still runs.
        	try {
        		File f=new File(OptionsFile.FOLDER_ERROR);
        		if (!f.isDirectory()){
        			f.mkdirs();
        		}
	        	FileWriter fstream = new FileWriter(OptionsFile.FILE_PLAYER_ERROR);
	        	BufferedWriter out = new BufferedWriter(fstream);
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				// The trace is rendered into a string first and then written with a blank line
				// after it.
				ex.printStackTrace(printWriter);
				String stacktrace = result.toString();
        	    out.write(stacktrace+"\r\n\r\n");
				printWriter.close();
				out.close();

			} catch (Exception e) {
			}
    		if (mdefault != null) {
    			mdefault.uncaughtException(thread, ex);
    		}
        }

	}
}
