/*
 * Shows a swipeable guide whose pages are held in a ViewAnimator, moving forward or back on
 * horizontal flings. curPage tracks the shown page within the range set by the length of guide,
 * and a tap on the last page finishes the activity. Once the activity is finishing, onPause opens
 * MainActivity with CLEAR_TOP.
 */
package com.lorvavo.kdt;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class FirstGuideActivity extends XDBaseActivity implements
        GestureDetector.OnGestureListener {

    GestureDetector gesture;
    float downX;
    /**
     * Only its length is read, which sets the page count to four.
     */
    View[] guide = new View[4];

    ViewAnimator vAnimator;
    int curPage = 0;
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vAnimator = (ViewAnimator) LayoutInflater.from(this).inflate(
                R.layout.activity_firstguide, null, false);
        setContentView(vAnimator);
        gesture = new GestureDetector(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is leaving for good, for example after the last-page tap,
        // and not when it is merely paused behind another screen.
        if (isFinishing()) {
            Intent intent = IntentUtils.getBtnClickOpenIntent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go to the GestureDetector, which calls back into the listener methods below.
        return gesture.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        downX = e.getX();
        // Returning true from onDown lets the detector go on to report the flings and taps that
        // follow.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps on pages before the last do nothing.
        if (curPage == guide.length - 1) {
            finish();
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A leftward swipe gives a negative velocityX and advances; any other fling, including a
        // vertical one with zero velocityX, goes back.
        if (velocityX < 0)
        {
            showNext();
        }
        else
        {
            showPrevious();
        }
        return true;
    }

    private void showNext() {
        // On the last page nothing happens, so curPage stays between 0 and 3.
        if (curPage != guide.length - 1) {
            curPage = Math.min(guide.length - 1, ++curPage);
            // Passing false makes the new page slide in from the right and the old page leave
            // toward the left.
            vAnimator.setInAnimation(AnimationUtils.makeInAnimation(this, false));
            vAnimator.setOutAnimation(AnimationUtils.makeOutAnimation(this, false));
            vAnimator.showNext();
        }
    }

    private void showPrevious()
    {
        if (curPage != 0) {
            curPage = Math.max(0, --curPage);
            // Passing true reverses the slide direction when going back.
            vAnimator.setInAnimation(AnimationUtils.makeInAnimation(this, true));
            vAnimator.setOutAnimation(AnimationUtils.makeOutAnimation(this, true));
            vAnimator.showPrevious();
        }
    }
}
