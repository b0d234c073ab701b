package widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

/**
 * A ticker that scrolls its content across a HorizontalScrollView, over and over. The content,
 * framed by an empty view of the screen's width on each side so it scrolls in and out, comes from
 * addContentToView. After each full pass scrollFinished is called and the pass begins again.
 */
public abstract class HorizontalTicker {

    public enum TickerDirection {
        LEFT,
        RIGHT
    }

    private static final int FRAME_MS = 30;

    protected Context mContext;
    protected ArrayList<XmlHashtable> mData;
    protected HorizontalScrollView mHorizontalScrollView;
    protected LinearLayout mHorizontalScrollViewLayout;
    protected TickerDirection mDirection;
    /** Pixels moved per frame. */
    protected int mTickerSpeed = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            int max = mHorizontalScrollViewLayout.getWidth() - mHorizontalScrollView.getWidth();
            int x = mHorizontalScrollView.getScrollX();
            boolean done = mDirection == TickerDirection.RIGHT ? x <= 0 : x >= max;
            if (max <= 0 || done) {
                scrollFinished();
                mHorizontalScrollView.scrollTo(startPosition(), 0);
            } else {
                mHorizontalScrollView.scrollBy(mDirection == TickerDirection.RIGHT ? -mTickerSpeed : mTickerSpeed, 0);
            }
            mHandler.postDelayed(this, FRAME_MS);
        }
    };

    public HorizontalTicker(Context context, ArrayList<XmlHashtable> data, HorizontalScrollView scrollView,
                            LinearLayout contentLayout, TickerDirection direction) {
        mContext = context;
        mData = data;
        mHorizontalScrollView = scrollView;
        mHorizontalScrollViewLayout = contentLayout;
        mDirection = direction;
    }

    /** Adds the views that show the items to the layout. */
    public abstract void addContentToView(LinearLayout contentLayout, ArrayList<XmlHashtable> data);

    /** Adds the empty space that the content scrolls in from and out to. */
    public void addEmptyView() {
        TextView empty = new TextView(mContext);
        empty.setLayoutParams(new ViewGroup.LayoutParams(Utils.getScreenWidth(mContext), ViewGroup.LayoutParams.WRAP_CONTENT));
        mHorizontalScrollViewLayout.addView(empty);
    }

    /** Called after each full pass, before the next one starts. */
    protected void scrollFinished() {
    }

    private int startPosition() {
        return mDirection == TickerDirection.RIGHT
                ? Math.max(0, mHorizontalScrollViewLayout.getWidth() - mHorizontalScrollView.getWidth()) : 0;
    }

    /** Builds the content and starts scrolling. */
    public void start() {
        stop();
        mHorizontalScrollViewLayout.removeAllViews();
        addEmptyView();
        addContentToView(mHorizontalScrollViewLayout, mData);
        addEmptyView();
        mRunning = true;
        mHorizontalScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHorizontalScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mHorizontalScrollView.scrollTo(startPosition(), 0);
            }
        });
        mHandler.postDelayed(mStep, FRAME_MS);
    }

    /** Stops scrolling; the content stays. */
    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mStep);
    }

    /** Goes on scrolling from where it stopped. */
    public void restart() {
        if (!mRunning) {
            mRunning = true;
            mHandler.postDelayed(mStep, FRAME_MS);
        }
    }
}
