/*
 * Turns a downward drag at the top of the list into a refresh request through a four-value state
 * machine. onScroll keeps firstItemIndex current, and onTouchEvent uses it to decide when a drag
 * may start. During the drag, onTouchEvent moves state and the header's top padding with the
 * finger, calling changeHeaderViewByState on every state change to set the arrow, progress and
 * tip. A release in RELEASE_TO_REFRESH calls the listener. The list then stays in REFRESHING,
 * ignoring further pulls, until the caller invokes onRefreshComplete.
 */
package com.lorvavo.kdt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvavo.kdt.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with a pull-down header (R.layout.drop_down_list_header, the list's position 0).
 * Pulling down at the top reveals the header; released past its height the list refreshes: the
 * header shows its progress and the OnPullDownRefreshListener is called, until
 * onRefreshComplete() hides the header again.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/** Pulled past the header's height: releasing refreshes. */
	public static final int RELEASE_TO_REFRESH = 0;
	/** Pulled, but not far enough to refresh. */
	public static final int PULL_TO_REFRESH = 1;
	/** Refreshing, until onRefreshComplete(). */
	public static final int REFRESHING = 2;
	/** Header hidden. */
	public static final int DONE = 3;

	/** The finger moves this many pixels for every pixel the header moves. */
	private static final int RATIO = 3;

	public interface OnPullDownRefreshListener {
		void onRefresh();
	}

	public interface OnScrollStateChangListener {
		void onScrollStateChanged(int state);
	}

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Measured once in init. The hidden header sits at top padding -headContentHeight, and pulling
	 * this far after dividing by RATIO is the refresh threshold.
	 */
	private int headContentHeight;

	private int state = DONE;
	/** Whether the current touch started (or reached) the top of the list, so it may pull. */
	private boolean recorded;
	/**
	 * Touch y where the pull began. distance is measured from it, so with RATIO 3 a 150-pixel drag
	 * moves the header 50 pixels.
	 */
	private int startY;
	/**
	 * Adapter position of the first visible row, kept up to date by onScroll. A pull may begin
	 * only while it is 0, that is, while the header row is at the top.
	 */
	private int firstItemIndex;

	private OnPullDownRefreshListener refreshListener;
	private OnScrollStateChangListener scrollStateListener;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.drop_down_list_header, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.drop_down_list_header_image);
		progressBar = (ProgressBar) headView.findViewById(R.id.drop_down_list_header_progress_bar);
		tipsTextView = (TextView) headView.findViewById(R.id.drop_down_list_header_default_text);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.drop_down_list_header_second_text);

		// UNSPECIFIED lets the header take its natural height before it is attached, so
		// headContentHeight is known before the first layout pass.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the header's height moves its content out of sight while
		// the header stays in the list as position 0.
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();

		// Not selectable, so a tap on the header is no item click.
		addHeaderView(headView, null, false);
		// The list listens to itself so firstItemIndex follows scrolling. Another
		// setOnScrollListener call would replace this and stop firstItemIndex from updating.
		setOnScrollListener(this);

		state = DONE;
		changeHeaderViewByState();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollStateListener != null) {
			scrollStateListener.onScrollStateChanged(scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pulling is possible only with a listener to refresh.
		if (refreshListener != null) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch that starts while the top is shown records where it began. recorded
				// keeps startY from being reset during the same gesture.
				if (firstItemIndex == 0 && !recorded) {
					recorded = true;
					startY = y;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// A gesture that began lower down can still pull once scrolling brings position 0
				// to the top. startY then counts from that point, not from the touch-down.
				if (!recorded && firstItemIndex == 0) {
					recorded = true;
					startY = y;
				}
				if (state != REFRESHING && recorded) {
					// Example: with headContentHeight 60, a drag of 200 pixels gives distance 66,
					// which is past 60, so PULL_TO_REFRESH becomes RELEASE_TO_REFRESH.
					int distance = (y - startY) / RATIO;
					int old = state;
					switch (state) {
					case RELEASE_TO_REFRESH:
						// Keeps the list scrolled to position 0 while the header is being pulled.
						setSelection(0);
						if (distance <= 0) {
							state = DONE;
						} else if (distance < headContentHeight) {
							state = PULL_TO_REFRESH;
						}
						break;
					case PULL_TO_REFRESH:
						setSelection(0);
						if (distance <= 0) {
							state = DONE;
						} else if (distance >= headContentHeight) {
							state = RELEASE_TO_REFRESH;
						}
						break;
					case DONE:
						if (distance > 0) {
							state = PULL_TO_REFRESH;
						}
						break;
					default:
						break;
					}
					if (old != state) {
						changeHeaderViewByState();
					}
					// At distance 0 the padding is -headContentHeight, so the header is hidden. At
					// distance equal to the height the padding is 0, so the header is fully shown.
					// Beyond that, the header is pushed further down.
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						// The header follows the finger.
						headView.setPadding(0, distance - headContentHeight, 0, 0);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Letting go short of the threshold hides the header again, and letting go past it
				// starts the refresh. REFRESHING is left unchanged. recorded is cleared in every
				// case, so the next gesture measures from a fresh start.
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					// state is REFRESHING before the listener runs, so a listener that calls
					// onRefreshComplete synchronously still ends in DONE.
					state = REFRESHING;
					changeHeaderViewByState();
					onRefresh();
				}
				recorded = false;
				break;

			default:
				break;
			}
		}
		// Every event is passed on, so ordinary scrolling and item clicks keep working alongside
		// the pull.
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the header as the current state asks: the arrow and tip while pulling, the progress
	 * while refreshing, hidden when done.
	 */
	public void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// The arrow turns to point up: letting go refreshes.
			arrowImageView.setRotation(180);
			tipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			// Zero padding shows the header at exactly its natural height while the progress runs,
			// however far it was pulled.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		// Any state value other than the three named ones is handled like DONE.
		case DONE:
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			// falls through: hidden, the header waits for the next pull
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.setRotation(0);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	/**
	 * Sets state without touching the header, so call changeHeaderViewByState afterwards for the
	 * view to match.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public void setonRefreshListener(OnPullDownRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnScrollSteteChangeListener(OnScrollStateChangListener listener) {
		this.scrollStateListener = listener;
	}

	/**
	 * Ends a refresh: hides the header and shows the time of this update.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + format.format(new Date()));
		changeHeaderViewByState();
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
}
