/*
 * Plays a video file while SService is still downloading it. onCreate starts the service if
 * needed, restores or reads the path, and starts an AsyncTask. On its first run that task asks the
 * service to fetch the path, then loops, publishing progress so that videoInfo runs on the UI
 * thread. videoInfo reads the static download counters of SService, opens the player once enough
 * data is on disk, updates the bar and text, and pauses when playback nears the downloaded part.
 * The loop runs while mATb is START; onPause, the back key and a configuration change set WAITING
 * to end it, and onResume starts a new one.
 */
package ralvora.video.player;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Video extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, 
MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback 
{
	/**
	 * Percent thresholds used by videoInfo. PORCE4 is the download share needed before the player
	 * opens, and also the lead below which "buffering.." shows. PORCE2 is the lead below which
	 * playback pauses, and PORCE3 is the share at which those checks stop.
	 */
	public static final int PORCE2=3;
	public static final int PORCE3=99;
	public static final int PORCE4=6;
	public static final int PORCEN=10;
	
	/**
	 * State of the polling loop: START keeps doInBackground looping, WAITING ends it at the next
	 * pass, and STOP marks that the task has finished.
	 */
	private static final int  STOP   = 0;
	private static final int  START   = 1;
	private static final int  WAITING  = 2;
	
	/**
	 * Milliseconds slept between polls.
	 */
	private static final int  SLEEP   = 10;
	
	private int mATb=STOP;
	private MediaPlayer mMediaPlayer = null;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean hasActiveHolder=false;
	private SurfaceHolder holder;
	private SurfaceView mvsurface1;
	private ProgressBar mvbar1;
	private TextView mvtext1;
	private Button mvbutton1;
	private Button mvbutton2;
	/**
	 * State that survives a configuration change: path list, index, init flag, pending play/pause
	 * request and playback position.
	 */
	private UIP mUI=new UIP();
	private AsyncTask<String,String,String[]> mAT;
	private LinearLayout mslinear2;
	private EditText msedit1;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        // Must run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.video);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        Intent in=new Intent(this, SService.class);
		if (!SService.isRunning()) startService(in);
		// Must run before the task starts, because doInBackground reads mUI.path.
		LoadInit();
		LoadUI();    
		// execute runs onPreExecute before it returns, so mATb is already START when onResume
		// checks it, and no second task starts.
		if (mATb==STOP) mAT=new asyncTask().execute();
	}

	private void LoadUI()
	{
		mvsurface1=(SurfaceView) findViewById(R.id.vsurface1);	
		holder = mvsurface1.getHolder();
        holder.addCallback(Video.this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mvbar1=(ProgressBar) findViewById(R.id.vbar1);
		mvbar1.setMax(100);
		mvbar1.setProgress(0);
		mvbar1.setSecondaryProgress(0);
		mvtext1=(TextView) findViewById(R.id.vtext1);
		mvbutton1=(Button) findViewById(R.id.vbutton1);
		mvbutton1.setOnClickListener(new View.OnClickListener() 	
		{
			public void onClick(View v)
			{   
				// Only records the request; videoInfo carries out the toggle on its next pass on
				// the UI thread.
				mUI.playpause=true;					
			}
		});
		mvbutton2=(Button) findViewById(R.id.vbutton2);
	}

	/**
	 * Opens the partly downloaded file at path with a fresh player drawn on the surface.
	 * startVideoPlayback runs only once both the prepared and size callbacks have fired.
	 */
	private void playVideo(String path) 
	{
        // Resets the readiness flags so that playback waits for callbacks from the new player.
        doCleanUp();
        try {
        	mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.prepare();
            
            mMediaPlayer.setOnBufferingUpdateListener(Video.this);
            mMediaPlayer.setOnCompletionListener(Video.this);
            mMediaPlayer.setOnPreparedListener(Video.this);
            mMediaPlayer.setOnVideoSizeChangedListener(Video.this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() 
            {
    			public boolean onError(MediaPlayer mp, int what, int extra) 
    			{										
					return mMediaPlayer1OnError(mp, what, extra);					
    			}     			
            });
        }
        catch (Exception ex)
        {
        	// The broken player is let go, so the next poll tries again. FileWriter replaces the
        	// file, so only the last trace is kept. Errors during logging are ignored.
        	releaseMediaPlayer();
        	try
	        {
	        	File f=new File(OptionsFile.FOLDER_ERROR);
	        	if(!f.isDirectory()) f.mkdirs();
	        	FileWriter fstream=new FileWriter(OptionsFile.FILE_SERVICE_ERROR);
	        	BufferedWriter out=new BufferedWriter(fstream);
	        	Writer result=new StringWriter();
	        	PrintWriter printWriter=new PrintWriter(result);
	        	ex.printStackTrace(printWriter);
	        	String stacktrace=result.toString();
	        	out.write(stacktrace+"\r\n\r\n");
	        	printWriter.close();
	        	out.close();
	        }catch(Exception ex2){}
        }
    }

	/**
	 * Returning true marks the error as handled, so the player does not go on to call
	 * onCompletion.
	 */
	protected boolean mMediaPlayer1OnError(MediaPlayer mp, int what, int extra) 
	{
		return true;
	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) 
	{		
	}

	public void onCompletion(MediaPlayer arg0) 
	{
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
	{
		// A zero dimension leaves the size unknown, so playback keeps waiting.
		if (width == 0 || height == 0) return;
		
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
        {
        	startVideoPlayback();
        }        
	}

	public void onPrepared(MediaPlayer mp) 
	{
		mIsVideoReadyToBePlayed = true;
		// Either callback may arrive last; whichever one sees both flags set starts playback.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
        {
        	startVideoPlayback();
        }
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) 
	{
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) 
	{
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
	}

	@Override
	protected void onDestroy() 
	{
		releaseMediaPlayer();
		super.onDestroy();
	}

	private void releaseMediaPlayer() 
	{
		if (mMediaPlayer != null) 
		{
			mMediaPlayer.pause();			
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() 
	{
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback() 
	{
		// Resumes from the position videoInfo last saved, for example after rotation; with posvar
		// 0 playback starts at the beginning.
		holder.setFixedSize(mVideoWidth, mVideoHeight);
        mMediaPlayer.start();
        mMediaPlayer.seekTo(mUI.posvar);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean f=false;
        if (keyCode==KeyEvent.KEYCODE_BACK) 
        {
        	// WAITING ends the polling loop, and clearing bfile makes videoInfo return at once.
        	// After the first release mMediaPlayer is null, so the system's later onDestroy leaves
        	// the player alone.
        	mATb=WAITING;
        	if (mMediaPlayer!=null) mMediaPlayer.stop();
        	SService.bfile=false;
            onDestroy();
            finish();
        	f=true;
        }else{f=super.onKeyDown(keyCode, event);}
        return f;
   } 

	public Object onRetainNonConfigurationInstance()
	{
		// Hands mUI to the next instance and sets WAITING so that this instance's loop ends.
		Object[] l= {mUI};
		mATb=WAITING;
		return l;
	}

	private void videoInfo()
	{
    	boolean bdown=SService.bfile;
    	// While SService.bfile is false nothing on screen changes.
    	if (!bdown) return;
    	int par=SService.mpar;
    	int size=SService.msize;
    	float f=0;
    	int por=0;
    	// The guard avoids dividing by zero; par 300 of size 1000 gives por 30.
    	if (size>0)
    	{ 
    		f=(float)par/size*100;
    		por=(int)f;
    	}
    	
    	// Opens the player once more than 6 percent is downloaded. If playVideo fails it leaves
    	// the player null, so the next pass tries again.
    	if (mMediaPlayer==null && por>PORCE4)
    	{    		    		
    		playVideo(SService.mfile);
    	}
    	int total=0;
    	int actual=0;
    	int secondaria=0;
    	int porcentaje=0;
    	String s="buffering..";
    	if (mMediaPlayer!=null)
    	{
    		actual=mMediaPlayer.getCurrentPosition();
    		total=mMediaPlayer.getDuration();
    		if (size>0)
	    	{ 
	    		// Maps the downloaded share onto the duration: par 500 of size 1000 with total
	    		// 60000 ms gives 30000.
	    		f=(float)par/size*total;
	    		secondaria=(int)f;
	    	}
    		mvbar1.setProgress(actual);
    		mvbar1.setMax(total);
    		mvbar1.setSecondaryProgress(secondaria);
    		s=OptionsFile.getTime_V(actual,total)+" , "+OptionsFile.getDownload_V(par,size);
    		// downloaded and played shares, in percent
    		int po2=(int)((float)par/size*100);
    		f=(float)actual/total*100;
    		porcentaje=(int)f;
    		// Requests a pause when playback comes within 3 points of the downloaded share, for
    		// example po2 40 and porcentaje 38. The check stops at 99 percent or once the whole
    		// file is down.
    		if (mMediaPlayer.isPlaying() && po2-porcentaje<PORCE2 && po2<PORCE3 && par<size)  mUI.playpause=true;
    		if (!mMediaPlayer.isPlaying() && po2-porcentaje>=PORCE4 && po2<PORCE3 && par<size)
    		{
    		}
    		// With less than 6 points of lead, the text shows "buffering.." instead of the times.
    		if (po2-porcentaje<PORCE4 && po2<PORCE3 && par<size) s="buffering..";
    	}
    	mvtext1.setText(s);
    	if (mMediaPlayer!=null)
    	{
    		// Saved only while playing, so a paused player keeps its last position for
    		// startVideoPlayback.
    		if (mMediaPlayer.isPlaying()) mUI.posvar = mMediaPlayer.getCurrentPosition(); 
	    	// Performs the toggle requested by the button or by the pause check above, and swaps
	    	// the button background to match the new state.
	    	if (mUI.playpause)
	    	{
	    		 mUI.playpause=false;
	             if (mMediaPlayer.isPlaying()) 
	             {
	             		mMediaPlayer.pause();
	             		mvbutton1.setBackgroundResource(R.layout.videobk2a);
	             }			             			             
	             else
	             {
	             		mMediaPlayer.start();
	             		mvbutton1.setBackgroundResource(R.layout.videobk2b);
	             }
	    	}
    	}
	}

	class asyncTask extends AsyncTask<String,String,String[]> 
	{
		private int option=-1;
		private Object[] object=null;

		@Override
		protected void onPreExecute() 
		{			
			mATb=START;
		}

		@Override
		protected void onPostExecute(String[] result) 
		{
			// A task that ends after a newer one has started leaves the newer one's state.
			if (mAT==this) mATb=STOP;
		}

		@Override
		protected void onProgressUpdate(String...values) 
		{			
			videoInfo();
		}

		@Override
		protected String[] doInBackground(String... option) 
		{
			// binit is carried over in mUI, so a task restarted after a pause or rotation does not
			// send the download request again.
			if (!mUI.binit)
			{
				mUI.binit=true;
				SService.bfile=false;
	    		String s=mUI.path.get(mUI.ipath);
	    		V.DATAi Di=new V().new DATAi(V.PLAYVIDEO,s);
	    		SService.put(Di);
			}
			// Each pass sleeps, then publishes progress, which runs videoInfo on the UI thread;
			// the loop ends once mATb is no longer START.
			while (mATb==START)
			{
				try 
				{	
					Thread.sleep(SLEEP);
				} 
				catch (Exception ex) {}
				publishProgress(option);
			}
			return option;			
		}
	}

	private void msg(String s)
	{
		Toast.makeText(this, s,Toast.LENGTH_SHORT).show();
	}

	public void LoadInit()
	{
		// Non-null only when a previous instance passed its state on through
		// onRetainNonConfigurationInstance.
		Object data=getLastNonConfigurationInstance();		

    	if (data==null)
    	{		    		     	   
    		Bundle bundle = this.getIntent().getExtras();
    		if (bundle!=null)
    		{
    			String pathr=bundle.getString("url");
    			mUI.path.add(pathr);
    			mUI.ipath=0;
    		}
    	}
    	else
    	{
    		Object[] list=(Object[])data;
        	mUI=(UIP)list[0];
    	}
    	// Replaces the handler for all threads. It passes the exception on to the previous handler.
    	Thread.setDefaultUncaughtExceptionHandler(new cautch());
	}

	public void onResume() 
	{
		// A new task starts only when no loop is running; the old task's onPostExecute then leaves
		// mATb alone, because mAT now points to the new task.
		if (mATb!=START) mAT=new asyncTask().execute();
	    super.onResume();
	}

	public void onPause() 
	{            	
		// onResume starts a new task unless one is looping.
		mATb=WAITING;
		    	
	    super.onPause();
	}
	public class cautch implements Thread.UncaughtExceptionHandler
	{
		// the handler in place before this one, past an older one of this class; the last in line ends the process
		private final Thread.UncaughtExceptionHandler mdefault;
		public cautch()
		{
			Thread.UncaughtExceptionHandler h=Thread.getDefaultUncaughtExceptionHandler();
			mdefault=h instanceof cautch?((cautch)h).mdefault:h;
		}
        public void uncaughtException(Thread thread, Throwable ex)
        {
        	try
	        {
	        	File f=new File(OptionsFile.FOLDER_ERROR);
	        	if(!f.isDirectory()) f.mkdirs();
	        	// The file is replaced on each crash, and write errors are swallowed so that the
	        	// previous handler still runs.
	        	FileWriter fstream=new FileWriter(OptionsFile.FILE_PLAYER_ERROR);
	        	BufferedWriter out=new BufferedWriter(fstream);
	        	Writer result=new StringWriter();
	        	PrintWriter printWriter=new PrintWriter(result);
	        	ex.printStackTrace(printWriter);
	        	String stacktrace=result.toString();
	        	out.write(stacktrace+"\r\n\r\n");
	        	printWriter.close();
	        	out.close();
	        }catch(Exception ex2){}
        	if (mdefault!=null) mdefault.uncaughtException(thread, ex);
        }
    }
}
