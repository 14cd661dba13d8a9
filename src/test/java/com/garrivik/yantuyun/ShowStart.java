/*
 * Starts the app as a launcher would and records where it ends up. start finds the launcher
 * activity of this package, builds it, and follows up to five hand-offs from screens that finish
 * after starting the next one. It then runs the main looper's queued work, prints the visible
 * texts of the final screen with printTexts, and draws its decor view into a PNG. open turns an
 * explicit intent into a fully set-up activity.
 */
package com.garrivik.yantuyun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a launcher would: the application, the launcher activity, then each
 * screen it opens. Prints the texts the last screen shows and writes target/start.png. Uses the
 * stand-in backend running on -Dbackend.port, or starts one in this process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowStart {

	@Test
	public void start() throws Exception {
		String port = System.getProperty("backend.port");
		// Without backend.port, TestSupport.backend starts the server in this process and also
		// sets the proxy properties. With it, only the proxy is pointed at the given port on the
		// local host.
		if (TextUtils.isEmpty(port)) {
			TestSupport.backend();
		} else {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The query is limited to this package. get(0) takes the first launcher entry and throws
		// if there is none.
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		intent.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name);
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		Activity activity = open(intent);
		// Follow the screens that open another one and close.
		for (int i = 0; i < 5 && activity.isFinishing(); i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
			activity = open(next);
		}
		// Runs what the final screen posted during setup, so the texts and the picture show its
		// settled state.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screen: " + activity.getClass().getName());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// The qualifiers give a 360×640 dp screen. At xhdpi's scale of 2 that is 720×1280 pixels.
		// NATIVE graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getPath());
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		// The intent must name its component, or getComponent returns null and this line throws.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("opening " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Skips a view that is not VISIBLE together with everything under it. For an empty EditText it
	 * prints the hint instead of the text.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
			} else if (view instanceof EditText && text.getHint() != null) {
				System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + text.getHint());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
