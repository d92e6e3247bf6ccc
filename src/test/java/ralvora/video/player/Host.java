package ralvora.video.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;
import standin.SocialServer;

/** Does the host's part, as Android does for this app, and stops all it started after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	protected final SocialServer server = new SocialServer();
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private ServiceController<SService> service;

	@Before
	public void host() throws Exception {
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
	}

	@After
	public void stopAll() throws Exception {
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).pause().stop().destroy();
		}
		if (service != null) service.destroy();
		server.stop();
		Thread.sleep(1100); // the loops end at their next tick
	}

	/** Opens an activity as Android would, pausing the one in front, then starts the service it asked for. */
	protected <T extends Activity> T open(Class<T> c, Intent intent) {
		if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
		ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
		activities.add(a);
		Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (s != null && service == null) {
			service = Robolectric.buildService(SService.class, s).create().startCommand(0, 1);
		}
		return a.get();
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
