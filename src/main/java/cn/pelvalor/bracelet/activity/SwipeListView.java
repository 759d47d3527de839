/*
 * A ListView subclass that handles row touches itself. onInterceptTouchEvent claims each press on
 * a row that is not the open one, and onTouchEvent follows the gesture: a leftward move past the
 * touch slop drags that row's front, and on release it picks open, close or front click.
 * openAnimate and closeAnimate move the front with a timed animation and keep openedPosition, so
 * opening one row closes the other. A listener must be set before any touch reaches the list,
 * because every outcome calls it.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import cn.pelvalor.bracelet.R;

/**
 * A list whose rows hold a front view (R.id.front) over a back view (R.id.back). A tap on a front
 * calls onClickFrontView; a swipe to the left slides the front offsetLeft pixels aside to show the
 * back (a screen-wide row keeps screen width - offsetLeft of its front in sight); a tap on an open
 * front, or closeAnimate, slides it back. One row is open at a time.
 */
public class SwipeListView extends ListView {
	private SwipeListViewListener listener;
	/**
	 * In pixels; the open front rests at translationX -offsetLeft, and a drag is clamped there.
	 */
	private float offsetLeft;
	private long animationTime;
	private boolean openOnLongPress;
	/**
	 * The platform's touch slop. A move shorter than this in both directions still counts as a
	 * tap.
	 */
	private final int slop;
	private float downX, downY;
	/**
	 * The adapter position pressed in the current gesture; it is cleared on release.
	 */
	private int downPosition = INVALID_POSITION;
	private int openedPosition = INVALID_POSITION;
	private boolean swiping;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.listener = listener;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	/**
	 * Child views only exist for visible rows, so the adapter position is shifted by the first
	 * visible position. A row scrolled out of sight gives null.
	 */
	private View front(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(R.id.front);
	}

	private void slide(int position, float x) {
		View front = front(position);
		if (front != null) {
			front.animate().translationX(x).setDuration(animationTime).start();
		}
	}

	private void openAnimate(int position) {
		// Closes any other open row first, which keeps at most one row open.
		if (openedPosition != INVALID_POSITION && openedPosition != position) {
			closeAnimate(openedPosition);
		}
		slide(position, -offsetLeft);
		openedPosition = position;
		listener.onOpened(position, false);
	}

	public void closeAnimate(int position) {
		slide(position, 0);
		// openedPosition is cleared only when it is the row being closed, yet onClosed is still
		// reported for any position.
		if (openedPosition == position) {
			openedPosition = INVALID_POSITION;
		}
		listener.onClosed(position, false);
	}

	public void dismiss(int position) {
		listener.onDismiss(new int[]{position});
	}

	public void onClickBackView(int position) {
		listener.onClickBackView(position);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A closed row's back buttons lie under its front: its touches are the list's own.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Intercepting makes the rest of the gesture come to this list's onTouchEvent. On the
			// open row the children get the press, so its back buttons can be clicked.
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && position != openedPosition) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Computed before the switch. On ACTION_DOWN it uses the previous gesture's downX and goes
		// unused.
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			swiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts a swipe only to the left and only when the move is more horizontal than
			// vertical. For example, with a slop of 16, a move of dx -20 and dy 5 starts one,
			// while dx -20 and dy 30 leaves the gesture to ListView scrolling.
			if (!swiping && downPosition != INVALID_POSITION && dx < -slop
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				listener.onStartOpen(downPosition, 0, false);
			}
			if (swiping) {
				View front = front(downPosition);
				if (front != null) {
					// Follows the finger but not past the open spot. With offsetLeft 200, a dx of
					// -350 gives -200 and a dx of -50 gives -50.
					front.setTranslationX(Math.max(dx, -offsetLeft));
				}
				listener.onMove(downPosition, dx);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			boolean tap = Math.abs(dx) < slop && Math.abs(ev.getY() - downY) < slop;
			int position = downPosition;
			downPosition = INVALID_POSITION;
			if (position != INVALID_POSITION && (swiping || tap)) {
				// A release after a swipe, or a long enough press with long-press opening enabled,
				// opens the row. A plain tap closes the row if it is open and otherwise reports a
				// front click.
				if (swiping || (openOnLongPress
						&& ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout())) {
					openAnimate(position);
				} else if (position == openedPosition) {
					closeAnimate(position);
				} else {
					listener.onClickFrontView(position);
				}
				swiping = false;
				// Passing ListView a cancel copy instead of the up event stops it from running its
				// own item click or press state for this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (swiping) {
				// A cancelled drag animates its front back to the closed place.
				slide(downPosition, 0);
				swiping = false;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
