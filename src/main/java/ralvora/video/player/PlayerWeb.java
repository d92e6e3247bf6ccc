/*
 * Portrait full-screen player for a single URL passed in the intent. The first refresh task hands
 * the URL to SService. The screen then shows buffering progress until the service reports the file
 * complete, and after that plays the local copy from the data folder. As in the list player, click
 * handlers only set flags in the shared UIP object, and a 10 ms background loop applies them in
 * onProgressUpdate through videoInfo. LoadUI hides the previous/next buttons, their labels, the
 * index text and the send panel. The UIP object is carried across configuration changes, including
 * whether the download was already requested.
 */
package ralvora.video.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class PlayerWeb extends Activity {
	private static final int STOP = 0;
	private static final int START = 1;
	private static final int WAITING = 2;
	private static final int SLEEP = 10;

	// state of the refresh task: STOP, START or WAITING (asked to stop)
	private int mATb = STOP;
	/**
	 * The most recently started task; onPostExecute uses it to ignore a superseded task ending
	 * late.
	 */
	private AsyncTask<String, String, String[]> mAT;
	/**
	 * State shared by the handlers, videoInfo and the loop, and the only object passed to the next
	 * instance.
	 */
	private UIP mUI = new UIP();
	private ImageView mpimage1;
	private ImageView mpimage2;
	private ImageView mpimage3;
	private VideoView mpvideo1;
	private ProgressBar mpbar2;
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
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent in = new Intent(this, SService.class);
		if (!SService.isRunning()) {
		    startService(in);
		}		
		// LoadInit must come first: doInBackground reads the URL it stores in mUI.path.
		LoadInit();
		LoadUI();
		// On a new instance mATb is still STOP; execute() runs onPreExecute here and sets START,
		// so onResume does not start another task.
		if (mATb == STOP) {
			mAT = new asyncTask().execute();
		}
	}
	private void LoadUI() {
		// Reset on every creation so the new VideoView gets the file loaded again. startPlayVideo
		// seeks to 0, so after a recreation playback starts from the beginning.
		mUI.bloadedvideo=false;
		mpvideo1 = (VideoView) findViewById(R.id.pvideo1);
		mpimage1 = (ImageView) findViewById(R.id.pimage1);
		mpimage1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mUI.bstart=!mUI.bstart;
				mUI.c=0;
			}
		});
		mpimage2 = (ImageView) findViewById(R.id.pimage2);
		// The previous and next controls and their labels are hidden, since only the one URL is
		// played.
		mpimage2.setVisibility(ImageView.INVISIBLE);
		findViewById(R.id.ptext3).setVisibility(TextView.INVISIBLE);
		mpimage3 = (ImageView) findViewById(R.id.pimage3);
		mpimage3.setVisibility(ImageView.INVISIBLE);
		findViewById(R.id.ptext4).setVisibility(TextView.INVISIBLE);
		
		mpbar1 = (SeekBar) findViewById(R.id.pbar1);
		mpbar2 = (ProgressBar) findViewById(R.id.pbar2);
		mpbar2.setVisibility(ProgressBar.VISIBLE);
		mptext1 = (TextView) findViewById(R.id.ptext1);
		mptext2 = (TextView) findViewById(R.id.ptext2);
		mptext2.setVisibility(TextView.INVISIBLE);
		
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
		mprelative5.setVisibility(RelativeLayout.INVISIBLE);
		mptext5 = (TextView) findViewById(R.id.ptext5);
	}
	// shows the download progress until the file is complete, then plays it
	private void videoInfo(){
		// Nothing is updated until SService.bfile is true; doInBackground clears it before handing
		// over the request.
		if (SService.bfile){
			int p1=SService.mpar;
			int p2=SService.msize;
			String s="";
			// Example: mpar 400 and msize 1000 give a bar of range 1000 with secondary progress at
			// 400 and the text buffering..
			if (p1<p2){
				mpbar1.setMax(p2);
				mpbar1.setSecondaryProgress(p1);
				s="buffering..";
			}else{
				// The first tick with the file complete starts playback once; later ticks sync the
				// bar, play state and time text.
				if (!mUI.bloadedvideo){
					startPlayVideo(OptionsFile.FOLDER_DATA+File.separator+"videox.mp4");
					mUI.bloadedvideo=true;
				}else{
					mUI.posvar=mpvideo1.getCurrentPosition();
				    p1=mpvideo1.getCurrentPosition();
				    p2=mpvideo1.getDuration();
					mpbar1.setProgress(p1);
					mpbar1.setMax(p2);
					// Secondary progress at the full duration marks the whole file as available.
					mpbar1.setSecondaryProgress(p2);	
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
				    s=OptionsFile.getTime(mpvideo1.getCurrentPosition(),mpvideo1.getDuration());
				}
			}
		    // While buffering, s holds the status text; on the tick that starts playback it stays
		    // empty.
		    mptext1.setText(s);			
		}
	}
	private void startPlayVideo(final String path) {
		mpvideo1.setVideoPath(path);
		mpvideo1.start();
		mpvideo1.requestFocus();
		mpvideo1.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer vmp) {
				mUI.c=0;
				// The list holds one entry, so ipath stays 0 and the downloaded file plays again.
				mUI.ipath=mUI.ipath!=(mUI.path.size()-1)?mUI.ipath+1:0;
				mpvideo1.setVideoPath(path);
			}
		});		
		// Playback starts from the beginning whatever mUI.posvar holds.
		mpvideo1.seekTo(0);
		mpvideo1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tapping the video only sets the flag; the next tick shows the control panel.
				mUI.bview=true;
			}
		});		
	}
	private void msg(String s){
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();	
	}	
	public void onBackPressed() {
		// Asks the loop to exit; it checks mATb after each 10 ms sleep.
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
		// Hands UIP, including binit and the URL, to the next instance and stops the loop tied to
		// this instance's views.
		final Object[] list = { mUI };
		mATb = WAITING;// paramos
		return list;
	}

	public void LoadInit() {
		Object data = getLastNonConfigurationInstance();
		if (data == null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// The URL from the intent is appended to mUI.path and index 0 is selected.
				String url= bundle.getString("url");
				mUI.path.add(url);
				mUI.ipath=0;
			}
		} else {
			final Object[] list = (Object[]) data;
			mUI = (UIP) list[0];
		}
		// Installed on each creation; the constructor skips any older cautch so the chain does not
		// grow.
		Thread.setDefaultUncaughtExceptionHandler(new cautch());
	}
	class asyncTask extends AsyncTask<String, String, String[]> {
		protected String[] doInBackground(String... params) {
			// request the download from the service only once
			if (!mUI.binit){
				mUI.binit=true;
				// Cleared before the request so videoInfo shows nothing until the service sets it
				// again.
				SService.bfile=false;
				String url=mUI.path.get(mUI.ipath);
				V.DATAi Di=new V().new DATAi(V.PLAYVIDEO, url);
				SService.put(Di);
			}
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
			videoInfo();
			if (mUI.bview){
				if (mprelative1.getVisibility()!=RelativeLayout.VISIBLE){
					mprelative1.setVisibility(RelativeLayout.VISIBLE);
				}			
			}
			if (!mUI.bview){
				if (mprelative1.getVisibility()==RelativeLayout.VISIBLE){
					// Until the video is loaded the panel stays visible and c is held at 0,
					// keeping the buffering progress on screen.
					if (mUI.bloadedvideo){
						mprelative1.setVisibility(RelativeLayout.GONE);
					}else{
						mUI.c=0;
					}
				}
			}
			// hide the controls after 300 ticks without interaction
			if (mUI.c>=300){
				mUI.c=0;
				mUI.bview=false;
			}
			// Each interaction resets c to 0; with the 10 ms sleep, 300 ticks hide the controls
			// roughly three seconds later.
			mUI.c++;
		}
		protected void onPreExecute() {
			// Runs on the calling thread before the loop starts, so the loop sees START.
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
    	 * Example: after two rotations three handlers exist, but each one's mdefault is still the
    	 * handler from before the first, so the chain stays one deep.
    	 */
    	public cautch() {
    		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
    		mdefault = h instanceof cautch ? ((cautch) h).mdefault : h;
    	}
    	@Override
		public void uncaughtException(Thread thread, Throwable ex) {
        	// FileWriter replaces the file, so only the latest trace is kept; failures while
        	// writing are swallowed so the chained handler still runs.
        	try {
        		File f=new File(OptionsFile.FOLDER_ERROR);
        		if (!f.isDirectory()){
        			f.mkdirs();
        		}
	        	FileWriter fstream = new FileWriter(OptionsFile.FILE_PLAYER_ERROR);
	        	BufferedWriter out = new BufferedWriter(fstream);
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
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
