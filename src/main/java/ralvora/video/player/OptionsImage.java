package ralvora.video.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;

public class OptionsImage {
	

	public static boolean isPathVideo(String msg) {

		// Path and id tags are both required. Title and description tags are optional.
		return msg.contains(OptionsFile.TAG_VIDEO1) && msg.contains(OptionsFile.TAG_VIDEO2)
				&& msg.contains(OptionsFile.TAG_IDVIDEO1) && msg.contains(OptionsFile.TAG_IDVIDEO2);
	}

	public static String getPathVideo(String msg) {
		String path = "";
		// Only the first occurrence of each tag is used. A missing or misordered tag pair leaves x
		// >= y and returns an empty string.
		int x = msg.indexOf(OptionsFile.TAG_VIDEO1) + OptionsFile.TAG_VIDEO1.length();
		int y = msg.indexOf(OptionsFile.TAG_VIDEO2);
		if (x < y) {
			path = msg.substring(x, y);
		}
		return path;
	}

	public static String getIdPathVideo(String msg) {
		String path = "";
		int x = msg.indexOf(OptionsFile.TAG_IDVIDEO1) + OptionsFile.TAG_IDVIDEO1.length();
		int y = msg.indexOf(OptionsFile.TAG_IDVIDEO2);
		if (x < y) {
			path = msg.substring(x, y);
		}
		return path;
	}

	public static String getTitlePathVideo(String msg) {
		String path = "";
		int x = msg.indexOf(OptionsFile.TAG_TITLEVIDEO1) + OptionsFile.TAG_TITLEVIDEO1.length();
		int y = msg.indexOf(OptionsFile.TAG_TITLEVIDEO2);
		if (x < y) {
			path = msg.substring(x, y);
		}
		return path;
	}

	public static String getDesPathVideo(String msg) {
		String path = "";
		int x = msg.indexOf(OptionsFile.TAG_DESVIDEO1) + OptionsFile.TAG_DESVIDEO1.length();
		int y = msg.indexOf(OptionsFile.TAG_DESVIDEO2);
		if (x < y) {
			path = msg.substring(x, y);
		}
		return path;
	}

	public static Bitmap getResizedBitmap(Bitmap bm) {
		int max = 360;

		int width = bm.getWidth();
		int height = bm.getHeight();

		// fit the longer side to max, keeping the aspect ratio
		int newWidth = width >= height ? max : (max * width) / height;
		// Integer division, so 1280x720 becomes 360x202.
		int newHeight = width >= height ? (max * height) / width : max;

		float scaleWidth = ((float)newWidth) / width;
		float scaleHeight = ((float)newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		// The input bitmap is recycled, so callers must not use it afterwards, unless
		// createBitmap gave it back as it is (an immutable bitmap already at size).
		if (resizedBitmap != bm) {
			bm.recycle();
		}
		return resizedBitmap;
	}

	public static Bitmap getBitmapFromPath(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		File f = new File(path);

		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	}

}
