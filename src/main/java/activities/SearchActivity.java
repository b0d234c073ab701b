/*
 * Runs a free-text search against a search URL template from config and shows the results as an
 * endlessly scrolling list. A search starts from the launching intent's string or from the
 * keyboard search action. getData fills the template with the encoded term, page size and page
 * number and queues a download. The overrides parseResponse, onDownloadTaskFinished and
 * onLoadDataDone then fill or extend the adapter and advance the page. mPageNum, mAdapter (null
 * means a new search), mDoneSearching and the scroll listener's loading flag are shared between
 * these paths.
 */
package activities;

import adapters.SearchListAdapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import base.App;
import base.MakoLogger;

import com.jalnovan.foodApp.R;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;
import infra.DataParser;
import infra.DownloadJob;

import java.net.URLEncoder;
import java.util.ArrayList;

import stuff.Utils.AsyncHTTPImageResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.SoftKeyboardState;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import widgets.CustomTextView;

public class SearchActivity extends MMActivity{

    /**
     * Serves two roles: it fills %PAGE_SIZE% in the request URL, and a page with fewer items than
     * this marks the search as finished.
     */
    private static final int PAGE_SIZE = 20;


    public static final String EXTRA_SEARCH_STRING = "search-string";
    /**
     * One-based page to request next; reset to 1 for each new search and incremented in
     * onLoadDataDone.
     */
    private int mPageNum;
    private String mSearchString;
    private SearchListAdapter mAdapter;
    private EditText mEditSearch;
    private ListView mListView;
    private EndlessScrollListener mListScrollListener;
    private LinearLayout mNoResultContainer;
    private CustomTextView mNoResultText;
    private ImageView mNoResultImage;
    private String noResulText;
    private SoftKeyboardState mSoftKeyboardState;
    private boolean mFirstDisplay = true;
    private String mTrackPageUrl;

    /**
     * Set once a page comes back shorter than PAGE_SIZE; EndlessScrollListener stops fetching
     * while it is true.
     */
    private boolean mDoneSearching = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited restart flag is set, setup stops here and no views or listeners are
        // bound.
        if (mRestartApp)
        	return;
        Intent i = getIntent();
        mSuppressAnalytics = true;
        mSearchString = i.getStringExtra(EXTRA_SEARCH_STRING);
        mPageNum = 1;
        initUI();
    }


    @Override
    protected void onResume() {
        DictionaryUtils.putValue("%GUID%", "search");
        super.onResume();

        // A resume with mShouldLoadData false only re-arms the flag and returns, skipping the list
        // refresh and the screen tracking for that one resume.
        if (!mShouldLoadData) {
            mShouldLoadData = true;

            return;
        }

        // Coming back to existing results redraws the list and keeps the keyboard hidden, with the
        // shared keyboard state kept in step.
        if (mAdapter != null) {
            mAdapter.notifyDataSetInvalidated();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mSoftKeyboardState.setKeyboardState(false);

        }

        mFirstDisplay = false;

        // The flag is static, so the Search screen is tracked only while it is false and is then
        // set true.
        if (!AnalyticsAPI.mReportToAnalytics) {
            mAnalyticsAPI.trackScreen(this, "Search", null, mPartner);
            AnalyticsAPI.mReportToAnalytics = true;
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initUI() {
        setContentView(R.layout.search);
        progressBar = findViewById(R.id.progressBar);
        mListView = (ListView) findViewById(R.id.searchListView);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListScrollListener = new EndlessScrollListener();
        mListView.setOnScrollListener(mListScrollListener);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mAdapter != null) {
                    XmlHashtable itemData = mAdapter.getItem(position);
                    // Items that carry a "search_app_list" key open their "google-url" with
                    // ACTION_VIEW; every other item goes through launchArticleViewer.
                    if (itemData.containsKey("search_app_list")) {
                        String appName = itemData.getString("name");
                        String appUrl = itemData.getString("google-url");
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                        startActivity (newIntent) ;
                    } else {
                        launchArticleViewer(itemData);
                    }

                }
            }});

        // Returning true consumes long presses on the list view itself.
        mListView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });


        mEditSearch = (EditText)findViewById(R.id.searchHeaderEdit);
        mEditSearch.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrowlight.ttf"));

        mEditSearch.setHint(App.sSearchTitle);
        mEditSearch.setCursorVisible(true);
        mEditSearch.setSelection(0);

        mSoftKeyboardState = SoftKeyboardState.getInstance();

        // With no search string extra, the keyboard is forced open for typing. An empty string
        // still counts as present here, but the check below runs no search for it.
        if (mSearchString == null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mSoftKeyboardState.setKeyboardState(true);
        } else {
            mSoftKeyboardState.setKeyboardState(false);
        }

        // A preset term is shown with the cursor at its end and searched at once.
        if (!TextUtils.isEmpty(mSearchString)) {
            mEditSearch.setText(mSearchString);
            mEditSearch.setSelection(mEditSearch.length());
            getData();
        }

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                                  @Override
                                                  public boolean onEditorAction(TextView v, int actionId,
                                                                                KeyEvent event) {
                                                      // Only the search action with non-empty text starts
                                                      // a search. Nulling mAdapter makes the next result
                                                      // replace the list instead of appending to it.
                                                      // reset() sets loading so scrolling cannot fetch
                                                      // until onLoadDataDone clears it.
                                                      if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().length() > 0) {
                                                          mSearchString = v.getText().toString();
                                                          mPageNum = 1;
                                                          mDoneSearching = false;
                                                          mAdapter = null;
                                                          mListScrollListener.reset();

                                                          Utils.hideKeybaord(SearchActivity.this, v);
                                                          mSoftKeyboardState.setKeyboardState(false);


                                                          getData();
                                                          return true;
                                                      }
                                                      return false;
                                                  }
                                              });

        final Button btnClear = (Button) findViewById(R.id.searchHeaderBtnClear);

        btnClear.setOnClickListener(new View.OnClickListener() {


                                        @Override
                                        public void onClick(View v) {
                                            // Clearing hides both the results and the no-result
                                            // message, and reopens the keyboard only when the
                                            // shared state says it is closed.
                                            mNoResultContainer.setVisibility(View.GONE);
                                            mEditSearch.setText("");
                                            mListView.setVisibility(View.GONE);
                                            clearAds();
                                            if (!mSoftKeyboardState.isKeyboardOpened()) {
                                                mSoftKeyboardState.setKeyboardState(true);
                                                Utils.openKeyboard(SearchActivity.this);
                                            }
                                        }
                                    }
        );

        mEditSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit hides the no-result message and switches to the typing font;
                // afterTextChanged restores the hint font and hides the clear button once the text
                // is empty.
                mNoResultContainer.setVisibility(View.GONE);
                mSoftKeyboardState.setKeyboardState(true);
                mEditSearch.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/AriVuRegularV2.ttf"));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {



            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                    mEditSearch.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrowlight.ttf"));
                }
            }
        });


        mNoResultContainer = (LinearLayout) findViewById(R.id.noResultContainer);
        mNoResultText = (CustomTextView) findViewById(R.id.noResultText);
        noResulText = ConfigDataMakoMobile.getTagInGroup("defaults", "search_no_result_text");

        mNoResultImage = (ImageView) findViewById(R.id.noResultImage);
        String url = ConfigDataMakoMobile.getTagInGroup("defaults", "search_no_result_image");
        // The downloaded image is scaled to 207x202 dp, converted to pixels for this screen; a
        // failed download leaves the image view unchanged.
        if (url != null && url.length() >0) {
            Utils.getImageAsync(url, this,false, new AsyncHTTPImageResponseHandler() {

                @Override
                public void onSuccess(Bitmap bitmap) {

                    int width =  Utils.convertDipToPixels(SearchActivity.this, 207);
                    int height =  Utils.convertDipToPixels(SearchActivity.this, 202);

                    BitmapDrawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,width, height,false));
                    mNoResultImage.setImageDrawable(d);

                }
                @Override
                public void onFailure(String error) {
                }
            });

        }

    }


    private void launchArticleViewer(XmlHashtable itemData) {

        String pageAdData = mergePageAdData(itemData.getString("itemMakoCatDFP"));
        String url;
        // "URL" wins over "link"; with neither key present an empty string is passed on.
        if (itemData.containsKey("URL")) {
            url = itemData.getString("URL");
        }
        else if (itemData.containsKey("link")) {
            url = itemData.getString("link");
        }
        else {
            url = "";
        }

        handleExternalAppUrlCalls(url, mPartner, pageAdData, false);

    }



    private void getData() {
        // Skips the request while a download is in progress or when there is no term to search.
        if (isLoading())
            return;

        if(TextUtils.isEmpty(mSearchString))
            return;

        // The indicator is shown before the template is checked, so the branch without a
        // configured template must dismiss it again.
        startBaseProgressIndicatorAndHideContentView("טוען תוצאות");

        String searchUrl = ConfigDataMakoMobile.getTagInGroup("sources", "search");
        if (searchUrl != null) {
            try {
                // URLEncoder uses form encoding, so "green salad" becomes "green+salad". If
                // encoding throws, the error is logged and %SS% stays unreplaced in the URL.
                searchUrl = searchUrl.replace("%SS%", URLEncoder.encode(mSearchString, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());

            }
            searchUrl = searchUrl.replace("%PAGE_SIZE%", String.valueOf(PAGE_SIZE));
            // On the third page, for example, %PAGE_NUM% becomes "3".
            searchUrl = searchUrl.replace("%PAGE_NUM%", "" + mPageNum);

            DownloadJob job = new DownloadJob(0, searchUrl);
            startDownloadQueue(job);
        } else {
            dismissBaseProgressIndcitatorAndDisplayHideableContentView();
        }

    }

    @Override
    protected Object parseResponse(String response) {
        // A null response yields null, which onDownloadTaskFinished treats as an empty page.
        if(response == null)
            return null;
        DataParser parser = new DataParser(response);

        // Selects every item element at any depth; onDownloadTaskFinished casts the result to
        // ArrayList<XmlHashtable>.
        return parser.queryWithXPath("//item", false);
    }



    @Override
    protected void onDownloadTaskFinished(Object result) {
        dismissBaseProgressIndcitatorAndDisplayHideableContentView();

        ArrayList<XmlHashtable> dataList;

        // Mapping null to an empty list lets the size checks below treat a failed download like a
        // page with no results.
        if (result == null) {
            dataList = new ArrayList<XmlHashtable>();
        }else {
            dataList = (ArrayList<XmlHashtable>)result;
        }


        // On the first page, no results shows the configured no-result text followed by the quoted
        // term and clears ads. Otherwise configured free-text entries are merged into the list
        // before the adapter is built.
        if (mAdapter == null) { // first time loading
            if (dataList.size() == 0) {
                mNoResultContainer.setVisibility(View.VISIBLE);

                mNoResultText.setHebText(noResulText + "\"" + mSearchString + "\"", "fonts/fbreformanarrow_regularRg.ttf");
                mListView.setVisibility(View.GONE);
                clearAds();

            } else {
                loadFreeTextFromConfig("search");
                addFreeText(dataList);

                mAdapter = new SearchListAdapter(this, dataList);
                mListView.setAdapter(mAdapter);
                mListView.setVisibility(View.VISIBLE);
                mNoResultContainer.setVisibility(View.GONE);
            }
        }else { // pagination

            // An empty later page keeps the earlier pages shown and adds nothing.
            if (dataList.size() == 0) {
                mListView.setVisibility(View.VISIBLE);
                mNoResultContainer.setVisibility(View.GONE);

            } else {
                mListView.setVisibility(View.VISIBLE);
                mNoResultContainer.setVisibility(View.GONE);

                mAdapter.addItems(dataList);
            }

        }

        // For example, 20 items leave paging on, while 7 items, or a null result, end the search.
        if (dataList.size() < PAGE_SIZE)
            mDoneSearching = true;

        /* Analytics for number of pages */
        String analyticsTitle = "%SEARCH_STR%_Page_%PAGE_NUM%".replace("%SEARCH_STR%", mSearchString).replace("%PAGE_NUM%", String.valueOf(mPageNum));
        mAnalyticsAPI.trackEvent("Search", "Searching Terms", analyticsTitle);

    }




    @Override
    protected void onLoadDataDone() {
        // Moves to the next page and clears the scroll listener's loading flag, so the next scroll
        // to the bottom can fetch again.
        mPageNum++;
        mListScrollListener.loading = false;

    }

    /**
     * Requests the next page when the list is scrolled to its last item. loading starts true, so
     * no fetch happens before the first load completes.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener
    {
        private int visibleThreshold = 0;
        public boolean loading = true;

        public void reset()
        {
            visibleThreshold = 0;
            loading = true;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Fetches only when firstVisibleItem >= totalItemCount - visibleItemCount, meaning the
            // last item is on screen. With 20 items and 8 visible, first item 12 triggers a load
            // and 11 does not. firstVisibleItem 0 never triggers, so a list that fits on one
            // screen does not page.
            int lastInScreen = firstVisibleItem + visibleThreshold;
            if (mDoneSearching || loading || (totalItemCount - visibleItemCount) > lastInScreen || lastInScreen <= 0)
                return;

            // Marked as loading before getData, so repeated scroll callbacks during the request do
            // not queue more pages.
            loading = true;
            startBaseProgressIndicatorAndHideContentView("טוען תוצאות נוספות");
            getData();
        }
    }


}
