/*
 * A memory game drawn on a TextView. Eight poem lines lie face down as wood slices in two rows of
 * four, and the player turns them over two at a time. setPoemText shuffles the lines and requests
 * a layout. onLayout computes the text and slice rectangles that onDraw and onDown share. onDown
 * tracks up to two open slots and keeps matched pairs open, and a one-second handler turns
 * unmatched slots back. When all eight slots are matched, the over listener is run through a
 * posted runnable.
 */
package com.lorvavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorvavo.R;
import com.lorvavo.other.ArrayUtil;

import java.util.ArrayList;
import java.util.Random;

public class FanFanTextView extends TextView implements GestureDetector.OnGestureListener {

	public interface OnOverListener {

		void onOver();

	}

	private static boolean debug = false;

	private OnOverListener overListener;

	private Rect[] drawArea = new Rect[8];

	/**
	 * Each drawArea grown by 8 pixels on every side, used both as the slice bounds and as the tap
	 * target.
	 */
	private Rect[] back = new Rect[8];

	private Drawable slice;

	private GestureDetector gesture;

	private String[] poemText;

	private float ascent;

	/**
	 * order[i] / 2 is the pair id of slot i, so the values 2k and 2k+1 form pair k.
	 */
	private int[] order = new int[8];

	private Random random = new Random();

	private int lastDownPos;

	private int curDownPos;

	private UpdateHandler handler = new UpdateHandler(this);

	private ArrayList<Integer> reversed = new ArrayList<Integer>();

	private PerformOver performOver;

	public FanFanTextView(Context context) {
		this(context, null);
	}

	public FanFanTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slice = context.getResources().getDrawable(R.drawable.wood_slice);
		slice.setBounds(0, 0, slice.getIntrinsicWidth(),
				slice.getIntrinsicHeight());
		gesture = new GestureDetector(getContext(), this);
		for (int i = 0; i < drawArea.length; i++) {
			drawArea[i] = new Rect();
			back[i] = new Rect();
			order[i] = i;
		}
		curDownPos = -1;
		lastDownPos = -1;
	}

	public void setPoemText(String[] text) {
		this.poemText = text;
		// Each step passes the same index pair for order and poemText, which keeps the text in
		// slot i tied to order[i]. onDraw reads eight entries, so the array needs at least eight.
		for (int i = 0; i < order.length; i++) {
			int tmp = random.nextInt(order.length);
			ArrayUtil.sweap(order, tmp, i);
			ArrayUtil.sweap(poemText, i, tmp);
		}
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gesture.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		this.ascent = getPaint().getFontMetrics().ascent;
		if (poemText != null && poemText.length > 0) {
			int fW = (int) getPaint().getTextSize();
			int fL = poemText[0].length();
			Paint.FontMetrics met = getPaint().getFontMetrics();
			// Every line is taken to be as long as poemText[0], so the column height h is that
			// many line heights.
			int fH = (int) (met.descent - met.ascent);
			int h = fH * fL;
			int l = getPaddingLeft();
			int t = getPaddingTop();
			int r = getWidth() - getPaddingRight();
			int b = getHeight() - getPaddingBottom();
			for (int i = 0; i < drawArea.length; i++) {
				// Each slot is centred in its quarter of the width. For example, with 400 pixels
				// of content, a 40-pixel font and no padding, slot 5 gets left = 400 * 1 / 4 +
				// (100 - 40) / 2 = 130, and it sits in row 5 / 4 = 1.
				drawArea[i].left = (r - l) * (i % 4) / 4 + l + ((r - l) / 4 - fW) / 2;
				drawArea[i].top = i / 4 * (b - t) / 2 + t + ((b - t) / 2 - h) / 2;
				drawArea[i].right = drawArea[i].left + fW;
				drawArea[i].bottom = drawArea[i].top + h;

				back[i].set(drawArea[i]);
				back[i].inset(-8, -8);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (poemText != null && poemText.length > 0) {
			for (int i = 0; i < drawArea.length; i++) {
				Rect r = drawArea[i];
				TextPaint paint = getPaint();
				// STROKE only affects the debug label, because open slots switch back to FILL
				// before their text is drawn.
				paint.setStyle(Paint.Style.STROKE);
				if (lastDownPos == i || curDownPos == i
						|| reversed.contains(i)) {
					paint.setStyle(Paint.Style.FILL);
					// ascent is negative, so subtracting it puts the first baseline just below the
					// rectangle's top.
					drawTextVertical(canvas, r.left, r.top - ascent,
							poemText[i]);
				} else {
					slice.setBounds(back[i]);
					slice.draw(canvas);
					if (debug) {
						canvas.drawText(String.valueOf(order[i] / 2), r.left,
								r.top + r.height() / 2, paint);
					}
				}
			}
		}
	}

	private void drawTextVertical(Canvas canvas, float x, float y, String text) {
		TextPaint paint = getPaint();
		Paint.FontMetrics metric = paint.getFontMetrics();
		for (int i = 0; i < text.length(); i++) {
			canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
			y += metric.descent - metric.ascent;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean update = false;
		for (int i = 0; i < back.length; i++) {
			if (back[i].contains((int) e.getX(), (int) e.getY())) {
				// A tap on a matched slot is consumed but causes no redraw.
				if (reversed.contains(i)) {
					return true;
				}
				// The first tap opens a card, and the second, on another card, is compared with it.
				// While two unmatched cards are showing, further taps change nothing until the timer
				// clears them.
				if (lastDownPos == -1) {
					lastDownPos = i;
					update = true;
				} else if (curDownPos == -1 && i != lastDownPos) {
					curDownPos = i;
					// 两张牌属于同一对时保持翻开
					if (order[lastDownPos] / 2 == order[curDownPos] / 2) {
						reversed.add(lastDownPos);
						reversed.add(curDownPos);
						curDownPos = -1;
						lastDownPos = -1;
						if (reversed.size() == order.length) {
							if (performOver == null) {
								performOver = new PerformOver();
							}
							post(performOver);
						}
					}
					update = true;
				}
			}
		}

		if (update) {
			// Each accepted tap restarts the one-second timer, so a single card opened on its own
			// also turns back after a second.
			handler.clear();
			handler.update();
			invalidate();
		}
		return update;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void setOnOverListener(OnOverListener listener) {
		overListener = listener;
	}

	public void performOver() {
		if (overListener != null) {
			overListener.onOver();
		}
	}

	private static class UpdateHandler extends Handler {

		int update = 10;

		private FanFanTextView container;

		public UpdateHandler(FanFanTextView view) {
			container = view;
		}

		private void update() {
			sendEmptyMessageDelayed(update, 1000);
		}

		private void clear() {
			removeMessages(update);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs one second after the last accepted tap and turns any open, unmatched slots face
			// down.
			if (container.lastDownPos != -1 || container.curDownPos != -1) {
				container.lastDownPos = -1;
				container.curDownPos = -1;
				container.invalidate();
			}
		}
	}

	private class PerformOver implements Runnable {

		@Override
		public void run() {
			performOver();
		}

	}
}
