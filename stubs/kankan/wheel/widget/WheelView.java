// Stand-in for the kankan wheel widget (WheelView): a small working wheel. It draws its adapter's items
// as text centred on the current one (on com.lorvavo.R.drawable.wheel_bg, with wheel_val behind the
// current row, when those drawables exist); dragging and flinging move the current item.
package kankan.wheel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Unlike the kankan library's WheelView, this stub has no cyclic mode, no clicking listeners and
 * no animated setCurrentItem overload, and it draws each item as text instead of laying out the
 * adapter's item views.
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int DEFAULT_TEXT_SIZE = 18; // sp
	private static final int MIN_WIDTH_DP = 60;
	private static final int JUSTIFY_MILLIS = 200;
	private static final int FLING_LIMIT = Integer.MAX_VALUE / 2;
	private static final int CURRENT_COLOR = 0xFF000000;
	private static final int OTHER_COLOR = 0xFF555555;

	private WheelViewAdapter viewAdapter;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private int currentItem = 0;
	/** Pixels the items are drawn below their resting place; at most half an item either way. */
	private float offset;
	private boolean scrolling;
	private boolean justifying;
	private int lastScrollerY;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final Drawable wheelBg;
	private final Drawable wheelVal;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(OTHER_COLOR);
		linePaint.setStrokeWidth(dp(1));
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		// A drawable that is not found gives null here, and the wheel then draws two lines around
		// the current row; the kankan wheel takes both drawables from its own resources.
		wheelBg = loadDrawable(com.lorvavo.R.drawable.wheel_bg);
		wheelVal = loadDrawable(com.lorvavo.R.drawable.wheel_val);
	}

	// ---- what the app calls

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	/** The current item stays as it is; callers set it for the new items. */
	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		offset = 0;
		requestLayout();
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the adapter's items is ignored; a change is reported to the changing listeners. */
	public void setCurrentItem(int index) {
		// An out-of-range index is always ignored here; the kankan wheel wraps it round when it is
		// cyclic.
		if (index < 0 || index >= getItemsCount()) {
			return;
		}
		offset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	// ---- items and listeners

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void changeCurrentItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, index);
		}
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Moves the items dy pixels down (up when negative), changing the current item each time the
	 * offset passes half an item. Returns true when the first or last item stopped the move.
	 */
	private boolean moveBy(float dy) {
		int count = getItemsCount();
		if (count == 0) {
			offset = 0;
			return true;
		}
		float itemHeight = getItemHeight();
		int item = Math.min(Math.max(currentItem, 0), count - 1);
		offset += dy;
		while (offset > itemHeight / 2 && item > 0) {
			offset -= itemHeight;
			item--;
		}
		while (offset < -itemHeight / 2 && item < count - 1) {
			offset += itemHeight;
			item++;
		}
		boolean atEdge = false;
		if ((item == 0 && offset > 0) || (item == count - 1 && offset < 0)) {
			offset = 0;
			atEdge = true;
		}
		changeCurrentItem(item);
		invalidate();
		return atEdge;
	}

	// ---- touch, fling and settling on an item

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			stopAnimation();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			moveBy(-distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			justifying = false;
			lastScrollerY = 0;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -FLING_LIMIT, FLING_LIMIT);
			postOnAnimation(step);
			return true;
		}
	};

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollerY;
			lastScrollerY = y;
			boolean stopped = false;
			if (delta != 0) {
				stopped = moveBy(delta) && !justifying;
			}
			if (more && !stopped) {
				postOnAnimation(this);
				return;
			}
			scroller.forceFinished(true);
			if (justifying) {
				justifying = false;
				offset = 0;
				invalidate();
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	/** Slides the items back onto the current one, then reports the end of scrolling. */
	private void justify() {
		int distance = Math.round(-offset);
		if (distance == 0) {
			offset = 0;
			invalidate();
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, distance, JUSTIFY_MILLIS);
		postOnAnimation(step);
	}

	private void stopAnimation() {
		removeCallbacks(step);
		scroller.forceFinished(true);
		justifying = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		// A fling keeps the scroller running; otherwise settle on the nearest item now.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		offset = 0;
		finishScrolling();
		super.onDetachedFromWindow();
	}

	// ---- size and drawing

	private float getTextSizePx() {
		int sp = viewAdapter == null ? DEFAULT_TEXT_SIZE : viewAdapter.getTextSize();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}

	private int getItemHeight() {
		return Math.max(1, Math.round(getTextSizePx() * 2f));
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
	}

	private Drawable loadDrawable(int id) {
		try {
			return getResources().getDrawable(id, getContext().getTheme());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(getTextSizePx());
		float widest = 0;
		for (int i = 0, count = getItemsCount(); i < count; i++) {
			CharSequence text = viewAdapter.getItemText(i);
			if (text != null) {
				widest = Math.max(widest, textPaint.measureText(text, 0, text.length()));
			}
		}
		int width = getPaddingLeft() + getPaddingRight() + Math.max(dp(MIN_WIDTH_DP), (int) Math.ceil(widest) + dp(16));
		int height = getPaddingTop() + getPaddingBottom() + getItemHeight() * visibleItems;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int left = getPaddingLeft();
		int right = width - getPaddingRight();
		int top = getPaddingTop();
		int bottom = height - getPaddingBottom();
		float centreX = (left + right) / 2f;
		float centreY = (top + bottom) / 2f;
		int itemHeight = getItemHeight();
		float rowTop = centreY - itemHeight / 2f;
		float rowBottom = centreY + itemHeight / 2f;

		if (wheelBg != null) {
			wheelBg.setBounds(0, 0, width, height);
			wheelBg.draw(canvas);
		}
		if (wheelVal != null) {
			wheelVal.setBounds(0, Math.round(rowTop), width, Math.round(rowBottom));
			wheelVal.draw(canvas);
		} else {
			canvas.drawLine(left, rowTop, right, rowTop, linePaint);
			canvas.drawLine(left, rowBottom, right, rowBottom, linePaint);
		}

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		textPaint.setTextSize(getTextSizePx());
		float textMiddle = (textPaint.ascent() + textPaint.descent()) / 2f;
		int half = visibleItems / 2 + 1;
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			CharSequence text = viewAdapter.getItemText(index);
			if (text == null) {
				continue;
			}
			float y = centreY + i * itemHeight + offset;
			// items fade towards the edges
			float distance = Math.min(1f, Math.abs(y - centreY) / (itemHeight * half));
			textPaint.setColor(i == 0 ? CURRENT_COLOR : OTHER_COLOR);
			// Fading the text by its alpha takes the place of the top and bottom gradient shadows
			// that the kankan wheel draws over its items; this stub draws no shadows.
			textPaint.setAlpha(Math.round(255 * (1f - 0.7f * distance)));
			CharSequence shown = TextUtils.ellipsize(text, textPaint, Math.max(0, right - left), TextUtils.TruncateAt.END);
			canvas.drawText(shown, 0, shown.length(), centreX, y - textMiddle, textPaint);
		}
		canvas.restore();
	}
}
