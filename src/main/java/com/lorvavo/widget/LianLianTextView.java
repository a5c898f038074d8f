/*
 * A matching view drawn on a TextView. Eight poem lines sit in two rows of four, with slots 0-3 on
 * top and 4-7 below, and the user drags lines between them. onLayout places an anchor point for
 * each slot in coordinate and sets lineArea to the band between the rows. onTouchEvent maps
 * touches to slots: a down starts one of four Line objects, a move stretches its path, and an up
 * keeps the line only if it joins a top slot to a bottom slot without sharing a slot with another
 * line. A kept line reaches the listener through a posted runnable.
 */
package com.lorvavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.TextView;

public class LianLianTextView extends TextView {

	public interface OnLineConnectedListener {

		/**
		 * <p>
		 * 说明：{@link Line} 已经拖拽成功
		 * </p>
		 * <p>
		 * 参数：line
		 * </p>
		 */
		void onLineConnected(Line line);

	}

	/**
	 * An inner class so it can read anchors from coordinate. start and end are slot numbers or -1,
	 * and onDraw draws path.
	 */
	public class Line {

		private Path path = new Path();

		private int end = -1;

		private int start = -1;

		private float startX;

		private float startY;

		private Line() {
		}

		/**
		 * <p>
		 * 说明：连线开始
		 * </p>
		 * <p>
		 * 参数：point 坐标点
		 * </p>
		 */
		private void start(int point) {
			PointF p = coordinate.get(point);
			start = point;
			end = -1;
			startX = p.x;
			startY = p.y;
		}

		/**
		 * <p>
		 * 说明：连线移动
		 * </p>
		 * <p>
		 * 参数：x,y
		 * </p>
		 */
		private void lineTo(float x, float y) {
			// Builds a 6-pixel bar that runs straight down from the start, as long as the drag,
			// and then rotates it about the start. With sin = -dx/dz and cos = dy/dz, the far end
			// (0, dz) lands on (dx, dy). For example, a drag 30 right and 40 down gives dz = 50.
			float dx = x - startX;
			float dy = y - startY;
			float dz = (float) Math.sqrt(dx * dx + dy * dy);
			path.reset();
			path.moveTo(startX - 3, startY);
			path.lineTo(startX + 3, startY);
			path.rLineTo(0, dz);
			path.rLineTo(-6, 0);
			path.close();
			Matrix mat = new Matrix();
			mat.reset();
			mat.setSinCos(-dx / dz, dy / dz, startX, startY);
			path.transform(mat);
		}

		/**
		 * <p>
		 * 说明：连线结束
		 * </p>
		 * <p>
		 * 参数：point 坐标点
		 * </p>
		 */
		private void lineEnd(int point) {
			PointF p = coordinate.get(point);
			end = point;
			// 只保留一端在上排、一端在下排的连线
			if ((end | start) > 3 && (end & start) < 4) {
				lineTo(p.x, p.y);
			} else {
				empty();
			}
		}

		/**
		 * <p>
		 * 说明：清空，清空路径合对应的点
		 * </p>
		 */
		private void empty() {
			end = -1;
			start = -1;
			path.reset();
		}

		/**
		 * <p>
		 * 说明：是否是空的
		 * </p>
		 */
		private boolean isEmpty() {
			// True for a new or cleared line. A line being dragged has end -1 but a set start, so
			// it counts as non-empty and is drawn.
			return start == end;
		}

		/**
		 * 是否包含这个点的坐标
		 */
		private boolean contains(int point) {
			return start == point || end == point;
		}

		/**
		 * <p>
		 * 说明：是否有相同的开始点或结束点
		 * </p>
		 */

		private boolean isSameStartOrEnd(Line line) {
			return contains(line.start) || contains(line.end);
		}

		public int getStart() {
			return this.start;
		}

		public int getEnd() {
			return this.end;
		}
	}

	private OnLineConnectedListener lineConnectListener;

	private PerformConnect performConnect;

	private String[] poemText;

	private Rect drawArea;

	private int itemWidth;

	private Rect fontSize;

	private Rect lineArea;

	private SparseArray<PointF> coordinate;

	private int lastLinePosition;

	private Line[] lines = new Line[4];

	private int itemHeight;
	
	/**
	 * Simple constructor to use when creating a view from code.
	 */
	public LianLianTextView(Context context) {
		this(context, null);
	}

	/**
	 * Constructor that is called when inflating a view from XML.
	 */
	public LianLianTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		creatRect();
	}

	private void creatRect() {
		drawArea = new Rect();
		fontSize = new Rect();
		lineArea = new Rect();
		for (int i = 0; i < lines.length; i++) {
			lines[i] = new Line();
		}
		coordinate = new SparseArray<PointF>(8);
		for (int i = 0; i < 8; i++) {
			coordinate.put(i, new PointF());
		}
	}

	public void setPoemText(String[] text) {
		this.poemText = text;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		drawArea.left = getPaddingLeft();
		drawArea.top = getPaddingTop();
		drawArea.right = getWidth() - getPaddingRight();
		drawArea.bottom = getHeight() - getPaddingBottom();
		computeFontSize();
		itemWidth = drawArea.width() / 4;

		if (poemText != null && poemText.length > 0) {
			Paint.FontMetrics met = getPaint().getFontMetrics();
			// The column height is the length of poemText[0] in line heights, and it is applied to
			// every line.
			itemHeight = (int) (poemText[0].length() * (met.descent - met.ascent));
			lineArea.top = itemHeight + getPaddingTop();
			lineArea.right = getWidth();
			lineArea.bottom = getHeight() - itemHeight - getPaddingBottom();

			for (int i = 0; i < 8; i++) {
				// For example, with 400 pixels of content and no padding, itemWidth is 100, so
				// slots 2 and 6 have x = 250. Top-row anchors sit at the bottom of their text and
				// bottom-row anchors at its top.
				float x = drawArea.left + itemWidth * (i % 4) + itemWidth / 2;
				float y = i < 4 ? drawArea.top + itemHeight : drawArea.bottom
						- itemHeight;
				coordinate.get(i).set(x, y);
			}
		}
	}

	private void computeFontSize() {
		getPaint().getTextBounds("数", 0, 1, fontSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (poemText != null && poemText.length != 0) {
			int aW = drawArea.width() / 4;
			float f = (aW - fontSize.width()) / 2;
			Paint.FontMetrics font = getPaint().getFontMetrics();
			float f1 = drawArea.top - getPaint().getFontMetrics().top;
			for (int i = 0; i < poemText.length; i++) {
				float drawY;
				if (i < 4) {
					drawY = drawArea.top - font.ascent;
				} else {
					// Bottom-row text is aligned to the bottom edge, so a column of n characters
					// starts n line heights above it.
					drawY = drawArea.bottom
							- poemText[i].length()
							* (font.descent - font.ascent) - font.ascent;
				}
				float drawX = i % 4 * aW + (aW - fontSize.width()) / 2
						+ drawArea.left;
				drawTextVertical(canvas, drawX, drawY, poemText[i]);
			}
			for (int i = 0; i < lines.length; i++) {
				if (!lines[i].isEmpty()) {
					canvas.drawPath(lines[i].path, getPaint());
				}
			}
		}
	}

	/**
	 * <p>
	 * 说明：绘制成垂直的汉字
	 * </p>
	 */
	private void drawTextVertical(Canvas canvas, float x, float y, String text) {
		Paint paint = getPaint();
		Paint.FontMetrics metric = paint.getFontMetrics();
		float[] points = new float[text.length() * 2];
		for (int i = 0; i < text.length(); i++) {
			points[i * 2] = x;
			points[i * 2 + 1] = y;
			canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
			y += metric.descent - metric.ascent;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (poemText != null && poemText.length != 0) {
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();
			int point = getTouchPoint(x, y);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A drag can start only on a text column, not in the band between the rows, and
				// returning false leaves the rest of that gesture to other views.
				if (lineArea.contains((int) x, (int) y)) {
					return false;
				}
				// Touching a slot that already belongs to a line restarts that line from this
				// slot.
				lastLinePosition = getTouchedLine(point);
				lines[lastLinePosition].start(point);
				break;
			case MotionEvent.ACTION_MOVE:
				if (lastLinePosition != -1) {
					lines[lastLinePosition].lineTo(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (lastLinePosition != -1) {
					lines[lastLinePosition].lineEnd(point);
					// A finished line that shares a slot with another live line is cleared, so
					// each slot belongs to at most one line.
					for (int i = 0; i < lines.length; i++) {
						if (i != lastLinePosition
								&& !lines[i].isEmpty()
								&& lines[i].isSameStartOrEnd(lines[lastLinePosition])) {
							lines[lastLinePosition].empty();
							break;
						}
					}
					if (lastLinePosition != -1) {
						if (performConnect == null)
							performConnect = new PerformConnect();
						performConnect.setLine(lines[lastLinePosition]);
						// The one runnable is reused, and its run skips a line that has been
						// emptied.
						post(performConnect);
					}
				}
				lastLinePosition = -1;
				break;
			default:
				break;
			}
			invalidate();
			return true;
		} else {
			return super.onTouchEvent(event);
		}

	}

	/**
	 * <p>
	 * 说明：获取点击位置
	 * <p/>
	 * <p>
	 * 参数：x,y
	 * <p/>
	 * <p>
	 * 返回值：position
	 */
	private int getTouchPoint(float x, float y) {
		// Clamping and min keep the column in the range 0-3, and a touch below the centre of
		// lineArea adds 4. For example, itemWidth 100, x = 250 and a touch in the lower half give
		// 2 + 4 = 6.
		float clampedX = Math.max(drawArea.left, Math.min(x, drawArea.right));
		return Math.min(3, (int) ((clampedX - drawArea.left) / itemWidth))
				+ (y < lineArea.centerY() ? 0 : 1) * 4;
	}

	/**
	 * <p>
	 * 说明：包含该点的线，否则未使用的线
	 * <p/>
	 * <p>
	 * 返回值：如果全部被用，就使用第一条
	 */
	private int getTouchedLine(int point) {
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].contains(point))
				return i;
		}
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isEmpty()) {
				return i;
			}
		}
		return 0;
	}

	public void setOnLineConnectedListener(OnLineConnectedListener listener) {
		lineConnectListener = listener;
	}

	protected void performLineConnected(Line line) {
		if (lineConnectListener != null) {
			lineConnectListener.onLineConnected(line);
		}
	}

	private class PerformConnect implements Runnable {

		private Line line;

		public void setLine(Line connect) {
			this.line = connect;
		}

		@Override
		public void run() {
			if (line == null || line.isEmpty()) {
				return;
			}
			performLineConnected(line);
		}

	}
}
