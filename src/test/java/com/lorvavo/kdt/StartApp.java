/*
 * Walks the app from launch: GateActivity, then FirstGuideActivity built from the intent the gate
 * starts, then MainActivity built from the intent the guide starts. Each hand-off reads the
 * previous screen's recorded started intent, so the main looper must be idled or advanced first.
 * show prints each screen and tries to save a picture of it.
 */
package com.lorvavo.kdt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app as the launcher does, against the stub KDT server, and
 * prints what each opened screen shows (saving a PNG of it under target/screens where Robolectric's
 * native graphics run). Not part of the test suite (run it by name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends KdtTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("KDT server (stand-in): " + server.url());
		Activity gate = Robolectric.buildActivity(GateActivity.class).setup().get();
		show(gate);
		// Moves the main looper's clock two seconds so that delayed work the gate posted runs
		// before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(gate).getNextStartedActivity();
		FirstGuideActivity guide = Robolectric.buildActivity(FirstGuideActivity.class, next).setup().get();
		show(guide);
		for (int i = 0; i < 3; i++) {
			// The events are null and only the velocity is given; -1000 in x is a leftward fling,
			// repeated three times before the tap.
			guide.onFling(null, null, -1000, 0);
		}
		// Arguments are down time 0, event time 0, ACTION_UP, x 0, y 0 and no meta state.
		guide.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		next = shadowOf(guide).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Waits until the stub server has received at least two requests, so what MainActivity
		// asks for at start has come back before it is printed.
		await(() -> server.received.size() >= 2);
		show(main);
	}

	private static void show(Activity activity) throws Exception {
		// Idles first so that posted layout and text updates are on screen before printing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(root);
		try {
			// The decor view is measured and laid out by hand at exactly 480 by 800, so the
			// picture has that size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
			// Creates target/screens on first use; a second screen of the same class overwrites
			// the earlier file.
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("(picture: " + png + ")");
		} catch (Throwable e) {
			System.out.println("(no picture here: " + e + ")");
		}
	}

	private static void print(View view) {
		// An INVISIBLE or GONE view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and fields are TextViews too, so their non-empty texts print in depth-first
		// child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
