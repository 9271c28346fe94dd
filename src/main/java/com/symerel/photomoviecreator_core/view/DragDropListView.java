package com.symerel.photomoviecreator_core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.symerel.photomoviecreator_core.R;

/**
 * List view whose rows are picked up by their grabber (imv_grabber), dragged and
 * dropped on another row; the move is reported through the DropListener
 */
public class DragDropListView extends ListView
{
	private static final int DRAG_ALPHA = 160;
	private static final int SCROLL_STEP = 10;

	private DropListener mDropListener;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	private final Rect mGrabberRect = new Rect();
	private int mDragPos = INVALID_POSITION;
	private int mDragY;
	private int mDragOffsetY;
	private int mDragLeft;

	public interface DropListener
	{
		void drop(int from, int to);
	}

	public DragDropListView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		mDragPaint.setAlpha(DRAG_ALPHA);
	}

	public void setDropListener(DropListener listener)
	{
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION)
			{
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(R.id.imv_grabber);
				if (grabber != null && grabber.getVisibility() == VISIBLE)
				{
					grabber.getDrawingRect(mGrabberRect);
					offsetDescendantRectToMyCoords(grabber, mGrabberRect);
					if (mGrabberRect.contains(x, y))
					{
						startDrag(row, position, y);
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (mDragBitmap == null)
		{
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_MOVE:
				mDragY = (int) ev.getY();
				// scroll when the row is dragged near the top or the bottom of the list
				int edge = getHeight() / 4;
				if (mDragY < edge)
				{
					scrollListBy(-SCROLL_STEP);
				}
				else if (mDragY > getHeight() - edge)
				{
					scrollListBy(SCROLL_STEP);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				int from = mDragPos;
				int to = getDropPosition((int) ev.getY());
				stopDrag();
				if (to != INVALID_POSITION && to != from)
				{
					mDropListener.drop(from, to);
					// the rows show the moved items in their new places
					invalidateViews();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (mDragBitmap != null)
		{
			canvas.drawBitmap(mDragBitmap, mDragLeft, mDragY - mDragOffsetY, mDragPaint);
		}
	}

	private void startDrag(View row, int position, int y)
	{
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragPos = position;
		mDragLeft = row.getLeft();
		mDragOffsetY = y - row.getTop();
		mDragY = y;
		invalidate();
	}

	private void stopDrag()
	{
		if (mDragBitmap != null)
		{
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mDragPos = INVALID_POSITION;
		invalidate();
	}

	/**
	 * The row under the given y; above the first row it is the first visible row,
	 * below the last row it is the last one
	 */
	private int getDropPosition(int y)
	{
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION && getChildCount() > 0)
		{
			position = (y < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		return position;
	}
}
