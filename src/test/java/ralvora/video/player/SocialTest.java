/*
 * Runs the +Social flows end to end on top of Host: activities are opened as Android would open
 * them, the service polls, and the local test server holds user keys and shared videos. The tests
 * cover registering from the tab, listing shared videos with their thumbnails, downloading and
 * playing one, queueing uploads from Options and from the player, the service's upload with a
 * retry, and the Video screen starting playback once enough of the file has arrived. Each test
 * fills the server first, then waits on the UI with until, because the work runs on background
 * threads.
 */
package ralvora.video.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.SocialServer;

/** +Social: register, the shared list, uploads and playing a shared video. */
public class SocialTest extends Host {
	private MainActivity main;

	/**
	 * The height is fixed at 10; the width is what a later test reads back to tell the server's
	 * image apart from others.
	 */
	private static byte[] jpeg(int width) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Stores the video on the server under id and returns its bytes, so a download can be compared
	 * byte for byte.
	 */
	private byte[] share(String id, String title, String des) {
		SocialServer.Shared v = new SocialServer.Shared();
		v.title = title;
		v.des = des;
		v.video = (id + " video bytes").getBytes();
		v.image = jpeg(20);
		server.videos.put(id, v);
		return v.video;
	}

	private void openSocial() throws Exception {
		main = open(MainActivity.class, null);
		// Tab 1 is +Social.
		tab(main, 1);
	}

	@Test
	public void registerFromTheSocialTabThenTheSameNameIsRefused() throws Exception {
		share("id1", "Sea", "Waves");
		openSocial();
		rows(main, 1).get(0).performClick();
		// Waits until the tapped row has been replaced by a single video row, one that has a title
		// view.
		assertTrue(until(() -> rows(main, 1).size() == 1 && rows(main, 1).get(0).findViewById(R.id.tab1itext1) != null, 10000));
		assertEquals("Registered!", ShadowToast.getTextOfLatestToast());
		assertEquals("Sea", text(rows(main, 1).get(0), R.id.tab1itext1));
		String[] user = OptionsDB.getPass(context);
		assertEquals("User", user[0]);
		// The key saved on the phone must be the same key the server issued.
		assertEquals(server.keys.get("User"), user[1]);

		// another phone, not registered, asks for the same name
		OptionsDB.saveRegister("", "", "", context);
		tab(main, 0);
		tab(main, 1);
		rows(main, 1).get(0).performClick();
		assertTrue(until(() -> "Sry, the user is already registered".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The refused attempt must leave the server's key unchanged.
		assertEquals(user[1], server.keys.get("User"));
	}

	@Test
	public void registeredSeesTheSharedVideosWithThumbnails() throws Exception {
		register();
		share("id1", "Sea", "Waves");
		share("id2", "Hill", "Green");
		openSocial();
		// Waits for the second row's thumbnail too, since thumbnails load after the rows.
		assertTrue(until(() -> rows(main, 1).size() == 2
				&& ((ImageView) rows(main, 1).get(1).findViewById(R.id.tab1iimage1)).getDrawable() != null, 10000));
		View row = rows(main, 1).get(1);
		assertEquals("Hill", text(row, R.id.tab1itext1));
		assertEquals("Green", text(row, R.id.tab1itext2));
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.tab1iimage1)).getDrawable()).getBitmap();
		// Width 20 matches jpeg(20), so the thumbnail is the server's image.
		assertEquals(20, thumbnail.getWidth());

		tab(main, 0);
		// After rotation the recreated activity must show the same two rows again.
		main = rotate();
		tab(main, 1);
		assertTrue(until(() -> rows(main, 1).size() == 2, 10000));
	}

	@Test
	public void tapOnASharedVideoDownloadsAndPlaysIt() throws Exception {
		register();
		byte[] bytes = share("id1", "Sea", "Waves");
		openSocial();
		assertTrue(until(() -> rows(main, 1).size() == 1, 10000));
		rows(main, 1).get(0).findViewById(R.id.tab1iimage1).performClick();
		PlayerWeb player = (PlayerWeb) openNext();
		VideoView video = (VideoView) player.findViewById(R.id.pvideo1);
		assertTrue(until(() -> shadowOf(video).getVideoPath() != null, 10000));
		File copy = new File(shadowOf(video).getVideoPath());
		// The download is written to videox.mp4 in FOLDER_DATA, and the test checks it holds
		// exactly the shared bytes.
		assertEquals(new File(OptionsFile.FOLDER_DATA, "videox.mp4"), copy);
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

		// a server that sends the video without its length
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> {
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length, so the
			// player cannot know the size in advance.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		chunked.start();
		try {
			// Port 0 above lets the system pick a free port, which is read back here.
			String url = "http://player.example:" + chunked.getAddress().getPort() + "/v";
			PlayerWeb other = open(PlayerWeb.class, new Intent(context, PlayerWeb.class).putExtra("url", url));
			VideoView view = (VideoView) other.findViewById(R.id.pvideo1);
			assertTrue(until(() -> shadowOf(view).getVideoPath() != null, 10000));
			// The second download overwrites the same file with the same bytes.
			assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			chunked.stop(0);
		}
	}

	@Test
	public void optionsSocialRegistersOrQueuesTheVideoOnce() throws Exception {
		// The arguments are 100 bytes, a duration of 1000 and an age of 1 second.
		File f = video("x.mp4", 100, 1000, 1);
		main = open(MainActivity.class, null);
		assertTrue(until(() -> rows(main, 0).size() == 1, 10000));
		// Options item 1 leads to Init; without a user, Init shows only irelative1.
		options(main, 0, 1);
		Intent toInit = shadowOf(main).getNextStartedActivity();
		Init init = open(Init.class, toInit);
		assertEquals(View.VISIBLE, init.findViewById(R.id.irelative1).getVisibility());
		assertEquals(View.GONE, init.findViewById(R.id.irelative2).getVisibility());

		stopService(); // so that the queued upload stays pending
		register();
		// The same intent, once a user exists, opens the title and description form instead.
		Init form = open(Init.class, toInit);
		assertEquals(View.GONE, form.findViewById(R.id.irelative1).getVisibility());
		((EditText) form.findViewById(R.id.iedit1)).setText("Sea");
		((EditText) form.findViewById(R.id.iedit2)).setText("Waves");
		form.findViewById(R.id.ibutton1).performClick();
		// Submitting finishes Init and queues exactly one message whose tags carry the path, title
		// and description.
		assertTrue(form.isFinishing());
		List<V.DATAMSG> msgs = OptionsDB.getMsgsTemp(context);
		assertEquals(1, msgs.size());
		assertEquals(f.getPath(), OptionsImage.getPathVideo(msgs.get(0).msg));
		assertEquals("Sea", OptionsImage.getTitlePathVideo(msgs.get(0).msg));
		assertEquals("Waves", OptionsImage.getDesPathVideo(msgs.get(0).msg));

		// Submitting the same path again adds nothing and shows the loading notice instead.
		Init again = open(Init.class, toInit);
		again.findViewById(R.id.ibutton1).performClick();
		assertEquals(1, OptionsDB.getMsgsTemp(context).size());
		assertEquals("The video is being loaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerSharesThePlayingVideoWhenRegistered() throws Exception {
		withService = false; // so that the queued upload stays pending
		VideoDATA v = new VideoDATA();
		v.DATA = video("x.mp4", 100, 1000, 1).getPath();
		List<VideoDATA> list = new ArrayList<VideoDATA>();
		list.add(v);
		OptionsDB.saveVideosTemp(list, context);
		Intent intent = new Intent(context, Player.class).putExtra("pos", 0);
		Player notRegistered = open(Player.class, intent);
		// The share control prelative5 stays hidden until a user is registered.
		assertEquals(View.GONE, notRegistered.findViewById(R.id.prelative5).getVisibility());

		register();
		Player player = open(Player.class, intent);
		assertEquals(View.VISIBLE, player.findViewById(R.id.prelative5).getVisibility());
		player.findViewById(R.id.prelative3).performClick();
		// Two taps queue only one message.
		player.findViewById(R.id.prelative3).performClick();
		assertEquals(1, OptionsDB.getMsgsTemp(context).size());
		assertTrue(until(() -> text(player.getWindow().getDecorView(), R.id.ptext5).equals("Loading Video"), 2000));
	}

	@Test
	public void serviceUploadsAQueuedVideoWithItsThumbnail() throws Exception {
		OptionsDB.saveRegister("User", "key1", "User", context); // the server doesn't know the key yet
		File f = video("up.mp4", 3000, 1000, 1);
		Files.write(f.toPath(), "the video".getBytes());
		String id = "id9";
		// The message is built with the same tags the Init form produces, followed by its path
		// link.
		OptionsDB.sendMsgTemp(id, "", OptionsFile.TAG_VIDEO1 + f.getPath() + OptionsFile.TAG_VIDEO2 + OptionsFile.TAG_IDVIDEO1 + id
				+ OptionsFile.TAG_IDVIDEO2 + OptionsFile.TAG_TITLEVIDEO1 + "Sea" + OptionsFile.TAG_TITLEVIDEO2
				+ OptionsFile.TAG_DESVIDEO1 + "Waves" + OptionsFile.TAG_DESVIDEO2, "E", context);
		OptionsDB.saveAddPath("User", id, f.getPath(), context);
		startService(new Intent(context, SService.class));
		assertFalse(until(() -> OptionsDB.idOk(id, context), 2500)); // refused: kept to send again
		server.keys.put("User", "key1");
		// Once the server knows the key, the service's later pass sends the kept message.
		assertTrue(until(() -> OptionsDB.idOk(id, context), 10000));
		SocialServer.Shared shared = server.videos.get(id);
		assertEquals("Sea", shared.title);
		assertEquals("Waves", shared.des);
		assertArrayEquals("the video".getBytes(), shared.video);
		// The upload must include a decodable thumbnail.
		assertNotNull(BitmapFactory.decodeByteArray(shared.image, 0, shared.image.length));
	}

	@Test
	public void videoPlaysOnceTheDownloadPassesItsThresholdAndPauses() throws Exception {
		register();
		share("id1", "Sea", "Waves");
		AtomicInteger tries = new AtomicInteger();
		// the first try can't read the file yet (setDataSource throws), the next one can
		ShadowMediaPlayer.setMediaInfoProvider(source -> tries.getAndIncrement() == 0 ? null : new ShadowMediaPlayer.MediaInfo(10000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created is collected, so the test can tell the failed first try from
		// the second.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		String url = "http://player.example/Ejemplo1/TestVideos1?d="
				+ URLEncoder.encode(Encryption.encripta("tx=video&useri=User&pass=key1&usero=&msg=id1"));
		Video video = open(Video.class, new Intent(context, Video.class).putExtra("url", url));
		// A second player appears only after the first one failed.
		assertTrue(until(() -> players.size() == 2, 10000));
		// The downloaded part must be above PORCE4 percent of the size before playback starts.
		assertTrue(SService.mpar * 100 / SService.msize > Video.PORCE4);
		MediaPlayer mp = players.get(1);
		// The second player reads the file that SService is downloading into.
		assertEquals(DataSource.toDataSource(SService.mfile), shadowOf(mp).getDataSource());
		video.onPrepared(mp); // the device's callbacks
		video.onVideoSizeChanged(mp, 320, 240);
		assertTrue(mp.isPlaying());
		// vbutton1 pauses playback.
		video.findViewById(R.id.vbutton1).performClick();
		assertTrue(until(() -> !mp.isPlaying(), 2000));
		rotate();
		// Recreating the activity releases its player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}
}
