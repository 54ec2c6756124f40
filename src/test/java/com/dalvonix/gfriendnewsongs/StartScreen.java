package com.dalvonix.gfriendnewsongs;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): launches the screen named by -Dscreen under Robolectric, the Android host here,
 * and writes a PNG of its window to target/<screen>.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	// The binders hold their services weakly.
	private AudioService player;
	private AudioCacheService cache;

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio308925");
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class);
		// The system's part of binding: the screens bind the player, and the cache service by its START intent.
		Application app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(new Intent()));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class),
				cache.onBind(new Intent()));
		Activity activity = Robolectric.buildActivity(type).setup().visible().get();
		ShadowLooper.idleMainLooper();
		// The system's part of startService: a playlist manager runs each intent the screen sends it.
		for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> started = Class.forName(intent.getComponent().getClassName());
			if (started.getSimpleName().endsWith("_PlaylistManager")) {
				Robolectric.buildService(started.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
				for (Looper looper : ShadowLooper.getAllLoopers())
					if (looper != Looper.getMainLooper())
						Shadows.shadowOf(looper).idle();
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
