/*
 * Pages a gallery of images for a ViewPager, building each page from a layout with the picture,
 * close and share buttons, a header and footer container, a caption and a page number.
 * instantiateItem picks the portrait or landscape URL by the current orientation, shows GIFs in a
 * WebView through a small HTML page and other images in a pinch-zoom view through Glide, and
 * returns the inflated view itself as the page key. Tapping the pinch view fades the header and
 * footer out or back in through hideDetails and displayDetails. Close and share taps are forwarded
 * to the PageViewCallback when one is set.
 */
package adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;

import java.util.ArrayList;

import objects.LightBoxData;
import objects.LightBoxUIProperties;

import stuff.Utils.CustomTextView;

import widgets.PinchImageView;

public class LightBoxAdapter extends PagerAdapter
{
    private Context                     context;
    private ArrayList<LightBoxData>     items;
    private LightBoxUIProperties        lightBoxUIProperties;
    /**
     * Set true when a fade-in starts and false when a fade-out ends.
     */
    private boolean                     displayDetails = true;
    /**
     * May be null; both button handlers check it before calling.
     */
    private PageViewCallback            callback;
    /**
     * Total shown after the slash in each page label; set by the caller and separate from
     * items.size().
     */
    private int                         pageCount;

    public LightBoxAdapter(
        Context context,
        ArrayList<LightBoxData> items,
        LightBoxUIProperties lightBoxUIProperties,
        int pageCount,
        PageViewCallback callback)
    {
        this.context                    = context;
        this.items                      = items;
        this.lightBoxUIProperties       = lightBoxUIProperties;
        this.pageCount                  = pageCount;
        this.callback                   = callback;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position)
    {
        // Inflated with attachToRoot false because the view is added to the pager by hand further
        // down; attaching it here as well would make that addView throw.
        View view = LayoutInflater.from(context).inflate(R.layout.light_box_item, parent, false);

        // The typeface is loaded from assets each time a page is built and applied to caption and
        // page number.
        final Typeface      typeface = Typeface.createFromAsset(context.getAssets(), "fonts/fbreformanarrow_regularRg.ttf");

        LightBoxData        item       = items.get(position);
        final PinchImageView     image      = view.findViewById(com.facebook.R.id.image);
        final WebView       imageStatic = view.findViewById(R.id.imageStatic);
        CustomTextView  caption    = view.findViewById(R.id.caption);
        caption.setTypeface(typeface);
        final LinearLayout  footerContainer = view.findViewById(R.id.footerContainer);
        final RelativeLayout    headerContainer = view.findViewById(R.id.headerContainer);

        CustomTextView  pageNumber = view.findViewById(R.id.pageNum);
        pageNumber.setTypeface(typeface);

        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.notifyCloseBtnClicked();
                }
            }
        });

        ImageView shareBtn = view.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.notifyShareBtnClicked();
                }
            }
        });

        String prepareImageUrl;
        // The URL is picked from the orientation in effect when this page is built.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            prepareImageUrl = item.getPortraitImageUrl();
        } else {
            prepareImageUrl = item.getLandscapeImageUrl();
        }

        final String imageUrl = prepareImageUrl;

        // Animated GIFs are shown in a WebView, other images go through Glide
        if(imageUrl.endsWith(".gif"))
        {
            // For GIFs the WebView replaces the pinch view so the animation plays.
            imageStatic.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            // The page centers the GIF as a CSS background scaled to fit, leaving 50 px above and
            // below, on the same dark fill as the body.
            String html = "<!DOCTYPE html>\n" +
                    "<html lang=\"en\" style=\"margin:0;padding:0;height: 100%;overflow: hidden;\">\n" +
                    "<head>\n" +
                    "    <meta charset=\"UTF-8\">\n" +
                    "    <title>Title</title>\n" +
                    "    <style>\n" +
                    "        #animated-gif-container {\n" +
                    "            width:100%;\n" +
                    "            height:calc(100% - 100px);\n" +
                    "            margin-top: 50px;\n" +
                    "            margin-bottom: 50px;\n" +
                    "            background-image: url('%URL%');\n" +
                    "            background-position: center center;\n" +
                    "            background-size: contain;\n" +
                    "            background-repeat: no-repeat;\n" +
                    "            background-color: #141f28;\n" +
                    "            overflow: hidden;\n" +
                    "        }\n" +
                    "    </style>\n" +
                    "</head>\n" +
                    "<body style=\"background-color: #141f28; height: 100%;overflow: hidden;margin:0;padding:0;\">\n" +
                    "    <div id=\"animated-gif-container\">\n" +
                    "        \n" +
                    "    </div>\n" +
                    "</body>\n" +
                    "</html>";
            // The URL is inserted as-is into the CSS url() value.
            html = html.replace("%URL%", imageUrl);
            imageStatic.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // A transparent view background lets the HTML's own fill show.
            imageStatic.setBackgroundColor(Color.TRANSPARENT);
        }
        else
        {
            imageStatic.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            Glide.with(FacebookSdk.getApplicationContext())
                    .load(imageUrl)
                    .into(image);
        }


        // The cast requires the pinch view's layout params to be FrameLayout ones; the margins
        // from the UI properties are applied in both the GIF and the non-GIF path.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)image.getLayoutParams();
        params.setMargins(
                lightBoxUIProperties.getMarginLeft(),
                lightBoxUIProperties.getMarginTop(),
                lightBoxUIProperties.getMarginRight(),
                lightBoxUIProperties.getMarginBottom());
        image.setLayoutParams(params);

        // Header and footer ride on the image's tags so the click listener can read them back from
        // the view.
        image.setTag(R.id.header, headerContainer);
        image.setTag(R.id.footer, footerContainer);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout headerContainer = (RelativeLayout)image.getTag(R.id.header);
                LinearLayout footerContainer = (LinearLayout)image.getTag(R.id.footer);

                // Either container counts as shown, including during a fade-out, since hideDetails
                // sets them to GONE only when its animation ends; a tap in that window starts
                // another fade-out.
                if (headerContainer.getVisibility() == View.VISIBLE || footerContainer.getVisibility() == View.VISIBLE) {
                    hideDetails(headerContainer, footerContainer);
                } else {
                    displayDetails(headerContainer, footerContainer);
                }
            }
        });

        // Caption and credit are joined with no separator. The page label adds one to the
        // zero-based index, so index 0 with a pageCount of 12 reads 1/12.
        caption.setHebText(item.getCaption() + item.getPhotoCredit());
        pageNumber.setHebText(String.valueOf(item.getIndex() + 1) + "/" + String.valueOf(pageCount));

        view.setTag(position);
        parent.addView(view);

        // The view itself is the page key, which is why isViewFromObject compares by identity and
        // destroyItem casts the key back to a View.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view)
    {
        container.removeView((View)view);
    }

    @Override
    public int getCount() {
        // Paging length comes from the item list, not from pageCount.
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == ((View)object);
    }


    public void displayDetails(
            final RelativeLayout headerContainer,
            final LinearLayout footerContainer) {
        // Fades in only when both containers are hidden, so a partly shown state is left alone;
        // one 100 ms animation object drives both containers.
        if (headerContainer.getVisibility() != View.VISIBLE && footerContainer.getVisibility() != View.VISIBLE) {
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setInterpolator(new DecelerateInterpolator());
            alpha.setDuration(100);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    displayDetails = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (headerContainer != null) {
                headerContainer.setVisibility(View.VISIBLE);
                headerContainer.startAnimation(alpha);
            }

            if (footerContainer!= null) {
                footerContainer.setVisibility(View.VISIBLE);
                footerContainer.startAnimation(alpha);
            }
        }
    }

    public void hideDetails(
            final RelativeLayout headerContainer,
            final LinearLayout footerContainer) {
        // The fade-out takes 300 ms, three times the fade-in. The containers stay VISIBLE while
        // fading and turn GONE in onAnimationEnd; without that they would snap back to full
        // opacity once the animation finished.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setInterpolator(new AccelerateInterpolator());
        alpha.setDuration(300);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                displayDetails=false;
                if (headerContainer != null) {
                    headerContainer.setVisibility(View.GONE);
                }
                if (footerContainer != null) {
                    footerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (headerContainer != null ) {
            headerContainer.startAnimation(alpha);
        }

        if (footerContainer != null) {
            footerContainer.startAnimation(alpha);
        }
    }

    /**
     * Implemented by the pager's owner to react to close and share taps; the pages only forward
     * the taps.
     */
    public interface PageViewCallback {
        void notifyCloseBtnClicked();
        void notifyShareBtnClicked();
    }
}
