/*
 * Shows a full-screen swipeable gallery of images parsed from a JSON extra, with close and share
 * callbacks, swipe analytics and endless paging. onCreate reads the article and share URLs, parses
 * the items extra and tracks an open event. parseLightBoxItems builds the list, or reuses one
 * retained across a configuration change, pads it with a copy of the last image in front and of
 * the first image at the end, and hands it to initPageView. onPageSelected jumps from either
 * padding page to its real counterpart after a short delay, and
 * onRetainCustomNonConfigurationInstance saves the padded list and current page so the padding is
 * not added twice.
 */
package activities;

import adapters.LightBoxAdapter;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import base.App;
import base.MakoLogger;

import com.jalnovan.foodApp.R;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import objects.LightBoxData;
import objects.LightBoxUIProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightBoxActivity extends MMActivity implements ViewPager.OnPageChangeListener {

    public static final String EXTRA_ARTICLE_URL = "article_url";
    public static final String EXTRA_PAGE_ITEMS = "page_items";
    public static final String EXTRA_SHARE_URL = "share_url";
    private String mArticleUrl;
    private String mShareUrl;
    private JSONObject mImageListJson;
    private ArrayList<LightBoxData> mImageList;

    private ViewPager mViewPager;
    private LightBoxAdapter mLightBoxAdapter;
    /**
     * Counts page selections; each swipe event is reported with the count before it is
     * incremented, so the first swipe reports 0.
     */
    private int mSwipeCounter = 0;
    /**
     * -1 means no page chosen yet; once the list is wrapped it holds an index into the padded
     * list.
     */
    private int mSelectedImage = -1;
    /**
     * Created lazily on the first page selection and cancelled in onDestroy.
     */
    private Timer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_box_layout);

        Intent intent = getIntent();
        mArticleUrl = intent.getStringExtra(EXTRA_ARTICLE_URL);
        mShareUrl = intent.getStringExtra(EXTRA_SHARE_URL);

        try {
            // A malformed extra throws JSONException, which skips parsing and the open event.
            mImageListJson = new JSONObject(intent.getStringExtra(EXTRA_PAGE_ITEMS));
            if (mImageListJson != null) {
                parseLightBoxItems(mImageListJson);
            }
            mAnalyticsAPI.trackEvent("LightBox", "open", mArticleUrl);
        }
        catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void parseLightBoxItems(JSONObject json) {

        try {
            boolean bRestoreState = false;
            // Non-null only when the activity is recreated after a configuration change; it holds
            // the map built in onRetainCustomNonConfigurationInstance.
            HashMap<String, Object> instance = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
            if (instance != null) {
                mImageList = (ArrayList<LightBoxData>) instance.get("mImageList");
                mSelectedImage = (int) instance.get("mSelectedImage");
                // A restored list is already padded, which the wrapping step below relies on.
                bRestoreState = (mImageList != null);
            }

            if (mImageList == null) {
                mImageList = new ArrayList<LightBoxData>();
                if (!json.isNull("images")) {
                    // Each list gives candidate field names in priority order; findImageUrl takes
                    // the first usable one.
                    ArrayList<String> portrateImageSize = App.sLightBoxUIProperties.getPortrateImageSize();
                    ArrayList<String> landscapeImageSize = App.sLightBoxUIProperties.getLandscapeImageSize();

                    JSONArray imagesArray = json.getJSONArray("images");
                    for (int i = 0; i < imagesArray.length(); i++) {
                        LightBoxData lightBoxData = new LightBoxData();
                        JSONObject imageJson = imagesArray.getJSONObject(i);
                        lightBoxData.setPortraitImageUrl(findImageUrl(imageJson, portrateImageSize));
                        lightBoxData.setLandscapeImageUrl(findImageUrl(imageJson, landscapeImageSize));
                        if (!imageJson.isNull("caption")) {
                            lightBoxData.setCaption(imageJson.getString("caption"));
                        }
                        if (!imageJson.isNull("photo_credit")) {
                            lightBoxData.setPhotoCredit(imageJson.getString("photo_credit"));
                        }
                        // The index is the position in the unpadded list; the padding entries are
                        // the same objects, so they keep their originals' indices.
                        lightBoxData.setIndex(mImageList.size());
                        mImageList.add(lightBoxData);
                    }

                    if (!json.isNull("selected_index")) {
                        String selectedIndex = json.getString("selected_index");
                        // Applied only when the text is non-empty and no selection has been set
                        // yet.
                        if (selectedIndex.length() > 0 && mSelectedImage == -1) {
                            mSelectedImage = Integer.parseInt(json.getString("selected_index"));
                        }
                    }
                }
            }

            if (mImageList.size() > 0) {
                int imagesToShow = mImageList.size();
                // A restored list already carries two padding copies, so the count of real images
                // is its size minus two.
                if (bRestoreState && imagesToShow > 1) {
                    imagesToShow = imagesToShow - 2;
                }
                else if (imagesToShow > 1) {
                    // Wrap the list with copies of the last and first images for endless paging
                    LightBoxData saveFirst = mImageList.get(0);
                    LightBoxData saveLast = mImageList.get(mImageList.size() - 1);
                    mImageList.add(0, saveLast);
                    mImageList.add(saveFirst);

                    // Shifts the selection past the leading copy, with -1 first raised to 0:
                    // images A, B, C with no selected_index become C, A, B, C, A and page 1 (A) is
                    // chosen.
                    mSelectedImage = Math.max(mSelectedImage, 0) + 1;
                }
                // A selection beyond the padded list falls back to page 1, the first real image; a
                // single image gets no padding and imagesToShow stays 1.
                initPageView(mImageList, (mSelectedImage < mImageList.size()) ? mSelectedImage : 1, App.sLightBoxUIProperties, imagesToShow);
            }

        }
        catch (JSONException e) {
            MakoLogger.error("ERROR", e.getMessage());
        }

    }

    private String findImageUrl(JSONObject json, ArrayList<String> fields) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (!json.isNull(fields.get(i))) {
                    String value = json.getString(fields.get(i));
                    // Values of five characters or fewer count as absent and the next field is
                    // tried; values not starting with http get the configured lightbox image
                    // domain prepended.
                    if (value != null && value.length() > 5) {
                        if (!value.startsWith("http")) {
                            value = ConfigDataMakoMobile.getTagInGroup("defaults", "lightbox_image_domain") + value;
                        }
                        return value;
                    }
                }
            }
        }
        catch (JSONException e) {
            MakoLogger.error("ERROR", e.getMessage());
        }
        // Returned when no field yields a usable value or when reading a field fails.
        return "";
    }

    private void initPageView(ArrayList<LightBoxData> imageList, int selectedIndex, LightBoxUIProperties uiProperties, int imagesToShow) {
        mLightBoxAdapter = new LightBoxAdapter(this, imageList, uiProperties, imagesToShow, new LightBoxAdapter.PageViewCallback() {
            @Override
            public void notifyCloseBtnClicked() {
                LightBoxActivity.this.finish();
            }

            @Override
            public void notifyShareBtnClicked() {
                // Tracks a share event, then offers mShareUrl as plain text through a system
                // chooser.
                mAnalyticsAPI.trackEvent("Social", "lightbox_share", mArticleUrl);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mShareUrl);
                startActivity(Intent.createChooser(shareIntent, "שתף"));
            }
        });
        mViewPager = (ViewPager) findViewById(R.id.viewpage);
        mViewPager.setAdapter(mLightBoxAdapter);
        mViewPager.setClipChildren(false);
        // Keeps every page, padding included, alive offscreen, so the instant jumps in
        // onPageSelected land on pages that are already built.
        mViewPager.setOffscreenPageLimit(mLightBoxAdapter.getCount());
        mViewPager.setCurrentItem(selectedIndex);

        // Registered after setCurrentItem, so the initial page is not tracked as a swipe.
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        mSelectedImage = position;
        mAnalyticsAPI.trackEvent("LightBox", "swipe", mArticleUrl, mSwipeCounter);
        mSwipeCounter++;
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The trailing copy of the first image jumps without animation to page 1, the real first
        // image; page 0, the leading copy of the last image, jumps to count minus 2, the real last
        // image. With a count of 5, page 4 goes to 1 and page 0 goes to 3.
        if (position == mLightBoxAdapter.getCount() - 1) {
            // Timer tasks run on the timer's background thread, so the page change is posted to
            // the UI thread after 250 ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LightBoxActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mViewPager.setCurrentItem(1, false);
                        }
                    });
                }
            }, 250);
        }
        else if (position == 0) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LightBoxActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mViewPager.setCurrentItem(mLightBoxAdapter.getCount() - 2, false);
                        }
                    });
                }
            }, 250);
        }
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            // Cancelling discards pending jumps so none runs after the activity is destroyed.
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The keys must match those read in parseLightBoxItems; the list saved here is already
        // padded, which bRestoreState accounts for.
        HashMap<String, Object> instance = new HashMap<String, Object>() {
            {
                put("mImageList", mImageList);
                put("mSelectedImage", mSelectedImage);
            }
        };
        return instance;
    }
}
