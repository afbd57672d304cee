/*
 * Turns horizontal drags on ListView rows into swipe-to-dismiss. ACTION_DOWN records the row under
 * the finger without consuming the event. ACTION_MOVE starts a swipe once the drag is clearly
 * horizontal, then moves and fades the row. ACTION_UP either animates the row off screen and
 * reports its position, or slides it back. The down fields, velocity tracker and swipe flag hold
 * one gesture's state, and reset() clears them after every UP or CANCEL.
 */
package ru.lorvabex.citybus.lib.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Смахивание строки списка в сторону. Строка, сдвинутая больше чем на половину ширины (или
 * брошенная быстрым движением), уезжает, после чего её позиция передаётся в
 * {@link OnDismissCallback}; затем строка возвращается на место, а убирает её (или нет)
 * получатель, обновив данные списка.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private final ListView mListView;
    private final OnDismissCallback mCallback;
    private final AbsListView.OnScrollListener mScrollListener;

    /**
     * Horizontal drag distance in pixels that must be exceeded before a swipe starts.
     */
    private final int mSlop;
    /**
     * Fling speed needed for a quick dismiss: the system minimum times 16, in pixels per second to
     * match computeCurrentVelocity(1000).
     */
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private float mDownX, mDownY;
    private View mDownView;
    private int mDownPosition = ListView.INVALID_POSITION;
    private VelocityTracker mVelocityTracker;
    private boolean mSwiping;
    /**
     * True only while the list is in the touch-scroll state; an idle or fling state clears it.
     */
    private boolean mPaused;

    /**
     * @param listView список, строки которого можно смахивать
     * @param callback получатель смахнутых строк
     * @param scrollListener слушатель прокрутки списка, если он нужен (может быть null): этот
     *                       класс занимает OnScrollListener списка, чтобы не смахивать строки во
     *                       время прокрутки, и передаёт ему все события прокрутки
     */
    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback,
                                             AbsListView.OnScrollListener scrollListener) {
        mListView = listView;
        mCallback = callback;
        mScrollListener = scrollListener;

        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        // A ListView holds a single OnScrollListener, so this replaces any set earlier, and one
        // set later would stop the pausing; other scroll handling goes in as scrollListener.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
                if (mScrollListener != null)
                    mScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mScrollListener != null)
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused)
                    return false;
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position == ListView.INVALID_POSITION)
                    return false;
                // pointToPosition returns an adapter position, while getChildAt counts only
                // visible children, hence the first visible position is subtracted.
                mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                mDownPosition = position;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                // Not consumed, so taps and long presses still reach the list.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused)
                    break;
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // Mostly vertical drags stay list scrolls, because the horizontal distance must
                // both pass the slop and exceed the vertical one.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    mSwiping = true;
                    // Stops parent views from taking over the gesture while the row is dragged.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list drops its pending click and long press.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly and reaches 0 at one row width: width 400 and deltaX
                    // 100 give 0.75.
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
                    // Consumed so the list does not scroll while a row is being swiped.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null)
                    break;
                if (mSwiping) {
                    float deltaX = event.getRawX() - mDownX;
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    // A row is dismissed after a drag past half its width, or after a fling that
                    // is at least mMinFlingVelocity fast, more horizontal than vertical and in the
                    // drag's direction. With width 400, deltaX -250 dismisses to the left. deltaX
                    // 120 with a fast leftward fling does not, because the directions differ.
                    boolean dismiss = Math.abs(deltaX) > mDownView.getWidth() / 2
                            || (Math.abs(velocityX) >= mMinFlingVelocity
                                && Math.abs(velocityX) > Math.abs(mVelocityTracker.getYVelocity())
                                && (velocityX < 0) == (deltaX < 0));
                    if (dismiss) {
                        // View and position go in as arguments because reset() clears the fields
                        // right after.
                        performDismiss(mDownView, mDownPosition, deltaX < 0);
                    } else {
                        // setListener(null) drops any listener left on the row's animator, so this
                        // return animation fires no callback.
                        mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                    }
                }
                // Runs for every UP that follows a recorded DOWN, swiped or not, and recycles the
                // tracker.
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null)
                    break;
                if (mSwiping && mDownView != null)
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                reset();
                break;
            }
        }
        // Returning false leaves every event not consumed above to the list, including the final
        // UP.
        return false;
    }

    private void performDismiss(final View rowView, final int position, boolean toLeft) {
        rowView.animate()
                .translationX(toLeft ? -rowView.getWidth() : rowView.getWidth())
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The row comes back: the view is reused by the list, and the receiver
                        // removes the item from the data if it decides to.
                        rowView.setTranslationX(0);
                        rowView.setAlpha(1);
                        rowView.animate().setListener(null);
                        // The position is wrapped in a one-element array to match
                        // OnDismissCallback, which takes positions in descending order.
                        mCallback.onDismiss(mListView, new int[]{position});
                    }
                });
    }

    /**
     * Clears one gesture's state; mPaused is left alone because the scroll listener owns it.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
