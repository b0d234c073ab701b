/*
 * Shows a horizontally scrolling, right-to-left row of article items built from a list of data
 * rows, each item reporting its index when clicked. initSlider inflates one item per row and fills
 * its image, title, date and label text. It then adds the row as the scroll view's child and arms
 * a one-shot scroll. onLayout runs that scroll after the framework lays out the content, the first
 * moment its width is known. A HorizontalScrollView takes only one direct child, so initSlider can
 * be called only once per slider.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.App;
import base.DownloadImageTask;

import com.jalnovan.makocore.R;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;

import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

public class VirtualOrderingSlider extends HorizontalScrollView {

    public interface VirtualOrderingListener {
        void onItemClicked(int position);
    }

    private interface OnLayoutListener {
        void onLayout();
    }

    /**
     * One-shot action run from onLayout; null when no scroll is pending.
     */
    private OnLayoutListener mListener;
    private Context context;

    /**
     * The scroll waits for onLayout, because before layout the content width is unknown. The
     * listener is cleared after its first scroll, so later layouts keep the scroll position.
     */
    public void fullScrollOnLayout(final int direction) {
        Log.d("VIRTUAL", "fullScrollOnLayout");
        mListener = new OnLayoutListener() {
            @Override
            public void onLayout() {
                Log.d("VIRTUAL", "fullScrollOnLayout - onLayout");
                mListener = null;
                // Smooth scrolling is off only for this call so fullScroll jumps to the edge
                // instead of animating, then is turned back on.
                setSmoothScrollingEnabled(false);
                fullScroll(direction);
                setSmoothScrollingEnabled(true);
            }
        };
    }

    public VirtualOrderingSlider(Context context) {
        super(context);
        this.context = context;
    }

    public VirtualOrderingSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public VirtualOrderingSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Rows supply Title and Image plus optional image_width, image_height, Date and FlahText; with
     * a null callback clicks do nothing.
     */
    public void initSlider(ArrayList<XmlHashtable> data, VirtualOrderingListener callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout tmp = new LinearLayout(context);
        // Both the scroll view and the row are right to left, so the first data row sits at the
        // right edge.
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setForegroundGravity(Gravity.RIGHT);
        tmp.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tmp.setGravity(Gravity.RIGHT);
        for (int i = 0; i < data.size(); i++) {
            XmlHashtable row = data.get(i);
            View view = inflater.inflate(R.layout.virtual_ordering_item, null);
            // The tag holds the row's index in data, which the click listener reads back and
            // passes to the callback.
            view.setTag(i);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onItemClicked((Integer) v.getTag());
                    }
                }
            });
            CustomTextView titleText = (CustomTextView) view.findViewById(R.id.title);
            CustomTextView dateText = (CustomTextView) view.findViewById(R.id.extra);
            ImageView mImageView = (ImageView) view.findViewById(R.id.image);
            LinearLayout flahContainer = (LinearLayout) view.findViewById(R.id.flah);
            CustomTextView flahText = (CustomTextView) view.findViewById(R.id.flah_text);
            String title = row.getString("Title");
            String image = row.getString("Image");
            String imageWidth = row.getString("image_width");
            String imageHeight = row.getString("image_height");
            String date = row.getString("Date");
            String flah = row.getString("FlahText");
            // With both image dimensions present the image is fetched by a DownloadImageTask given
            // those sizes; otherwise the shared image loader shows it with a placeholder. The
            // dimensions must be integer strings, or parseInt throws.
            if (imageWidth != null && imageHeight != null && !imageWidth.isEmpty() && !imageHeight.isEmpty()) {
                DownloadImageTask task = new DownloadImageTask(context, mImageView, Integer.parseInt(imageWidth), Integer.parseInt(imageHeight), null);
                task.execute(image);
                if (title != null && !title.isEmpty()) {
                    LinearLayout textContainer = (LinearLayout) view.findViewById(R.id.textContainer);
                    // Scales the text block to the image width by screen width over a 320 base: on
                    // a 1080 pixel screen with image_width 150, div is 3.375 and the text
                    // container becomes 506 pixels wide.
                    float deviceWidth = Utils.getScreenWidth(context);
                    float width = 320;
                    float div = deviceWidth / width;
                    int textLayoutWidth = (int) (div * Integer.parseInt(imageWidth));
                    textContainer.getLayoutParams().width = textLayoutWidth;
                }
            } else {
                App.sImageLoader.displayImage(image, mImageView, App.getDisplayImageOptions(R.drawable.placeholder_bottomline));
            }
            // The date is shown only with a title; without a title both are hidden.
            if (title != null && !title.isEmpty()) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setHebText(title, "fonts/fbreformanarrowmedium.ttf");
                if (date != null && !date.isEmpty()) {
                    dateText.setHebText(date, "fonts/AriVuRegularV2.ttf");
                    dateText.setVisibility(View.VISIBLE);
                } else {
                    dateText.setVisibility(View.GONE);
                }
            } else {
                titleText.setVisibility(View.GONE);
                dateText.setVisibility(View.GONE);
            }
            if (flah != null && !flah.isEmpty()) {
                flahContainer.setVisibility(View.VISIBLE);
                flahText.setHebText(flah, "fonts/fbreformanarrowmedium.ttf");
                // A configured size, read in sp, overrides the label's text size; a non-numeric
                // value makes parseInt throw.
                String flahSize = ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-flah-size");
                if (flahSize != null && !flahSize.isEmpty()) {
                    flahText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(flahSize));
                }
            } else {
                flahContainer.setVisibility(View.GONE);
            }
            tmp.addView(view);

        }
        this.addView(tmp);
        Log.d("VIRTUAL", "addView");
        // Arms the scroll to the right edge, where the first item lies, and requests a layout so
        // onLayout runs it.
        fullScrollOnLayout(View.FOCUS_RIGHT);
        Log.d("VIRTUAL", "fullScrollOnLayout");
        requestLayout();
        Log.d("VIRTUAL", "requestLayout");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d("VIRTUAL", "onLayout");
        // The parent lays out the child first, so the content width is known when the pending
        // scroll runs.
        super.onLayout(changed, l, t, r, b);
        if (mListener != null) {
            mListener.onLayout();
        }
    }
}
