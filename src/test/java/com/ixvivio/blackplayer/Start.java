package com.ixvivio.blackplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command: does what a phone's launcher does, under Robolectric. It resolves the
 * MAIN/LAUNCHER activity that the manifest names (-Dlauncher=NAME picks one of several by its
 * simple name), starts it, prints the texts its screen shows and writes target/start.png.
 * First it loads the music library from the catalogue -Dlibrary=FILE (default
 * stubs/media/library.txt) into the media provider stand-in (see Host). When the screen opens with
 * the sliding menu out (the first start), it then closes the menu as a tap on the content would,
 * and prints and shoots the screen again (target/start-content.png).
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {

	@Test
	public void start() throws Exception {
		Host.install(System.getProperty("library", "stubs/media/library.txt"));
		Activity activity = Robolectric.buildActivity(launcher()).setup().get();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName() + " shows:");
		print(root, "");
		screenshot(root, new File("target/start.png"));
		if (activity instanceof SlidingFragmentActivity && ((SlidingFragmentActivity) activity).getSlidingMenu().isMenuShowing()) {
			((SlidingFragmentActivity) activity).getSlidingMenu().showContent(false);
			ShadowLooper.idleMainLooper();
			System.out.println("== with the menu closed:");
			print(root, "");
			screenshot(root, new File("target/start-content.png"));
		}
	}

	static Class<? extends Activity> launcher() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		String wanted = System.getProperty("launcher", "ViewPagerActivity");
		for (ResolveInfo info : found) {
			String name = info.activityInfo.name;
			if (wanted.isEmpty() || name.endsWith("." + wanted)) {
				return Class.forName(name).asSubclass(Activity.class);
			}
		}
		throw new IllegalStateException("no launcher activity " + wanted);
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + " ");
		}
	}

	static void screenshot(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK); // the screen behind the app's transparent window
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}
}
