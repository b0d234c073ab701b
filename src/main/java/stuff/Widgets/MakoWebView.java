package stuff.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MakoWebView extends WebView {
    /**
     * This flag is static, so it is shared by every instance. When it is true, each touch asks the
     * parent views not to intercept the gesture, so the page keeps it.
     */
    public static boolean disallowInterceptTouch = false;
    private IMakoWebViewScrollListener scrollListener;


    public MakoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public MakoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MakoWebView(Context context) {
        super(context);
    }


    public void setScrollListener(IMakoWebViewScrollListener scrollListener){
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        requestDisallowInterceptTouchEvent(disallowInterceptTouch);
        return super.onTouchEvent(motionEvent);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // verify the differences between the two scroll events
        //to determine whether the scroll is up or down....
        if (scrollListener != null) {

            // A callback fires only when the vertical offset moves more than 20 pixels in one
            // step. A change of exactly 20 fires neither callback, and the two checks can never
            // both fire.
            if (t - oldt > 20) {
                scrollListener.scrollDown();
            }
            //check to make sure that the second value is a higher scroll
            int h = oldt - t;
            if (h > 20) {
                scrollListener.scrollUp();
            }
        }
    }


}
