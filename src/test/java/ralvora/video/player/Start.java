/*
 * Used by hand rather than as a check: it loads every file of the folder given in -Dvideos into
 * the media store, opens MainActivity, and lets it run for four seconds. It then prints the tabs
 * and each row and saves a drawing of the whole window.
 */
package ralvora.video.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.MediaStoreProvider;

/**
 * Starts the app as Android would, under Robolectric, on the video files of -Dvideos=FOLDER:
 * mvn test -Dtest=Start -Dvideos=FOLDER. Prints what the screen shows and saves it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host {
	@Test
	public void start() throws Exception {
		// If the folder is missing, listFiles returns null and the sort below throws.
		File[] files = new File(System.getProperty("videos")).listFiles();
		// Sorting keeps the insertion order the same from run to run.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile()) MediaStoreProvider.add(f, 0);
		}
		MainActivity main = open(MainActivity.class, null);
		// The condition is never true, so this just runs the looper for four seconds of real time.
		until(() -> false, 4000);

		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.mlinear1);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			System.out.println("tab: " + text(tabs.getChildAt(i), R.id.tabtext1));
		}
		for (View row : rows(main, 0)) {
			// A row without a title view is a plain TextView, such as the row that loads more.
			if (row.findViewById(R.id.tab1itext1) == null) {
				System.out.println("row: " + ((TextView) row).getText());
				continue;
			}
			if (row.findViewById(R.id.tab1itext3).getVisibility() == View.VISIBLE) {
				System.out.println("[" + text(row, R.id.tab1itext3) + "]");
			}
			System.out.println("row: " + text(row, R.id.tab1itext1) + " | " + text(row, R.id.tab1itext2));
		}

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels.
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/start.png");
	}

}
