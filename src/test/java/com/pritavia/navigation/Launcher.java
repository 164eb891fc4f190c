/*
 * Runs the app once to see what it shows rather than to check anything. It prepares the phone
 * state through Phone.ready, takes the activity class from the package's launch intent and builds
 * it with Robolectric, then lets Phone.pass run time on both the background threads and the main
 * looper. It reports the texts of the visible views, those of a dialog if one is still showing,
 * the latest toast, and a PNG of the decor view.
 */
package com.pritavia.navigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not part of the plain test run): Robolectric is the phone here, and this plays its
 * part and no more - Wi-Fi connected, storage mounted - then starts the manifest's launcher
 * activity, lets it run for launch.seconds, prints what the screen shows and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launcher {

	@Test
	public void launch() throws Exception {
		Phone.ready("PritaVia-Lab");
		Context app = RuntimeEnvironment.getApplication();
		// The launcher class comes from the manifest's launch intent, so the run follows whichever
		// activity the manifest marks as launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume until it is visible, as a
		// real launch would.
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// The launch.seconds system property sets the run time; with no property it is 8 s, that
		// is 8000 ms of ticks.
		Phone.pass(Long.getLong("launch.seconds", 8) * 1000);

		View decor = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		Phone.texts(decor, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that has already been dismissed is skipped, so only what is on screen is
		// listed.
		if (dialog != null && dialog.isShowing()) {
			Phone.texts(dialog.getWindow().getDecorView(), texts);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());

		// The bitmap is sized to the laid-out decor view; NATIVE graphics mode makes draw()
		// produce real pixels. PNG is lossless, so the quality 100 is ignored.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist for the stream to open.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}
}
