/*
 * The steps must run in order: Host launches and runs before the decor view has a size to draw.
 * print walks the view tree and hands each list row to texts, which joins that row's visible
 * TextViews into one line.
 */
package obtaRen.mystock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import obtaRen.control.HorizontialListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, from its launcher activity, under Robolectric (the host), with the
 * stand-ins running; prints the home screen and saves target/home.png. Run with the README's start
 * command, not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class Start {

	@Test
	public void run() throws Exception {
		Activity home = Host.launch();
		Host.run(5000);
		View root = home.getWindow().getDecorView();
		System.out.println("== " + home.getClass().getSimpleName());
		print(root);
		// The bitmap takes the laid-out window size, which @Config sets to 400 by 760 dp at xhdpi,
		// about 800 by 1520 pixels; a zero size would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		File png = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v) {
		// A list prints one line per child row and is not walked further; a ListView's children
		// are only the rows laid out on screen.
		if (v instanceof ListView || v instanceof HorizontialListView) {
			ViewGroup list = (ViewGroup) v;
			System.out.println(v instanceof ListView ? "-- list" : "-- notes strip");
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getChildAt(i), row);
				System.out.println("  " + row.toString().trim());
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static void texts(View v, StringBuilder row) {
		// A hidden or gone view drops its whole subtree; each TextView adds its text, with
		// newlines turned to spaces, plus " | ".
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			row.append(((TextView) v).getText().toString().replace('\n', ' ')).append(" | ");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), row);
			}
		}
	}
}
