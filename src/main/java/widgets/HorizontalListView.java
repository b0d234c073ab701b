/*
 * Lays out every adapter item side by side in one row and scrolls the row by shifting its layout
 * with an offset. rebuild() creates a fresh view for each item whenever the adapter is set or
 * reports a change. onMeasure gives each child its own width and at most the row's height, and
 * onLayout places the children left to right, starting at minus the offset. The list takes all
 * touches and feeds them to a gesture detector: a drag changes the offset within the content
 * width, and a tap finds the child under the finger and reports it as an item click.
 */
package widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's views out in one row and scrolls sideways. A tap on a view
 * reaches the item click listener with the view's position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels the row is scrolled to the left, kept between 0 and the content width minus the view
     * width.
     */
    private int mOffset;
    private final GestureDetector mGestures;

    /**
     * Both a change and an invalidation rebuild all children from the adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector see the scroll and tap events
                // that follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so the offset grows and the
                // content moves left. Example: a finger moving from x=300 to x=280 gives 20.
                scrollContent((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are kept in adapter order, so the index of the child that was hit is
                // also its adapter position and the id passed on.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                // A tap outside every child, such as past the end of a short row, is not consumed.
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter stops notifying this list before the new one registers, so only one
        // adapter's changes trigger rebuilds.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter starts scrolled to its first item.
        mOffset = 0;
        rebuild();
    }

    private void rebuild() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // No view is reused: every rebuild asks the adapter for a new view per item, and a
                // child without layout params takes its own width and the full height.
                View child = mAdapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout adds the child without a layout request for each one; the single
                // requestLayout below covers them all.
                addViewInLayout(child, -1, lp, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // No selection is kept, so there is no selected view and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * The sum of the children's measured widths, which is current only after onMeasure has run.
     */
    private int contentWidth() {
        int w = 0;
        for (int i = 0; i < getChildCount(); i++) {
            w += getChildAt(i).getMeasuredWidth();
        }
        return w;
    }

    private void scrollContent(int dx) {
        // Example: 1500 px of content in a 1000 px view allows offsets 0 to 500, so at 480 a drag
        // of 50 stops at 500. Content narrower than the view gives a max of 0, so it never
        // scrolls.
        int max = Math.max(0, contentWidth() - getWidth());
        mOffset = Math.max(0, Math.min(max, mOffset + dx));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A child without a fixed height may be as tall as the list but no taller.
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A fixed width is used exactly; any other width, wrap or match parent, is measured
            // without limit, so the child takes its natural width.
            int w = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int h = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : childHeight;
            child.measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Starting at -mOffset shifts the whole row left by the scroll amount; children past
        // either edge are still laid out.
        int x = -mOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /** Touches go to the list itself: a tap selects an item, a drag scrolls the row. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because every event is claimed, the down included, child views never handle touches
        // themselves.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }
}
