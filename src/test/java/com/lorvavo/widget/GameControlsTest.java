/*
 * Tests the two game views by setting each in a 400 by 600 activity, sending touches and recording
 * what a draw puts out. look draws into a Screen, which logs the text written and counts the paths
 * drawn instead of painting. place sets the text size and idles, so sizes are known before any
 * touch uses getWidth or getHeight. tap turns a slot of the 4 by 2 card grid into its centre
 * point.
 */
package com.lorvavo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The two game controls of the library, placed on a screen and played with touches. They lay out
 * by the font's measures, which only Robolectric's native graphics give.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameControlsTest {

	/**
	 * Eight distinct lines, so indexOf finds exactly one slot for each; pairs are indexes 0-1,
	 * 2-3, 4-5 and 6-7.
	 */
	private static final String[] POEM = { "床前明月光", "疑是地上霜", "举头望山月", "低首思故乡", "白日依山尽", "黄河入海流", "欲穷千里目", "更上一层楼" };

	/** What a draw shows: the characters written and the lines drawn. */
	private static class Screen extends Canvas {
		final StringBuilder chars = new StringBuilder();
		int paths;

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Texts are appended with no separator, so callers test for a substring.
			chars.append(text);
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			paths++;
		}
	}

	private static Screen look(View view) {
		Screen screen = new Screen();
		view.draw(screen);
		return screen;
	}

	private static <V extends TextView> V place(V view) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view.setTextSize(20);
		// Fixed pixel size, so a card slot is 100 by 300 and a LianLian column is 100 wide.
		activity.setContentView(view, new ViewGroup.LayoutParams(400, 600));
		idle();
		return view;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one time, so a tap never lasts long enough to count as a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Taps the card in slot (4 columns, 2 rows) at its centre. */
	private static void tap(FanFanTextView view, int slot) {
		// For slot 5: x = 400 * 1 / 4 + 50 = 150 and y = 600 * 1 / 2 + 150 = 450 (row is slot / 4
		// by integer division).
		float x = view.getWidth() * (slot % 4) / 4f + view.getWidth() / 8f;
		float y = view.getHeight() * (slot / 4) / 2f + view.getHeight() / 4f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private static boolean open(FanFanTextView view, String text) {
		return look(view).chars.toString().contains(text);
	}

	@Test
	public void fanFanKeepsPairsOpenClosesOthersAfterASecondAndEndsWhenAllAreOpen() {
		FanFanTextView view = new FanFanTextView(Robolectric.buildActivity(Activity.class).get());
		// The test reads the dealt order back from this array, so it relies on setPoemText dealing
		// into the array it is given; the clone keeps POEM in pair order.
		String[] cards = POEM.clone();
		view.setPoemText(cards);
		// A one-element array lets the lambda count calls to the over listener.
		final int[] over = new int[1];
		view.setOnOverListener(() -> over[0]++);
		place(view);
		// The eight texts are dealt to the slots; texts 0-1, 2-3, 4-5 and 6-7 of the given order pair up.
		List<String> slots = Arrays.asList(cards);
		assertTrue(slots.containsAll(Arrays.asList(POEM)));
		// Nothing is written while every card is closed.
		assertEquals("", look(view).chars.toString());

		tap(view, slots.indexOf(POEM[0]));
		tap(view, slots.indexOf(POEM[2]));
		assertTrue(open(view, POEM[0]) && open(view, POEM[2]));
		// Two cards that are not a pair stay open until one second of looper time passes, and then
		// both close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", look(view).chars.toString());
		// A card tapped twice is no pair.
		tap(view, slots.indexOf(POEM[0]));
		tap(view, slots.indexOf(POEM[0]));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", look(view).chars.toString());

		for (int pair = 0; pair < 8; pair += 2) {
			tap(view, slots.indexOf(POEM[pair]));
			tap(view, slots.indexOf(POEM[pair + 1]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(open(view, POEM[pair]) && open(view, POEM[pair + 1]));
			// Every pair stays open; the listener fires exactly once, after the fourth pair (pair
			// == 6).
			assertEquals(pair == 6 ? 1 : 0, over[0]);
		}
	}

	@Test
	public void lianLianDragFromATopTextToABottomOneMakesALine() {
		LianLianTextView view = new LianLianTextView(Robolectric.buildActivity(Activity.class).get());
		view.setPoemText(POEM);
		List<String> lines = new ArrayList<>();
		view.setOnLineConnectedListener(line -> lines.add(line.getStart() + "-" + line.getEnd()));
		place(view);
		// 100 px per column; top rows sit at y 10 and bottom rows at y 590.
		float column = view.getWidth() / 4f;
		float top = 10, bottom = view.getHeight() - 10;

		// From the top text of column 1 to the bottom text of column 2: points 1 and 6.
		touch(view, MotionEvent.ACTION_DOWN, column * 1.5f, top);
		touch(view, MotionEvent.ACTION_MOVE, column * 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, column * 2.5f, bottom);
		idle();
		assertEquals(Arrays.asList("1-6"), lines);
		// One connected line draws one path.
		assertEquals(1, look(view).paths);

		// Within one row no line is made; nor from the band between the rows.
		touch(view, MotionEvent.ACTION_DOWN, column * 0.5f, top);
		touch(view, MotionEvent.ACTION_UP, column * 3.5f, top);
		// A down in the middle band at y 300 is refused: dispatchTouchEvent returns false.
		assertTrue(!view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, column * 0.5f, view.getHeight() / 2f, 0)));
		idle();
		// Neither failed gesture adds a line, and the first line is still drawn.
		assertEquals(1, lines.size());
		assertEquals(1, look(view).paths);
	}
}
