/*
 * Stand-in for the phone's media store (a device part). Registered for authority "media" with
 * Robolectric.setupContentProvider, it answers MediaStore.Video.Media.EXTERNAL_CONTENT_URI queries
 * with the video files given to add(), ordered by the column named in the sort order.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Answers queries from static lists that add() fills and clear() empties, so every instance sees
 * the same rows.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final List<File> files = new ArrayList<File>();
	private static final List<Long> durations = new ArrayList<Long>();

	/** Adds a video file; its _ID is its place in the order of adding, from 1. */
	public static void add(File file, long durationMillis) {
		files.add(file);
		durations.add(durationMillis);
	}

	public static void clear() {
		files.clear();
		durations.clear();
	}

	private static Object column(String name, int i) {
		File f = files.get(i);
		if (name.equals(MediaStore.Video.Media.DATA)) return f.getPath();
		if (name.equals(MediaStore.Video.Media._ID)) return (long) i + 1;
		if (name.equals(MediaStore.Video.Media.TITLE)) return f.getName().replaceFirst("\\.[^.]*$", "");
		if (name.equals(MediaStore.Video.Media.DISPLAY_NAME)) return f.getName();
		if (name.equals(MediaStore.Video.Media.MIME_TYPE)) return URLConnection.guessContentTypeFromName(f.getName());
		if (name.equals(MediaStore.Video.Media.DURATION)) return durations.get(i);
		if (name.equals(MediaStore.Video.Media.SIZE)) return f.length();
		if (name.equals(MediaStore.Video.Media.DATE_ADDED)) return f.lastModified() / 1000;
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, final String sortOrder) {
		// Unlike the platform media store, this query ignores selection and selectionArgs, and it
		// reads sortOrder as a single column name sorted ascending.
		if (!MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) return null;
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < files.size(); i++) {
			order.add(i);
		}
		if (sortOrder != null && sortOrder.length() > 0) {
			Collections.sort(order, new Comparator<Integer>() {
				@SuppressWarnings({"unchecked", "rawtypes"})
				public int compare(Integer a, Integer b) {
					return ((Comparable) column(sortOrder, a)).compareTo(column(sortOrder, b));
				}
			});
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i : order) {
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				row[c] = column(projection[c], i);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
