/*
 * Tests the Videos tab through Host: videos are placed in the media store with chosen sizes,
 * durations and ages, and the test waits for the rows MainActivity builds from them. It then
 * follows what each row leads to: the player, ordering, renaming, deleting, the loading animation,
 * starting at boot, and the crash log files. Ages are in seconds back from now, so a lower age
 * means a newer video and an earlier row.
 */
package ralvora.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Videos tab and what its rows lead to. */
public class VideosTest extends Host {
	private MainActivity main;

	/**
	 * Rows fill in from a background load, so this waits for the expected count.
	 */
	private void openMain(int rows) throws Exception {
		main = open(MainActivity.class, null);
		assertTrue(until(() -> rows(main, 0).size() == rows, 10000));
	}

	/** Each row as "[title] name | details", the title only where the row shows it. */
	private List<String> shown() {
		List<String> l = new ArrayList<String>();
		for (View row : rows(main, 0)) {
			if (row.findViewById(R.id.tab1itext1) == null) {
				l.add("more");
				continue;
			}
			boolean titled = row.findViewById(R.id.tab1itext3).getVisibility() == View.VISIBLE;
			l.add((titled ? "[" + text(row, R.id.tab1itext3) + "] " : "") + text(row, R.id.tab1itext1) + " | " + text(row, R.id.tab1itext2));
		}
		return l;
	}

	@Test
	public void startShowsTheTabsTheBannerAndStartsTheService() throws Exception {
		main = open(MainActivity.class, null);
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.mlinear1);
		assertEquals("Videos", text(tabs.getChildAt(0), R.id.tabtext1));
		assertEquals("+Social", text(tabs.getChildAt(1), R.id.tabtext1));
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
		// Opening the activity through Host also starts the service it asked for.
		assertTrue(SService.isRunning());

		tab(main, 1);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.mpager1)).getCurrentItem());
		// Each tab's tablayout1 marker is visible only under the selected tab.
		assertEquals(View.INVISIBLE, tabs.getChildAt(0).findViewById(R.id.tablayout1).getVisibility());
		assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById(R.id.tablayout1).getVisibility());
	}

	@Test
	public void loadingShowsTheEightFramesInTurn() throws Exception {
		withService = false; // nothing answers, so the list stays loading
		main = open(MainActivity.class, null);
		ImageView loading = (ImageView) main.findViewById(R.id.mimage2);
		List<Integer> seen = new ArrayList<Integer>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 5000;
		while (seen.size() < 10 && System.currentTimeMillis() < end) {
			// Calling idle would run many ticks at once, so the test sleeps until a task is posted
			// and then runs exactly one.
			if (looper.isIdle()) {
				Thread.sleep(1);
				continue;
			}
			looper.runOneTask(); // one tick of the activity's loop at a time
			int id = shadowOf(loading.getDrawable()).getCreatedFromResId();
			// Only changes of frame are recorded, so ten entries mean all eight frames in order
			// followed by a wrap to the first two.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != id) seen.add(id);
		}
		assertEquals(Arrays.asList(R.drawable.iloading01, R.drawable.iloading02, R.drawable.iloading03, R.drawable.iloading04,
				R.drawable.iloading05, R.drawable.iloading06, R.drawable.iloading07, R.drawable.iloading08,
				R.drawable.iloading01, R.drawable.iloading02), seen);
	}

	@Test
	public void listsNewestFirstUnderDateTitlesSixteenAtATime() throws Exception {
		// The ages are 400 days for old and 17 down to 1 second for va to vq, so vq is newest and
		// va is oldest of the seventeen.
		File old = video("old.mp4", 5120, 59000, 400 * 86400L);
		for (int i = 0; i < 17; i++) {
			video("v" + (char) ('a' + i) + ".mp4", 20000, 125000, 17 - i);
		}
		openMain(17);
		List<String> rows = shown();
		// Only the first row under a date shows the title; 20000 bytes reads as "00.02 Mb".
		assertEquals("[Today] vq.mp4 | 02:05 , 00.02 Mb", rows.get(0));
		assertEquals("vp.mp4 | 02:05 , 00.02 Mb", rows.get(1));
		assertEquals("vb.mp4 | 02:05 , 00.02 Mb", rows.get(15));
		// Sixteen videos are followed by the row that loads more.
		assertEquals("more", rows.get(16));

		main.findViewById(R.id.tab1scroll1).scrollTo(0, 400);
		// Running delayed tasks for 200 ms lets a check that waits for the scroll to stop fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The next page adds va and old in place of the "more" row.
		assertTrue(until(() -> rows(main, 0).size() == 18, 5000));
		rows = shown();
		assertEquals("va.mp4 | 02:05 , 00.02 Mb", rows.get(16));
		// The expected title is computed with getDateDif, so the test does not depend on the date
		// it runs.
		assertEquals("[" + OptionsFile.getDateDif(old.lastModified() / 1000) + "] old.mp4 | 00:59 , 05.12 Kb", rows.get(17));
	}

	@Test
	public void ordersByFolderThenDuration() throws Exception {
		video("a/one.mp4", 100, 60000, 3);
		video("b/two.mp4", 100, 200000, 2);
		video("a/three.mp4", 100, 125000, 1);
		openMain(3);
		main.findViewById(R.id.mimage4).performClick();
		// Sort item 1 groups by folder, b first, and orders by longer duration within a folder;
		// the folder name titles only the first row of each group.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(until(() -> shown().get(0).startsWith("[b] two.mp4"), 5000));
		assertEquals(Arrays.asList("[b] two.mp4 | 03:20 , 00.10 Kb", "[a] three.mp4 | 02:05 , 00.10 Kb", "one.mp4 | 01:00 , 00.10 Kb"), shown());

		main.findViewById(R.id.mimage4).performClick();
		// Sort item 2 titles every row with its whole minutes: 200 s reads as 3, 125 s as 2, 60 s
		// as 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(until(() -> shown().get(0).startsWith("[3 minutes]"), 5000));
		assertEquals(Arrays.asList("[3 minutes] two.mp4 | 03:20 , 00.10 Kb", "[2 minutes] three.mp4 | 02:05 , 00.10 Kb",
				"[1 minutes] one.mp4 | 01:00 , 00.10 Kb"), shown());
	}

	@Test
	public void thumbnailPlaysTheWholeList() throws Exception {
		// Newest first, the rows are c, b, a, so row 1 is b.
		File a = video("a.mp4", 100, 1000, 3), b = video("b.mp4", 100, 1000, 2), c = video("c.mp4", 100, 1000, 1);
		openMain(3);
		// The click target is the thumbnail, so the test waits for it to load.
		assertTrue(until(() -> ((ImageView) rows(main, 0).get(1).findViewById(R.id.tab1iimage1)).getDrawable() != null, 5000));
		rows(main, 0).get(1).findViewById(R.id.tab1iimage1).performClick();
		Player player = (Player) openNext();
		VideoView video = (VideoView) player.findViewById(R.id.pvideo1);
		assertEquals(b.getPath(), shadowOf(video).getVideoPath());
		assertTrue(until(() -> text(player.getWindow().getDecorView(), R.id.ptext2).equals("2/3"), 2000));

		// pimage3 goes from b to a, the last video, then wraps to c; pimage2 then steps back to a,
		// which is 3 of 3.
		player.findViewById(R.id.pimage3).performClick();
		assertEquals(a.getPath(), shadowOf(video).getVideoPath());
		player.findViewById(R.id.pimage3).performClick();
		assertEquals(c.getPath(), shadowOf(video).getVideoPath());
		player.findViewById(R.id.pimage2).performClick();
		assertEquals(a.getPath(), shadowOf(video).getVideoPath());
		assertTrue(until(() -> text(player.getWindow().getDecorView(), R.id.ptext2).equals("3/3"), 2000));
	}

	@Test
	public void optionsPlayPlaysThatVideoAlone() throws Exception {
		video("a.mp4", 100, 1000, 2);
		File b = video("b.mp4", 100, 1000, 1);
		openMain(2);
		// Options item 0 plays only the chosen video, so the counter reads 1/1.
		options(main, 0, 0);
		Player player = (Player) openNext();
		assertEquals(b.getPath(), shadowOf((VideoView) player.findViewById(R.id.pvideo1)).getVideoPath());
		assertTrue(until(() -> text(player.getWindow().getDecorView(), R.id.ptext2).equals("1/1"), 2000));
	}

	private void rename(int row, String name) {
		// Options item 2 opens the name dialog.
		options(main, row, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.tab1ibedit1)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirm posted, so the toast and row are updated before the caller checks
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void renameMovesTheFileUnlessTheNameIsTaken() throws Exception {
		File a = video("m/a.mp4", 100, 1000, 2), b = video("m/b.mp4", 100, 1000, 1);
		openMain(2);
		// Row 0 is b, the newest; the new name keeps the .mp4 extension on disk.
		rename(0, "c");
		assertFalse(b.exists());
		assertTrue(new File(b.getParent(), "c.mp4").exists());
		assertEquals("c", text(rows(main, 0).get(0), R.id.tab1itext1));
		assertEquals("The video has been renamed", ShadowToast.getTextOfLatestToast());

		// Renaming a to "c.mp4" clashes with the file just made, so nothing moves.
		rename(1, "c.mp4");
		assertTrue(a.exists());
		assertEquals("a.mp4", text(rows(main, 0).get(1), R.id.tab1itext1));
		assertEquals("Sry, the video already exists", ShadowToast.getTextOfLatestToast());

		a.delete(); // gone behind the app's back, so neither a rename nor a move can take it
		rename(1, "d");
		assertEquals("a.mp4", text(rows(main, 0).get(1), R.id.tab1itext1));
		assertEquals("Sry, the video could not be renamed", ShadowToast.getTextOfLatestToast());
		assertFalse(OptionsFile.filePrivate(a.getPath()).b);
	}

	@Test
	public void deleteRemovesTheFileAndItsRow() throws Exception {
		// Newest first, the rows are zulu, yankee, xray, so row 1 is yankee.
		File x = video("xray.mp4", 100, 1000, 3), y = video("yankee.mp4", 100, 1000, 2), z = video("zulu.mp4", 100, 1000, 1);
		openMain(3);
		delete(1);
		assertFalse(y.exists());
		assertEquals(Arrays.asList("[Today] zulu.mp4 | 00:01 , 00.10 Kb", "xray.mp4 | 00:01 , 00.10 Kb"), shown());
		assertEquals("the video has been deleted", ShadowToast.getTextOfLatestToast());

		// the row below the deleted one acts on its own video
		rows(main, 0).get(1).findViewById(R.id.tab1iimage1).performClick();
		Player player = (Player) openNext();
		assertEquals(x.getPath(), shadowOf((VideoView) player.findViewById(R.id.pvideo1)).getVideoPath());
		// Deleting row 1 again now removes xray and leaves zulu.
		delete(1);
		assertFalse(x.exists());
		assertTrue(z.exists());
	}

	private void delete(int row) {
		// Options item 3 asks for confirmation; the positive button deletes.
		options(main, row, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsTheService() {
		// The boot broadcast must lead to a start of SService.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void uncaughtExceptionGoesToTheErrorFilesThenToTheHandlerBefore() throws Exception {
		List<Throwable> before = new ArrayList<Throwable>(); // Android's, which ends the process
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> before.add(e));
		VideoDATA v = new VideoDATA();
		v.DATA = video("x.mp4", 100, 1000, 1).getPath();
		OptionsDB.saveVideosTemp(Arrays.asList(v), context);
		// Each activity, and the service, is opened before the crash so that each can install its
		// handler.
		open(MainActivity.class, null); // and the service
		open(Init.class, new Intent(context, Init.class).putExtra("path", v.DATA));
		open(Player.class, new Intent(context, Player.class).putExtra("pos", 0));
		open(PlayerWeb.class, new Intent(context, PlayerWeb.class).putExtra("url", "http://player.example/none"));
		open(Video.class, new Intent(context, Video.class).putExtra("url", "http://player.example/none"));
		String[] logs = {OptionsFile.FILE_MAIN_ERROR, OptionsFile.FILE_PLAYER_ERROR, OptionsFile.FILE_SERVICE_ERROR};
		// Deleting the logs first means their contents can only come from this throw.
		for (String log : logs) new File(log).delete();
		// An exception thrown on a plain thread reaches the default uncaught handler.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("broken");
		});
		t.start();
		t.join();
		// Restores the default handler so later tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (String log : logs) {
			assertTrue(new String(Files.readAllBytes(new File(log).toPath())).contains("IllegalStateException: broken"));
		}
		// The earlier handler must be reached exactly once, even though several handlers were
		// installed in a chain.
		assertEquals(1, before.size());
	}
}
