package ralvora.video.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;
import standin.SocialServer;

/** Does the host's part, as Android does for this app, and stops all it started after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	protected final SocialServer server = new SocialServer();
	protected Context context;
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private ServiceController<SService> service;
	/** Whether open() starts the service that the activity asked for. */
	protected boolean withService = true;

	@Before
	public void host() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		SService.mTASKo.clear();
		SService.mTASKi.clear();
		SService.bApp = false;
		SService.bfile = false;
		MediaStoreProvider.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Bitmap thumbnail = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(Color.rgb(90, 160, 110));
		ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
		server.start();
		// the database exists, as after the app's first run: two threads that create it at once clash
		OptionsDB.getPass(context);
	}

	@After
	public void stopAll() throws Exception {
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).pause().stop().destroy();
		}
		server.stop();
		if (service != null) stopService();
		until(() -> false, 100); // the activities' loops end at their next tick
	}

	/** Opens an activity as Android would, pausing the one in front, then starts the service it asked for. */
	protected <T extends Activity> T open(Class<T> c, Intent intent) {
		if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
		ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
		activities.add(a);
		Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (s != null && service == null && withService) startService(s);
		return a.get();
	}

	/** Rotates the activity in front: Android destroys it and makes it again with what it retained. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T rotate() {
		ActivityController<?> a = activities.get(activities.size() - 1);
		a.recreate();
		return (T) a.get();
	}

	protected void startService(Intent s) {
		service = Robolectric.buildService(SService.class, s).create().startCommand(0, 1);
	}

	/** Destroys the service and waits out its loop's last tick. */
	protected void stopService() throws Exception {
		service.destroy();
		service = null;
		Thread.sleep(1100);
	}

	/** A video file of that many bytes, added that many seconds ago, given to the media store. */
	protected File video(String path, int bytes, long duration, long age) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		f.setLastModified(System.currentTimeMillis() - age * 1000);
		MediaStoreProvider.add(f, duration);
		return f;
	}

	/** Registers user "User" on the server and on the phone. */
	protected void register() {
		server.keys.put("User", "key1");
		OptionsDB.saveRegister("User", "key1", "User", context);
	}

	/** The rows that a page of MainActivity shows. */
	protected static List<View> rows(Activity main, int page) {
		ViewGroup g = (ViewGroup) main.findViewById(page == 0 ? R.id.tab1linear2 : R.id.tab2linear2);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < g.getChildCount(); i++) {
			l.add(g.getChildAt(i));
		}
		return l;
	}

	/** Taps tab i of MainActivity. */
	protected static void tab(Activity main, int i) {
		((ViewGroup) main.findViewById(R.id.mlinear1)).getChildAt(i).findViewById(R.id.tabrelative1).performClick();
	}

	/** Chooses item of the Options dialog of a row of the Videos page. */
	protected static void options(Activity main, int row, int item) {
		rows(main, 0).get(row).findViewById(R.id.tab1iimage3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens the activity that the app last asked for. */
	protected Activity openNext() throws Exception {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
	}

	/** Runs the main looper between short real sleeps until c holds or ms pass; gives c. */
	protected boolean until(BooleanSupplier c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return c.getAsBoolean();
	}
}
