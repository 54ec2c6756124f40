package com.dalvonix.gfriendnewsongs;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the screen named by -Dscreen under Robolectric, the Android host here,
 * and writes a PNG of its window to target/<screen>.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	// The binders hold their services weakly; the host keeps them, as Android does.
	private Service player, cache;

	/** Builds the service and hands its binder to whoever binds with the intent, which names its class. */
	static <T extends Service> T bind(Class<T> type, String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, app, type);
		T service = Robolectric.buildService(type).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
		return service;
	}

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio308925");
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class);
		// The host's part: the player and the cache that the screens bind.
		player = bind(AudioService.class, "com.dalvonix.gfriendnewsongs.audio.action.START");
		cache = bind(AudioCacheService.class, "com.dalvonix.gfriendnewsongs.AudioCache.action.START");
		Activity activity = Robolectric.buildActivity(type).setup().visible().get();
		ShadowLooper.idleMainLooper();
		// The system's part of startService: a playlist manager runs each intent the screen sends it.
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> started = Class.forName(intent.getComponent().getClassName());
			if (started.getSimpleName().endsWith("_PlaylistManager")) {
				Robolectric.buildService(started.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
				for (Looper looper : ShadowLooper.getAllLoopers())
					if (looper != Looper.getMainLooper())
						shadowOf(looper).idle();
				ShadowLooper.idleMainLooper();
			}
		}
		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target", screen + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}
}
