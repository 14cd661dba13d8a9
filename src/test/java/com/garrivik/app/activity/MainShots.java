package com.garrivik.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainShots {
	static void shot(MainActivity a, String name) throws Exception {
		TestSupport.waitFor(() -> true);
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test public void shots() throws Exception {
		Intent intent = TestSupport.login("13800000031", "secret31");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> MainScreenTest.shows(main.findViewById(R.id.gridView), "Store"));
		shot(main, "main0");
		main.tabHost.setCurrentTab(3);
		shot(main, "main3");
		main.getSlidingMenu().showMenu(false);
		shot(main, "menu");
		main.findViewById(R.id.menu_piling_projects).performClick();
		Thread.sleep(500);
		shot(main, "piling");
	}
}
