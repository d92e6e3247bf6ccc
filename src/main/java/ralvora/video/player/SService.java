/*
 * A background Android service whose AsyncTask loop serves requests that other code queues through
 * put. Each pass sleeps (10 ms while bApp is set, 1000 ms otherwise), handles the head of mTASKo
 * by its option code, adds the result to mTASKi only when bApp is set, and then sends pending
 * messages stored by OptionsDB. The work covers MediaStore queries for videos and thumbnails,
 * encrypted exchanges through SServer, and downloading one video file while reporting progress in
 * the static fields mfile, msize, mpar and bfile. The loop runs only while mATb is START:
 * onPreExecute sets START, and onDestroy sets WAITING so the loop ends at its next check.
 */
package ralvora.video.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class SService  extends Service {
	/**
	 * Uncaught-exception handler that writes the stack trace to OptionsFile.FILE_SERVICE_ERROR and
	 * then hands the exception on to the handler it replaced.
	 */
	public class cautch implements Thread.UncaughtExceptionHandler{
		
		// the handler in place before this one, past an older one of this class; the last in line ends the process
		private final Thread.UncaughtExceptionHandler mdefault;
		/**
		 * Unwrapping an older cautch keeps repeated onStart calls, each of which installs a new
		 * one, from stacking handlers inside one another.
		 */
		public cautch(){
			Thread.UncaughtExceptionHandler h=Thread.getDefaultUncaughtExceptionHandler();
			mdefault=h instanceof cautch?((cautch)h).mdefault:h;
		}
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try{
				File f=new File(OptionsFile.FOLDER_ERROR);
				if(!f.isDirectory()){
					f.mkdirs();
				}
				// Opened without append, so only the most recent trace is kept.
				FileWriter fstream = new FileWriter(OptionsFile.FILE_SERVICE_ERROR);
				BufferedWriter out = new BufferedWriter(fstream);
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);
				String stacktrace = result.toString();
				out.write(stacktrace+"\r\n\r\n");
				printWriter.close();
				out.close();
			}catch (Exception ex2) {}
			if(mdefault!=null) mdefault.uncaughtException(thread, ex);
		}
	}
	/**
	 * Values of mATb; the loop in doInBackground runs only while it equals START.
	 */
	public static final int STOP=0;
	public static final int START=1;
	public static final int WAITING=2;
	
	/**
	 * Pause in milliseconds between loop passes; SLEEP2 is used while bApp is true.
	 */
	public static final int SLEEP=1000;
	public static final int SLEEP2=10;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so isRunning reports whether a service object is
	 * alive.
	 */
	private static SService instance = null;
	public static boolean isRunning() {
		return(instance!=null);
	}
	/**
	 * Requests waiting to be handled, taken oldest first; mTASKi receives the handled results.
	 */
	public static List<V.DATAi> mTASKo=new ArrayList<V.DATAi>();
	public static List<V.DATAi> mTASKi=new ArrayList<V.DATAi>();
	/**
	 * While false, handled results are dropped instead of being added to mTASKi, and the loop
	 * sleeps the longer SLEEP.
	 */
	public static boolean bApp=false;
	public static String mfile="";
	/**
	 * Expected byte count of the current download and bytes written so far; clearing bfile makes
	 * getFile stop early.
	 */
	public static int msize=0;
	public static int mpar=0;
	public static boolean bfile=false;
	/**
	 * Filled from OptionsDB.getPass before each message is sent.
	 */
	public String museri="";
	public String mpass="";
	@Override
	public IBinder onBind(Intent intent) {
		return(null);
	}
	@Override
	public void onCreate() {
		instance=this;
	}
	@Override
	public void onDestroy() {
		// Any value other than START ends the loop at its next check.
		mATb=WAITING;
		instance=null;
	}		
	private AsyncTask<String, String, String[]> mAT;
	private int mATb=STOP;
	@Override
	public void onStart(Intent intent, int startid) {
		// Each start launches a new loop task and installs a fresh cautch as the default handler.
		mAT=new asyncTask().execute();
		Thread.setDefaultUncaughtExceptionHandler(new cautch());
	}
	/**
	 * Downloads the URL in Di.object with a GET into FOLDER_DATA/videox.mp4, replacing any earlier
	 * file. Progress first reads 0 of 100 until a 200 reply arrives; any other status leaves it
	 * there and leaves the file untouched. With a content length of 5000, mpar then moves through
	 * 1024, 2048 and so on up to 5000 against an msize of 5000.
	 */
	public void getFile(V.DATAi Di){
		String url=(String)Di.object;
		
		msize=100;
		mpar=0;
		
		bfile=true;
		try {
			File fi=new File(OptionsFile.FOLDER_DATA);
			if(!fi.isDirectory()){
				fi.mkdirs();
			}
			
		    HttpContext httpContext = new BasicHttpContext();
	        CookieStore cookieStore = new BasicCookieStore();
	        httpContext.setAttribute(ClientContext.COOKIE_STORE,cookieStore);

	        HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget=new HttpGet(url);

	        HttpResponse  response = httpclient.execute(httpget,  httpContext);
	        
			int code = response.getStatusLine().getStatusCode();
			// Only HTTP 200 replies are saved.
			if (code == HttpURLConnection.HTTP_OK)
			{
			    long l=response.getEntity().getContentLength();
			    // getContentLength returns -1 when the reply states no length.
			    int size=(int)l;
			    String f=OptionsFile.FOLDER_DATA+File.separator+"videox"+".mp4";
			    File file=new File(f);
			    if(file.exists()){
			    	file.delete();
			    }
			    RandomAccessFile raf = new RandomAccessFile(f,"rw");
			    // a reply without a length (-1) is sized once all of it has arrived
			    if(size>=0){
			    	raf.setLength(size);
			    }
			    mfile=f;
			    msize=size>=0?size:Integer.MAX_VALUE;
			    InputStream is = response.getEntity().getContent();
			    // Opening this stream truncates the file that raf has just sized, so the length is
			    // set again after the first chunk; later writes fill that space in place.
			    FileOutputStream fos = new FileOutputStream(f);
			    byte[] buffer = new byte[1024];
			    int len2 = 0;
			    int ix=0;
			    // stops early when bfile is cleared
			    while( ((len2 = is.read(buffer)) > 0)&&bfile ) {
			    	ix+=len2;
			        fos.write(buffer, 0, len2);
			        mpar=ix;
			        // True only for the first chunk or chunks, while at most 1024 bytes have been
			        // written.
			        if(mpar<=1024&&size>=0){
			        	raf.setLength(size);
			        }
			    }
			    if(size<0){
			    	// Without a stated length msize stays at Integer.MAX_VALUE until here, then
			    	// becomes the byte count received.
			    	msize=ix;
			    }
			    // a download cut short stays short of msize
			    mpar=ix;
			    fos.close();
			    raf.close();
			    is.close();
			}
		} catch (Exception e1) {}
	}
	class asyncTask extends AsyncTask<String, String, String[]>{
		int count=0;
		NotificationManager notManager;
        Notification mynotification;
        PendingIntent contIntent;       
        @Override
		protected String[] doInBackground(String... args) {	
        	while(mATb==START){
        		try{
            		Thread.sleep(bApp?SLEEP2:SLEEP);
        		}catch(Exception e){}
        		Runtime.getRuntime().gc();
        		V.DATAi Di;
        		if(mTASKo.size()>0){
        			Di=mTASKo.get(0);
        			// A code that matches no case is removed without being handled or answered.
        			switch(Di.option){
	        			case V.INIT:{
	        				Di=getInit(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
	        			case V.VIDEOS:{
	        				Di=getVideos(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
	        			case V.IMAGE:{
	        				Di=getImage(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
	        			case V.PLAYLISTS:{
	        				Di=getPlayLists(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
	        			case V.PLAYVIDEO:{
	        				// The download blocks the loop until it ends or bfile is cleared, and
	        				// Di is passed on unchanged.
	        				getFile(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
	        			case V.REGISTER:{
	        				Di=getRegister(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
	        			case V.VIDEOSLIST:{
	        				Di=getVideosList(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
	        			case V.VIDEOIMAGE:{
	        				Di=getVideoImage(Di);
	        				if(bApp){
		        				mTASKi.add(Di);
	        				}
	        			}break;
        			}
        			// Removed only after handling, so the request stays at the head of mTASKi's
        			// source queue while it runs.
        			mTASKo.remove(0);
        		}
        		// Runs on every pass, even when no request was queued.
        		getMsgsTemp();
        		publishProgress(args);	        		
        	}
			return(args);
        }
		private V.DATAi getInit(V.DATAi Di){
			return(Di);
		}
		/**
		 * Queries every external video, sorted by the column chosen by VIDEOS.order, and fills
		 * VIDEOS.Listi. Each kept entry is inserted at the front, so the list ends in reverse of
		 * the query order; ascending DATE_ADDED therefore lists the newest first.
		 */
		private V.DATAi getVideos(V.DATAi Di){
			V.DATAVIDEOS VIDEOS=(V.DATAVIDEOS)Di.object;
			Uri uri=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] projection={MediaStore.Video.Media.DATA,
	    			MediaStore.Video.Media._ID,
	    			MediaStore.Video.Media.TITLE,
	    			MediaStore.Video.Media.DISPLAY_NAME,
	    			MediaStore.Video.Media.MIME_TYPE,
	    			MediaStore.Video.Media.DURATION,
	    			MediaStore.Video.Media.SIZE,
	    			MediaStore.Video.Media.DATE_ADDED
	    			};
			String orderBy="";
			switch(VIDEOS.order){
				case UIDATAV.ORDER_DATE: 
					orderBy=MediaStore.Video.Media.DATE_ADDED;
				break;
				case UIDATAV.ORDER_FOLDER:
					orderBy=MediaStore.Video.Media.DATA;
				break;
				case UIDATAV.ORDER_DURATION:
					orderBy=MediaStore.Video.Media.DURATION;
				break;
				case UIDATAV.ORDER_SIZE:
					orderBy=MediaStore.Video.Media.SIZE;
				break;
			}
			Cursor c=VIDEOS.context.getContentResolver().query(uri, projection, null, null, orderBy);
			List<String> Listi=new ArrayList<String>();
			if(c!=null){
				while(c.moveToNext()){
					int col=c.getColumnCount();
					VideoDATA VD=new VideoDATA();
					if(col>=0){
						VD.DATA=c.getString(0);
					}
					if(col>=1){
						VD._ID=c.getString(1);
					}
					if(col>=2){
						VD.TITLE=c.getString(2);
					}
					if(col>=3){
						VD.DISPLAY_NAME=c.getString(3);
					}
					if(col>=4){
						VD.MIME_TYPE=c.getString(4);
					}
					if(col>=5){
						VD.DURATION=c.getString(5);
					}
					if(col>=6){
						VD.SIZE=c.getString(6);
					}
					if(col>=7){
						VD.DATE_ADDED=c.getLong(7);
					}
					// Title becomes the group label for the chosen order: a date difference, the
					// parent folder name, a size title or a duration title.
					switch(VIDEOS.order){
						case UIDATAV.ORDER_DATE:{
							VD.Title=OptionsFile.getDateDif(VD.DATE_ADDED);
						}break;
						case UIDATAV.ORDER_FOLDER:{
							VD.Title=new File(VD.DATA).getParentFile().getName();
						}break;
						case UIDATAV.ORDER_SIZE:{
							VD.Title=OptionsFile.getSizeFileTitle(VD.SIZE);
						}break;
						case UIDATAV.ORDER_DURATION:{
							VD.Title=OptionsFile.getDurationTitle(VD.DURATION);
						}break;
					}
					
					File f=new File(VD.DATA);
					if(f.exists()){
						VD.DISPLAY_NAME=f.getName();
						VIDEOS.Listi.add(0,VD);
					}else{
						// When the file is gone, a replacement path stored in OptionsDB for this
						// media id is tried; an entry found in neither place is dropped.
						String path=OptionsDB.getPathVideoListTemp(VD._ID,getApplicationContext());
						if(!path.equals("")){
							f=new File(path);
							if(f.exists()){
								VD.DATA=path;
								VD.DISPLAY_NAME=f.getName();
								VIDEOS.Listi.add(0,VD);
							}
						}
					}
			    }
				c.close();
			}
			return(Di);
		}
		private V.DATAi getImage(V.DATAi Di){			
			V.DATAIMG IMG=(V.DATAIMG)Di.object;
			ContentResolver crThumb = getContentResolver();
			BitmapFactory.Options options=new BitmapFactory.Options();
			// A sample size of 1 asks for the thumbnail without downscaling.
			options.inSampleSize = 1;
			
			IMG.b= MediaStore.Video.Thumbnails.getThumbnail(crThumb, Integer.valueOf(IMG.ID), MediaStore.Video.Thumbnails.MINI_KIND, options);
			return(Di);
		}
		/**
		 * Sends each pending message from OptionsDB as tx, useri, pass, usero and msg parameters.
		 * A message naming a video path goes through putVideo with the video and its thumbnail;
		 * any other goes through put. A message is marked with updOkMsg only when the parsed reply
		 * is valid, and otherwise stays unmarked.
		 */
		private void getMsgsTemp(){ 
			List<V.DATAMSG> List=OptionsDB.getMsgsTemp(getApplicationContext());
			for(int i=0;i<List.size();i++){
				String s[]=OptionsDB.getPass(getApplicationContext());
				museri=s[0];
				mpass=s[1];
				String msg=List.get(i).msg;
				if(OptionsImage.isPathVideo(msg)){
					String path=OptionsImage.getPathVideo(msg);
					String txt="tx="+URLEncoder.encode("sendaddvideo")+"&useri="+URLEncoder.encode(museri)+"&pass="+URLEncoder.encode(mpass)+"&usero="+URLEncoder.encode(List.get(i).usero)+"&msg="+URLEncoder.encode(msg);
					String s1=SServer.putVideo(txt,path,getImageVideoPath(path));
					V.DATAAdd Do=new V().new DATAAdd(s1);
					if(Do.valid){
						OptionsDB.updOkMsg(List.get(i).id,getApplicationContext());
					}
				}else{
					String txt="tx="+URLEncoder.encode("send")+"&useri="+URLEncoder.encode(museri)+"&pass="+URLEncoder.encode(mpass)+"&usero="+URLEncoder.encode(List.get(i).usero)+"&msg="+URLEncoder.encode(msg);
					String s1=SServer.put(txt);
					V.DATA1 Do=new V().new DATA1(s1);
					if(Do.valid){
						OptionsDB.updOkMsg(List.get(i).id,getApplicationContext());
					}
				}
			}
		}
		/**
		 * Scans the videos for the row whose DATA equals path and returns its MICRO_KIND
		 * thumbnail, or null when no row matches.
		 */
		private Bitmap getImageVideoPath(String path){
			Bitmap b=null;
			Uri uri=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] projection={MediaStore.Video.Media.DATA,
	    			MediaStore.Video.Media._ID,
	    			MediaStore.Video.Media.TITLE,
	    			MediaStore.Video.Media.DISPLAY_NAME,
	    			MediaStore.Video.Media.MIME_TYPE,
	    			MediaStore.Video.Media.DURATION,
	    			MediaStore.Video.Media.SIZE
	    			};
			String orderBy=MediaStore.Video.Media.DATE_ADDED;
			Cursor c=getApplicationContext().getContentResolver().query(uri, projection, null, null, orderBy);
			if(c!=null){
				while(c.moveToNext()){
					if(c.getString(0).equals(path)){
						String id=c.getString(1);
						ContentResolver crThumb = getContentResolver();
						BitmapFactory.Options options=new BitmapFactory.Options();
						options.inSampleSize = 1;
						b= MediaStore.Video.Thumbnails.getThumbnail(crThumb, Integer.valueOf(id), MediaStore.Video.Thumbnails.MICRO_KIND, options);
						break;
					}
			    }
				c.close();
			}
			return(b);
		}
		private V.DATAi getPlayLists(V.DATAi Di){
			V.DATAIMG object=(V.DATAIMG) Di.object;
			Di.object=object;
			return(Di);
		}
		/**
		 * Sends object.ss with the bitmap as a multipart POST and replaces Di.object with the
		 * reply parsed into DATAR.
		 */
		private V.DATAi getRegister(V.DATAi Di){
			V.DATAIMGR object=(V.DATAIMGR) Di.object;
			String s=SServer.put2(object.ss,object.bitmap);
			Di.object=new V().new DATAR(s,getApplicationContext());
			return(Di);
		}
		
		/**
		 * Di.object holds the request text; the reply is parsed into DATAV and replaces it.
		 */
		private V.DATAi getVideosList(V.DATAi Di){
			String ss=(String)Di.object;
			String s=SServer.put(ss);
			Di.object=new V().new DATAV(s,getApplicationContext());
			return(Di);
		}
		/**
		 * Fetches an image from the server with a GET carrying the encrypted object.ss and decodes
		 * it as a bitmap. The id is copied so the result can be matched to its request, and b
		 * stays null when the fetch or the decoding fails.
		 */
		private V.DATAi getVideoImage(V.DATAi Di){
			V.DATAIMG2 object=(V.DATAIMG2) Di.object;
			V.DATAIMG2 DDo=new V().new DATAIMG2();
			String s2 = Encryption.encripta(object.ss);
			s2 = URLEncoder.encode(s2);
			s2 = SServer.URL+"d="+s2;
			DDo.id=object.id;
			try {
				URL urlb=new URL(s2);
				InputStream is=urlb.openConnection().getInputStream();
				DDo.b = BitmapFactory.decodeStream(is);
				is.close();
		    } catch (Exception e) {}
			// the request is logged only when no image came back
			if(DDo.b==null) try{
	    		File f=new File(OptionsFile.FOLDER_ERROR);
				if(!f.isDirectory()){
					f.mkdirs();
				}
				// Writes to the same file that SServer.putVideo uses and replaces its contents.
				FileWriter fstream = new FileWriter(OptionsFile.FILE_SERVER_ERROR);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(object.ss+"\r\n\r\n");
				out.close();
			}catch (Exception ex) {}
			Di.object=DDo;
			return(Di);
		}
		@Override
        protected void onProgressUpdate(String... values) {
        }
		/**
		 * mATb starts at STOP, so the loop can only run because this sets START before
		 * doInBackground begins.
		 */
		@Override
		protected void onPreExecute() {
			notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mynotification = new Notification(R.drawable.ic_launcher, "Video Player", System.currentTimeMillis());
			mynotification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent resultIntent = new Intent(SService.this, MainActivity.class);
			contIntent=PendingIntent.getActivity(SService.this, 0, resultIntent, 0);
			mATb=START;
		}
		@Override
		protected void onPostExecute(String[] args) {
			// Runs once the loop has left START and returned.
			mATb=STOP;
		}
	}
	public static void put(V.DATAi Di){
		mTASKo.add(Di);
	}
	/**
	 * Adds straight to the result queue without passing through the loop.
	 */
	public static void put2(V.DATAi Di){
		mTASKi.add(Di);
	}
}
