/*
 * Static helpers for a video player: they turn timestamps, millisecond positions and byte counts
 * into short display strings, build the app's folder and file paths, find a secondary storage
 * root, fetch a MediaStore video thumbnail and save a bitmap to a fixed JPEG, and rename, move or
 * delete video files. The file operations catch their own exceptions and report through a
 * FileValid holder with a success flag, a user message and, on success, the resulting path. The
 * tag pairs mark fields inside a message string that OptionsImage checks for and cuts out.
 */
package ralvora.video.player;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;

public class OptionsFile {

	
	/**
	 * OptionsImage takes the text between the first opening tag and the first closing tag of a
	 * pair, and isPathVideo needs both the video and idvideo pairs present.
	 */
	public static final String TAG_VIDEO1 = "<video.ralvora.video.player>";
	public static final String TAG_VIDEO2 = "</video.ralvora.video.player>";
	
	public static final String TAG_IDVIDEO1 = "<idvideo.ralvora.video.player>";
	public static final String TAG_IDVIDEO2 = "</idvideo.ralvora.video.player>";
	
	public static final String TAG_TITLEVIDEO1 = "<titlevideo.ralvora.video.player>";
	public static final String TAG_TITLEVIDEO2 = "</titlevideo.ralvora.video.player>";
	
	public static final String TAG_DESVIDEO1 = "<desvideo.ralvora.video.player>";
	public static final String TAG_DESVIDEO2 = "</desvideo.ralvora.video.player>";
	
	
	/**
	 * Read once when the class loads, and every folder and file path below is built from it.
	 */
	public static final String SDCARD = Environment.getExternalStorageDirectory().toString();
	
	public static final String FOLDER_DATA = 
			SDCARD + File.separator + "ralvora.video.player" + 
			File.separator + "ralvora" + 
			File.separator + "data";
	
	public static final String FOLDER_ERROR = 
			SDCARD + File.separator + "ralvora.video.player" + 
			File.separator + "ralvora" + 
			File.separator + "error";
	
	/**
	 * A single fixed path, so each getImg call overwrites the previous image.
	 */
	public static final String FILE_IMG = FOLDER_DATA + File.separator + "dataimg.jpg";
	public static final String FILE_MAIN_ERROR = FOLDER_ERROR + File.separator + "main_error.txt";
	public static final String FILE_SERVICE_ERROR = FOLDER_ERROR + File.separator + "service_error.txt";
	public static final String FILE_SERVER_ERROR = FOLDER_ERROR + File.separator + "server_error.txt";
	public static final String FILE_PLAYER_ERROR = FOLDER_ERROR + File.separator + "player_error.txt";
	
	public static final String EXT_MP4 = ".mp4";		
	
	/**
	 * Returns "Today", "N Days ago", "N Months ago" or "N Years ago"; exactly 24 hours apart still
	 * gives "Today" because the day check is strict.
	 */
	public static String getDateDif(long ldate) {
		long lminute = 60 * 1000;
		long lday = lminute * 60 * 24;
		
		
		// ldate is taken as seconds since the epoch and scaled to milliseconds.
		long l1 = ldate * 1000;
		Date d = new Date(l1);
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(d);
		
		Date d2 = new Date();
		long l2 = d2.getTime();
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(d2);
		
		long ldif = Math.abs(l1 - l2);
		String dif = "Today"; 
		if (ldif > lday) {
			int day = (int)(ldif / lday);
			dif = day + " Day" + (day == 1 ? "" : "s") + " ago";
		}
		
		// Each later check overrides the earlier one, so a whole month back replaces the day count
		// and a whole year back replaces both; a few days into the previous month stay days.
		ldif = (cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR)) * 12 + cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH)
				- (cal2.get(Calendar.DAY_OF_MONTH) < cal1.get(Calendar.DAY_OF_MONTH) ? 1 : 0);
		if (ldif >= 1) {
			dif = ldif + " Month" + (ldif == 1 ? "" : "s") + " ago";
		}
		
		// Whole months become years by integer division: 14 months gives "1 Year ago", 11 months
		// leaves "11 Months ago".
		ldif = ldif / 12;
		if (ldif >= 1) {
			dif = ldif + " Year" + (ldif == 1 ? "" : "s") + " ago";
		}
		
		return dif;
	}
	
	
	
	/**
	 * Positions in milliseconds become mm:ss packed as minutes*100+seconds, padded and cut to 4
	 * digits; pos=125000 gives 205, "0205", "02:05". From 100 minutes on, the leading digits are
	 * dropped, so 100 minutes shows "00:00".
	 */
	@SuppressLint("DefaultLocale")
	public static String getTime(int pos, int tot) {		
		int p = pos/1000;
		int t = tot/1000;
		
		p = p/60 * 100 + (p%60);
		t = t/60 * 100 + (t%60);
		String sp = "0000" + p;
		String st = "0000" + t;
		sp = sp.substring(sp.length()-4, sp.length());
		st = st.substring(st.length()-4, st.length());
		
		return  sp.substring(0, 2) + ":" + sp.substring(2, 4) + 
				" / " +
				st.substring(0, 2) + ":" + st.substring(2, 4);
	}
	
	
	/**
	 * Same mm:ss packing as getTime for one millisecond count given as text; text that does not
	 * parse as an int, or null, gives "".
	 */
	@SuppressLint("DefaultLocale")
	public static String getDuration(String pos) {
		String data = "";
		
		try {
			int p = Integer.valueOf(pos).intValue()/1000;		
			p = p/60 * 100 + (p%60);		
			String sp = "0000" + p;			
			sp = sp.substring(sp.length()-4, sp.length());		
			
			data = sp.substring(0, 2) + ":" + sp.substring(2, 4);
			
		} catch (Exception e) {
			
		}
		
		
		
		return data;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getDurationTitle(String pos) {
		String data = "";
		
		try {
			// Whole minutes, truncated, so anything under 60 seconds gives "0 minutes".
			int p = Integer.valueOf(pos).intValue()/1000;		
			p = p/60;		
			data = p + " minutes";
			
		} catch (Exception e) {
			
		}
		
		
		
		return data;
	}
	
	/**
	 * Byte count as text, shown in units of 10,000 bytes: 12,345,678 gives 1234, "12.34 Mb". Below
	 * 10,000 bytes it switches to units of 10 bytes: 5,678 gives "05.67 Kb"; below 10 bytes the
	 * result is "". From 100,000,000 bytes on the leading digits are dropped, and values past the
	 * int range give "".
	 */
	@SuppressLint("DefaultLocale")
	public static String getSizeFile(String pos) {
		
		String data = "";
		
		try {
			int p = Integer.valueOf(pos).intValue()/10000;				
			String sp = "0000" + p;			
			sp = sp.substring(sp.length()-4, sp.length());			
			data = sp.substring(0, 2) + "." + sp.substring(2, 4) + " Mb";
			
			if (p == 0) {
				
				p = Integer.valueOf(pos).intValue()/10;				
				sp = "0000" + p;			
				sp = sp.substring(sp.length()-4, sp.length());			
				data = sp.substring(0, 2) + "." + sp.substring(2, 4) + " Kb";
				
				if (p == 0) {
					data = ""; 
				}
				
			}
			
			
		} catch (Exception e) {
			
		}
		
		return data;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getSizeFileTitle(String pos) {
		
		String data = "";
		
		try {
			// Keeps only the first two of the four padded digits: 12,345,678 gives "12 Mb".
			int p = Integer.valueOf(pos).intValue()/10000;				
			String sp = "0000" + p;			
			sp = sp.substring(sp.length()-4, sp.length());			
			data = sp.substring(0, 2) + " Mb";
		} catch (Exception e) {
			
		}
		
		return data;
	}
	
	/**
	 * When SECONDARY_STORAGE is unset, new File(null) throws and the catch returns false; a
	 * directory that can be listed counts as valid even if it is empty.
	 */
	public static boolean validSdcard() {
		boolean b = false;
		try {
			String s = System.getenv("SECONDARY_STORAGE");
			if (new File(s).exists()) {				
				String[] list = new File(s).list(new FilenameFilter() {
					public boolean accept(File dir, String filename) {				
						return (new File (dir, filename).isDirectory());
					}
				});
				if (list != null) {
					b = true;
				}
			}
		} catch (Exception e) {
			b = false;
		}
		return b;
	}
	
	/**
	 * Same check as validSdcard, but returns the path itself, or "" when the check fails.
	 */
	public static String getSdcard() {
		String sdcard = "";
		try {
			String s = System.getenv("SECONDARY_STORAGE");
			if (new File(s).exists()) {				
				String[] list = new File(s).list(new FilenameFilter() {
					public boolean accept(File dir, String filename) {				
						return (new File (dir, filename).isDirectory());
					}
				});
				if (list != null) {
					sdcard = s;
				}
			}
		} catch (Exception e) {}
		return sdcard;
	}
	
	
	@SuppressWarnings("deprecation")
	public static Bitmap getImage(String ID, Context context) {
		ContentResolver crThumb = context.getContentResolver(); 
		BitmapFactory.Options options=new BitmapFactory.Options(); 
		options.inSampleSize = 1; 
		return MediaStore.Video.Thumbnails.getThumbnail(crThumb, Integer.valueOf(ID).intValue() , MediaStore.Video.Thumbnails.MINI_KIND, options);
	}
	
	/**
	 * Returns FILE_IMG whether or not the write succeeded, because every step swallows its
	 * exception.
	 */
	public static String getImg(Bitmap bitmap) {
		String img = FILE_IMG;
		try {
			(new File(img)).delete();
		} catch (Exception e) {}
		try {
			File f = new File(FOLDER_DATA);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
		} catch (Exception e2) {}
		
		try {
			// The finally block closes the stream even when compress throws.
			FileOutputStream out = new FileOutputStream(img);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {}
		
		
		return img;		
	}
	
	/**
	 * Same packing as getTime, but the two times are joined by "/" with no spaces.
	 */
	@SuppressLint("DefaultLocale")
	public static String getTime_V(int pos, int tot) {		
		int p = pos/1000;
		int t = tot/1000;
		
		p = p/60 * 100 + (p%60);
		t = t/60 * 100 + (t%60);
		String sp = "0000" + p;
		String st = "0000" + t;
		sp = sp.substring(sp.length()-4, sp.length());
		st = st.substring(st.length()-4, st.length());
		
		return  sp.substring(0, 2) + ":" + sp.substring(2, 4) + 
				"/" +
				st.substring(0, 2) + ":" + st.substring(2, 4);
	}
	
	
	/**
	 * Both byte counts use the 10,000-byte units of getSizeFile: 50,000 of 123,456 gives
	 * "00.05/00.12 Mb".
	 */
	@SuppressLint("DefaultLocale")
	public static String getDownload_V(int pos, int tot) {
		String data = ""; 				
		int p = pos/10000;				
		int t = tot/10000;	
				
		String sp = "0000" + p;			
		String st = "0000" + t;	
		sp = sp.substring(sp.length()-4, sp.length());			
		st = st.substring(st.length()-4, st.length());	
				
		data = sp.substring(0, 2) + "." + sp.substring(2, 4) + "/" + st.substring(0, 2) + "." + st.substring(2, 4) + " Mb";
		
		
		return data;
	}


	@SuppressLint("DefaultLocale")
	public static FileValid fileRename (String file, String name, String id, Context context) {
		// FileValid is a non-static inner class, so an OptionsFile instance is needed to create
		// it.
		FileValid FV = new OptionsFile().new FileValid();
		String msg = FV.msg;
		boolean b = FV.b;		
		
		try {
			File f1 = new File(file);
			File ff = f1.getParentFile();
			String sff = ff.getAbsolutePath();
			String s = "";
			if (isExtFileMP4(name)) {
				s = name;
			} else {
				s = name + OptionsFile.EXT_MP4;
			}
			String sf2 = sff + File.separator + s;
			File f2 = new File(sf2);
			if (f2.exists()) {
				b = false;	
				msg = "Sry, the video already exists";
			} else {
				// a rename that fails goes to the catch below
				if (!f1.renameTo(f2)) {
					throw new Exception();
				}
				b = true;			
				msg = "The video has been renamed";
				FV.s = sf2;
				OptionsDB.saveVideoListTemp(id, sf2, context);
			}
		} catch (Exception e) {
			b = false;	
			msg = "Sry, the video could not be renamed";
		}
		FV.msg = msg;
		FV.b = b;
		
		return FV;
	}
	
	/**
	 * Moves the file into FOLDER_DATA under a generated name like vid123.dat, so it no longer ends
	 * in .mp4; on success FV.s holds that path.
	 */
	public static FileValid filePrivate(String file) {
		FileValid FV = new OptionsFile().new FileValid();
		String msg = FV.msg;
		boolean b = FV.b;
		String sf2 = "";
		try {
			File f = new File(FOLDER_DATA);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			
			File f1 = new File(file);
			
			// createTempFile creates an empty file with a unique name, which the rename then
			// replaces; if the rename fails, it is deleted and the catch reports the failure.
			sf2 = File.createTempFile("vid", ".dat", new File(FOLDER_DATA)).getAbsolutePath();
			File f2 = new File(sf2);
			
			if (!f1.renameTo(f2)) {
				f2.delete();
				throw new Exception();
			}
			b = true;			
			msg = "The video has been deprived";
			FV.s = sf2;
		} catch (Exception e) {
			b = false;	
			msg = "Sry, the video could not be deprived";
		}
		FV.msg = msg;
		FV.b = b;
		
		return FV;
	}

	public static boolean isExtFileMP4(String name) {
		boolean b = false;
		String ext = getExtFile(name);
		if (ext.equals(OptionsFile.EXT_MP4)) {
			b = true;
		}
		return b;
	}
	
	/**
	 * Takes the text after the last dot and lowers the case of MP4 variants only: "a.MP4" gives
	 * ".mp4", a name without a dot such as "clip" gives ".clip", and "a." gives ".a" because split
	 * drops trailing empty parts.
	 */
	public static String getExtFile(String name) {
		String ext = "";
		String[] arr = name.split("\\.");
		if (arr.length > 0) {			 
			ext = "." + arr[arr.length-1];
		}
		ext = ext.replace(".Mp4", ".mp4");
		ext = ext.replace(".mP4", ".mp4");
		ext = ext.replace(".MP4", ".mp4");
		
		return ext;
	}

	/**
	 * A file that is already missing also counts as success, with the same message.
	 */
	public static FileValid fileDelete(String file) {
		FileValid FV = new OptionsFile().new FileValid();
		String msg = FV.msg;
		boolean b = FV.b;		
		
		try {
			File f1 = new File(file);
			if (f1.exists()) {
				// a delete that fails goes to the catch below
				if (!f1.delete()) {
					throw new Exception();
				}
				b = true;
				msg = "the video has been deleted";
				
			} else {
				b = true;
				msg = "the video has been deleted";
				
			}
			
		} catch (Exception e) {
			b = false;	
			msg = "Sry, the video could not be deleted";
		}
		FV.msg = msg;
		FV.b = b;
		
		return FV;
	}
	
	/**
	 * b is the success flag, msg is text for the user, and s is the resulting path, left "" unless
	 * a rename or move succeeded.
	 */
	public class FileValid {
		public boolean b = false;
		public String msg = "";
		public String s = "";
	}
}
