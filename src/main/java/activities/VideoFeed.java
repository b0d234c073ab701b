/*
 * Builds a vertically scrolling feed of video rows. It starts from the video ids passed in the
 * intent, fetches a list of suggested entries, and then asks for playback details for one entry at
 * a time. Each successful detail response becomes a VideoListItem in mList and an inflated row
 * whose player, cover image and holder are appended to parallel lists at the same index. Loading
 * is chained: each finished row triggers the next request until a batch of three is done, and
 * scrolling past a growing threshold starts the next batch. Scroll position picks the current row,
 * which is played while its neighbours are paused; the finish, resume and landscape flags
 * coordinate the refresh loops, lifecycle restarts and the orientation layout.
 */
package activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;

import base.MakoLogger;

import com.bumptech.glide.Glide;
import com.jalnovan.foodApp.R;

import infra.DataParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import objects.ArticleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;
import stuff.Video.VideoDetails;

import video.AdEnabledVideoPlayer;
import video.SimpleVideoView;

import videoFeed.simpleVideoView.Holders;
import videoFeed.simpleVideoView.VideoListItem;

/**
 * videoView, imageView, views and mList are parallel: index i in each belongs to the i-th row
 * added to wrapper, so they must grow together, one entry per row.
 */
public class VideoFeed extends MMActivity {

    /**
     * Ids from the intent extra; createVideoItem uses them for the first row instead of reading
     * entry 0 of videoList.
     */
    String vcmid, videoChannelId, galleryChannelId;
    public static final String EXTRA_KEY_VIDEO_DETAILS = "video-details";
    /**
     * Every ContentEntry node of the suggestion response; counter walks through it and stops at
     * its size.
     */
    ArrayList<XmlHashtable>videoList;
    private TextureView textureView;
    public final ArrayList<AdEnabledVideoPlayer>videoView = new ArrayList<>();
    /**
     * MediaPlayers that have reported buffering at least once, with no duplicates; the scroll
     * listener only calls onActivityResume on players found here.
     */
    public final ArrayList playersList = new ArrayList();
    LinearLayout wrapper;
    public final ArrayList<Holders> views = new ArrayList<>();
    public final ArrayList<ImageView> imageView = new ArrayList<>();
    /**
     * String forms of row indices whose cover image has already been faded out, so each cover
     * fades only once.
     */
    public final ArrayList animation = new ArrayList();
    /**
     * Set when players are left unreleased on pause or must be restarted; onResume only restarts
     * players when it is true.
     */
    public Boolean resume = false;
    /**
     * While true, every seek-bar refresh loop stops reposting itself.
     */
    public Boolean finish = false;
    /**
     * True only while the user drags a seek bar, so progress set by the refresh loop does not
     * trigger a seek.
     */
    public Boolean progressBar = false;
    /**
     * Index of the row treated as current; set by the scroll listener and read by onResume and
     * onConfigurationChanged.
     */
    public int itemToResume=0;
    /**
     * Number of rows built so far, which is also the index into videoList of the next request and
     * into mList of the row being built.
     */
    int counter = 0;
    /**
     * Batch multiplier: rows load in a chain until counter reaches numberOfItems *
     * multiplicationNum (3, 6, 9, ...), after which it is incremented.
     */
    int multiplicationNum = 1;
    int screenWidth = 0 , screenHeight = 0;
    /**
     * Scroll offset in pixels that must be passed before the next batch loads; it starts at one
     * row height and becomes screenWidth * multiplicationNum.
     */
    int createMoreItems = 0;
    int numberOfItems = 3;
    NestedScrollView scroller;
    private final ArrayList<VideoListItem> mList = new ArrayList<>();
    private double startTime = 0;
    private double finalTime = 0;
    private Handler mHandler;
    /**
     * autoPlay and showAds start true so that only the first row autoplays with ads; both are
     * cleared once it is built.
     */
    boolean autoPlay=true, showAds=true, landscape = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_video_view);

        scroller = findViewById(R.id.video_feed_scrollView);
        wrapper = scroller.findViewById(R.id.wrapper);

        // Read before the savedInstanceState check, but only used when the activity starts fresh.
        VideoDetails videoDetails = (VideoDetails) getIntent().getSerializableExtra(EXTRA_KEY_VIDEO_DETAILS);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        // Rows are screenWidth tall, so the first extra batch loads once the user scrolls past the
        // first row.
        createMoreItems = screenWidth ;

        // On recreation with saved state no request is made, so the feed stays empty.
        if (savedInstanceState == null){
            vcmid = videoDetails.getGuid();
            videoChannelId = videoDetails.getChannelID();
            galleryChannelId = videoDetails.getGalleryChannelId();
            String url = "http://www.video-portal.example/SuggestMoreVideos?&videoVCMId="+ vcmid +"&chID="+ videoChannelId +"&vgID="+ galleryChannelId+"&format=xml&num=10&moreData=true";

            Utils.getStringAsync(url, this, true, new AsyncHTTPStringResponseHandler() {

                @Override
                public void onSuccess(String content) {

                    try {
                        DataParser dataParser = new DataParser(content);
                        // The XPath //ContentEntry selects matching elements at any depth of the
                        // response.
                        videoList = dataParser.queryWithXPath("//ContentEntry", true);
                        // Starts the chain of per-row requests at counter 0.
                        createVideoItem();
                    }
                    catch (Exception e){
                        // Parse failures are only logged; no rows are built.
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                }

                @Override
                public void onFailure(String responseText) {
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // On back, all players are released and the refresh loops are stopped before the activity
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            for (int i=0; i<videoView.size();i++){
                videoView.get(i).release();
            }
            finish = true;
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every seek-bar refresh loop while the activity is not visible.
        finish = true;
        // Players are released only if resume was false; a share or article click sets resume
        // first, so in that case they stay unreleased.
        if (!resume){
            resume = true;
            for (int i=0; i<videoView.size();i++){
                videoView.get(i).release();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts every row's player with the stored URL and ad unit, but only the row at
        // itemToResume autoplays with ads.
        if (resume){
            finish = false;
            resume = false;
            for (int i=0; i<videoView.size(); i++) {
                if(i==itemToResume){
                    autoPlay = true;
                    showAds=true;
                }
                else{
                    autoPlay = false;
                    showAds=false;
                }
                // A new, unattached FrameLayout is passed to each start call, as in
                // createSimpleVideoView.
                final FrameLayout layout = new FrameLayout(VideoFeed.this);
                videoView.get(i).start(mList.get(i).getVideoUrl(), null, mList.get(i).getIu() + "VIDEO", true, showAds, autoPlay, layout, new AdEnabledVideoPlayer.AdReporting() {
                    @Override
                    public void adStarted() { }
                    @Override
                    public void adTapped() { }
                    @Override
                    public void adClick() { }
                    @Override
                    public void adLoaded() { }
                    @Override
                    public void adFirstQuartile() { }
                    @Override
                    public void adMidpoint() { }
                    @Override
                    public void adThirdQuartile() { }
                    @Override
                    public void adCompleted() { }
                    @Override
                    public void allAdsComplete() { }
                    @Override
                    public void adPaused() { }
                    @Override
                    public void adResumed() { }
                    @Override
                    public void adSkipped() { }
                    @Override
                    public void adError(String errorMessage) { }
                    @Override
                    public void adProgress() { }
                });
            }
            // Cleared so rows built later do not autoplay.
            autoPlay = false;
            showAds = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the current row is resized; if no row exists at that index there is nothing to lay
        // out.
        ViewGroup row = (ViewGroup) wrapper.getChildAt(itemToResume);
        if (row == null)
            return;
        ViewGroup rowContent = (ViewGroup) row.getChildAt(0);
        ViewGroup video;
        ViewGroup.LayoutParams layoutParams;
        int videoHeight;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            layoutParams = row.getLayoutParams();
            // In landscape the row is made taller than the screen and the video fills the whole
            // screen.
            layoutParams.height = screenHeight+300;
            layoutParams.width = screenWidth;

            video = (ViewGroup)rowContent.getChildAt(0);
            layoutParams = video.getLayoutParams();
            layoutParams.height = screenHeight;
            layoutParams.width = screenWidth;
            layoutParams = video.getChildAt(0).getLayoutParams();
            layoutParams.height = screenHeight;
            layoutParams.width = screenWidth;
            // Scrolls so the top of the resized row sits at the top of the viewport.
            videoHeight = row.getTop();
            scroller.smoothScrollTo(0, videoHeight);
            // While set, the touch listener swallows touches and the scroll listener does nothing,
            // so the feed is locked on this row.
            landscape = true;
        }

        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            layoutParams = row.getLayoutParams();
            // Portrait restores the square row used at creation.
            layoutParams.height = screenWidth;
            layoutParams.width = screenWidth;

            video = (ViewGroup)rowContent.getChildAt(0);
            layoutParams = video.getLayoutParams();
            // 16:9 height from the width: for 1080 px, 1080 / 1.777... = 607.5, cast down to 607.
            layoutParams.height = (int)((double)screenWidth/(16.0/9));
            layoutParams.width = screenWidth;

            layoutParams = video.getChildAt(0).getLayoutParams();
            layoutParams.height = (int)((double)screenWidth/(16.0/9));
            layoutParams.width = screenWidth;

            videoHeight = row.getTop();
            scroller.smoothScrollTo(0, videoHeight);
            landscape = false;
        }
    }

    /**
     * Inserts a fixed item at position 3 of mList, shifting later items up by one; mList must
     * already hold at least three items or add throws IndexOutOfBoundsException.
     */
    public void addFeedRolls(){
        mList.add(3,new VideoListItem("http://video-cdn.example/SHORT/ADV/logo_1024_768_3.mp4",
                "פרסומת", "https://upload.wikimedia.org/wikipedia/commons/thumb/c/c9/Logokeshet_ENG_print.png/200px-Logokeshet_ENG_print.png",
                "פרסומת", "0", "פרסומת", "", "", 0));
    }

    /**
     * Requests playback details for the entry at counter; on success it appends one VideoListItem
     * and builds its row. Does nothing once counter reaches the size of videoList.
     */
    public void createVideoItem(){

        if (counter<videoList.size()){

            String vcmId, chId, vgId;

            // The first row uses the intent's ids; later rows read Id, ChannelId and
            // GalleryChannelId from the suggestion entry at counter.
            if (counter == 0) {
                vcmId = vcmid;
                chId = videoChannelId;
                vgId = galleryChannelId;
            }
            else{
                vcmId = videoList.get(counter).getString("Id");
                chId = videoList.get(counter).getString("ChannelId");
                vgId = videoList.get(counter).getString("GalleryChannelId");
            }

            String urlLarge = "http://www.video-portal.example/AjaxPage?jspName=playlist.jsp&vcmid="+ vcmId +"&videoChannelId="+ chId +"&galleryChannelId="+ vgId + "&isGallery=false&consumer=web_html5&encryption=no";

            Utils.getJSONObjectAsync(urlLarge, VideoFeed.this, true, new AsyncHTTPJSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject content) {

                    try {

                        JSONObject videoDetails = content.getJSONObject("videoDetails");
                        JSONObject jsonMakoCatDFP = content.getJSONObject("makoCatDFP");
                        JSONObject jsonMakoTags = videoDetails.getJSONObject("tagMap");
                        JSONArray mediaArr = content.getJSONArray("media");
                        String videoUrl = null, desc = null, imageUrl = null, tagName = null, numViews = null, title = null, directLink = null, iu = null;
                        int videoLength = 0;

                        // videoUrl is taken from the first media entry that has a cdn field equal
                        // to the given value, and stays null if none matches.
                        int mediaLen = mediaArr.length();
                        for (int i = 0; i < mediaLen; i++) {
                            if (mediaArr.getJSONObject(i).has("cdn") && mediaArr.getJSONObject(i).getString("cdn").equals("AKAMAI")) {
                                videoUrl = mediaArr.getJSONObject(i).getString("url");
                                break;
                            }
                        }

                        // the last key of the tag map is used as the tag name
                        Iterator<?> keys = jsonMakoTags.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            tagName = key;
                        }

                        // Each optional field stays null when its key is absent; videoLength stays
                        // 0 without a duration.
                        if (videoDetails.has("desc"))
                            desc = videoDetails.getString("desc");
                        if (videoDetails.has("picUrlI"))
                            imageUrl = videoDetails.getString("picUrlI");
                        if (videoDetails.has("numViews"))
                            numViews = videoDetails.getString("numViews");
                        if (videoDetails.has("title"))
                            title = videoDetails.getString("title");
                        if (videoDetails.has("directLink"))
                            directLink = videoDetails.getString("directLink");
                        if (jsonMakoCatDFP.has("iu"))
                            iu = jsonMakoCatDFP.getString("iu");
                        if (videoDetails.has("duration"))
                            videoLength = convert(videoDetails.getString("duration"));

                        // Appending here keeps mList's last index equal to counter, which
                        // createSimpleVideoView relies on when it reads mList.get(counter).
                        mList.add(new VideoListItem(videoUrl, desc, imageUrl, tagName, numViews, title, directLink, iu, videoLength));

                        createSimpleVideoView();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                }

                @Override
                public void onFailure(String responseText) {
                    // On failure counter is not advanced, so the same entry is requested again.
                    createVideoItem();
                }
            });
        }
    }

    /**
     * Parses a time string with two-digit hours at 0-1 and minutes at 3-4, then seconds from
     * position 6 to the end, and returns milliseconds. Example: "01:02:03" gives 3600 + 120 + 3 =
     * 3723 seconds, returned as 3723000. Shorter input throws StringIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException.
     */
    private static int convert(String sTime) {
        int inSec = Integer.valueOf(sTime.substring(0, 2)) * 60 * 60 +
                Integer.valueOf(sTime.substring(3, 5)) * 60 +
                Integer.valueOf(sTime.substring(6, sTime.length()));

        return inSec*1000;
    }

    /**
     * Inflates the row for mList.get(counter), wires its player, controls and listeners, adds it
     * to wrapper, then advances counter and either chains the next request or ends the batch.
     */
    public void createSimpleVideoView(){

        View row = LayoutInflater.from(wrapper.getContext()).inflate(R.layout.video_item, wrapper, false);
        final View cover = row.findViewById(R.id.cover);
        final View player = row.findViewById(R.id.player);
        final View controllers = row.findViewById(R.id.controllers);
        final SeekBar videoFeedSeekBar = row.findViewById(R.id.seekBar);
        final TextView leftText = row.findViewById(R.id.leftText);
        final TextView rightText = row.findViewById(R.id.rightText);
        final ToggleButton videoFeedPlay = row.findViewById(R.id.video_feed_play_pause);
        // Each row is square, screenWidth tall; the scroll index arithmetic and the completion
        // scroll both assume this height.
        row.getLayoutParams().height = screenWidth;
        ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
        final ViewGroup.LayoutParams playerParams = player.getLayoutParams();
        final ViewGroup.LayoutParams controllersParams = controllers.getLayoutParams();
        // Cover, player and controller overlay all get the same 16:9 height, so the overlay lines
        // up with the video.
        layoutParams.height = (int)((double)screenWidth/(16.0/9));
        playerParams.height = (int)((double)screenWidth/(16.0/9));
        controllersParams.height = (int)((double)screenWidth/(16.0/9));

        final Holders videoViewHolder = new Holders(row);
        row.setTag(videoViewHolder);

        videoViewHolder.mSubTitle.setText(mList.get(counter).getSubTitle());
        videoViewHolder.mTagName.setText(mList.get(counter).getTagName());
        videoViewHolder.mTopTitle.setText(mList.get(counter).getTitle());
        videoViewHolder.mNumViews.setText(mList.get(counter).getNumViews());
        Glide.with(this).load(mList.get(counter).getImageUrl()).into(videoViewHolder.mCover);

        // All three parallel lists gain their entry at the same index as the new row.
        videoView.add(videoViewHolder.mPlayer);
        imageView.add(videoViewHolder.mCover);
        views.add(videoViewHolder);

        videoViewHolder.mPlayer.setErrorTracker(new SimpleVideoView.VideoPlaybackErrorTracker() {
            @Override
            public void onPlaybackError(Exception error) {
                error.printStackTrace();
                MakoLogger.error("ERROR", error.getMessage());
            }
        });

        final FrameLayout layout = new FrameLayout(VideoFeed.this);
        // Only the first row gets autoPlay and showAds set to true; later rows start without them.
        videoViewHolder.mPlayer.start(mList.get(counter).getVideoUrl(), null, mList.get(counter).getIu() + "VIDEO", true, showAds, autoPlay, layout, new AdEnabledVideoPlayer.AdReporting() {
            @Override
            public void adStarted() { }
            @Override
            public void adTapped() { }
            @Override
            public void adClick() { }
            @Override
            public void adLoaded() { }
            @Override
            public void adFirstQuartile() { }
            @Override
            public void adMidpoint() { }
            @Override
            public void adThirdQuartile() { }
            @Override
            public void adCompleted() { }
            @Override
            public void allAdsComplete() { }
            @Override
            public void adPaused() { }
            @Override
            public void adResumed() { }
            @Override
            public void adSkipped() { }
            @Override
            public void adError(String errorMessage) { }
            @Override
            public void adProgress() { }
        });

        if (autoPlay){
            autoPlay = false;
            showAds = false;
            // The autoplaying row is always index 0, so its cover fades now and index "0" is
            // recorded so the scroll listener does not fade it again.
            fadeOutAndHideImage(imageView.get(0));
            animation.add(String.valueOf(0));
        }

        wrapper.addView(row);

        videoFeedPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (videoViewHolder.mPlayer.isPlaying())
                    videoViewHolder.mPlayer.pause();
                else{
                    // Pauses every other playing row before playing this one, so this button never
                    // leaves two rows playing.
                    for (int i=0; i<videoView.size(); i++){
                        if (videoView.get(i).isPlaying())
                            videoView.get(i).pause();
                    }
                    videoViewHolder.mPlayer.play();
                }
            }
        });

        videoViewHolder.mPlayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                // Tapping the video toggles the controls; when shown, they fade out again after
                // 2000 ms.
                if (controllers.getVisibility() == View.VISIBLE){
                    fadeOutControllers(controllers);
                }
                else{
                    fadeInControllers(controllers);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fadeOutControllers(controllers);
                        }
                    }, 2000);
                }
            }
        });

        videoViewHolder.mPlayer.setOnPreparedListenerForControllers(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // A player is added to playersList the first time it reports buffering; the
                // contains check keeps each MediaPlayer in the list once.
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(final MediaPlayer mediaPlayer, int i) {
                        if (!playersList.contains(mediaPlayer))
                        playersList.add(mediaPlayer);
                    }
                });
                finalTime = mp.getDuration();
                // The duration is copied into a local so each row's labels use its own length,
                // even though finalTime is shared and overwritten by every row.
                final double rowFinalTime = finalTime;
                videoFeedSeekBar.setMax((int) rowFinalTime);
                // mHandler is shared, so the newest handler is the one every loop reposts through;
                // all of them post to the main thread.
                mHandler = new Handler();

                // refreshes the seek bar and time labels every 100 ms until the feed is finished
                runOnUiThread(new Runnable() {
                    public void run() {
                        // While finish is false the loop runs every 100 ms; once it is set, the
                        // runnable stops reposting and the loop ends for good.
                        if (!finish) {
                            startTime = mp.getCurrentPosition();
                            if (startTime > 0) {
                                videoFeedSeekBar.setProgress((int) startTime);

                                // Formats minutes and the remaining seconds without zero padding:
                                // 75500 ms shows "1:15", and 65000 ms shows "1:5". rightText shows
                                // the remaining time the same way.
                                leftText.setText( String.format("%d:%d",
                                        TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                                        TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))
                                ));

                                rightText.setText( String.format("%d:%d",
                                        TimeUnit.MILLISECONDS.toMinutes((long) (rowFinalTime - startTime)),
                                        TimeUnit.MILLISECONDS.toSeconds((long) (rowFinalTime - startTime)) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) (rowFinalTime - startTime)))
                                ));
                            }
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            }
        });

        videoFeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the flag on release means later programmatic progress changes no longer
                // seek.
                progressBar = false;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressBar = true;
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks only for changes made while the user is dragging, so the refresh loop's
                // setProgress calls do not seek.
                if(videoViewHolder.mPlayer != null && progressBar){
                    videoViewHolder.mPlayer.seek(progress);
                }
            }
        });

        videoViewHolder.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                    // Scrolls down by one row height; the scroll listener then picks the next row
                    // as current and resumes it.
                    scroller.smoothScrollBy(0, screenWidth);
            }
        });

        // Captures this row's index before counter is incremented at the end of the method.
        final int finalI = counter;
        videoViewHolder.mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is a fixed prefix followed by the item's direct link, which may
                // be null.
                sendIntent.putExtra(Intent.EXTRA_TEXT,"כתבה מעניינת מ videoportal" + mList.get(finalI).getDirectLink());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                // Setting resume makes the following onPause skip releasing the players, and
                // onResume still takes its restart branch.
                resume = true;
            }
        });

        videoViewHolder.mArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ArticleViewer with an ArticleData whose URL is this item's direct link,
                // under the "article-data" extra.
                Intent intent = new Intent(VideoFeed.this, ArticleViewer.class);
                ArticleData data = new ArticleData();
                data.setUrl(mList.get(finalI).getDirectLink());
                intent.putExtra("article-data", data);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                resume = true;
            }
        });


        // Each new row sets these scroller listeners again, replacing the previous ones; they read
        // only shared fields, so their behaviour is unchanged.
        scroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the scroll view cannot be dragged while in
                // landscape.
                if (landscape)
                    return true;
                else
                    return false;
            }
        });

        scroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                if (!landscape) {
                    int videoHeight = 0;
                    String index;

                    // index of the item that covers most of the visible area
                    if (scrollY < (double) screenWidth / 2)
                        videoHeight = (int) Math.floor(scrollY / screenWidth);
                    else
                        videoHeight = (int) Math.floor(((double) scrollY - (double) screenWidth / 2) / screenWidth) + 1;

                    // This rounds scrollY / screenWidth to the nearest row. With screenWidth 1000:
                    // scrollY 400 gives 0; 600 gives floor(100 / 1000) + 1 = 1; 1400 gives 1; 1600
                    // gives floor(1100 / 1000) + 1 = 2.
                    index = String.valueOf(videoHeight);

                    // If the current row is idle, its cover is faded once; its player resumes only
                    // if that MediaPlayer has already reported buffering.
                    if (!videoView.get(videoHeight).isPlaying()) {
                        if (!animation.contains(index)) {
                            fadeOutAndHideImage(imageView.get(videoHeight));
                            animation.add(index);
                        }
                        if (playersList.contains(videoView.get(videoHeight).getMediaPlayer())) {
                            videoView.get(videoHeight).onActivityResume();
                        }
                    }

                    // Scrolling down pauses the row above; scrolling up pauses the row below, if
                    // one exists.
                    if (scrollY > oldScrollY){
                        if (videoHeight > 0) {
                            videoView.get(videoHeight - 1).onActivityPause();
                        }
                        // Loads the next batch once scrollY passes the threshold. Example with
                        // width 1000: after the first batch multiplicationNum is 2, passing 1000
                        // sets the threshold to 2000 and loads rows 3 to 5.
                        if (scrollY>createMoreItems && counter<videoList.size()){
                            createMoreItems = screenWidth*multiplicationNum;
                            createVideoItem();
                        }
                    }
                    if (scrollY < oldScrollY && videoHeight + 1 < videoView.size())
                        videoView.get(videoHeight + 1).onActivityPause();
                    // At the very bottom of the content the last row becomes current: the one
                    // before it is paused, the last cover fades once and the last row plays. This
                    // needs at least two rows.
                    if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())){
                        videoView.get(videoView.size()-2).pause();
                        if (!animation.contains(String.valueOf(videoView.size()-1))) {
                            fadeOutAndHideImage(imageView.get(videoView.size() - 1));
                            animation.add(String.valueOf(videoView.size()-1));
                        }
                        videoView.get(videoView.size()-1).play();
                        videoHeight = videoView.size()-1;
                    }

                    // Stored for onResume and onConfigurationChanged.
                    itemToResume = videoHeight;
                }
            }
        });

        // Example: after rows 0, 1 and 2, counter is 3, which is not below 3 * 1, so the chain
        // stops and multiplicationNum becomes 2 until scrolling starts the next batch.
        counter++;
        if (counter<numberOfItems*multiplicationNum){
            createVideoItem();
        }
        else
            multiplicationNum++;
    }

    /**
     * Fades a view in over 500 ms; its visibility is only set to VISIBLE when the animation ends.
     */
    private void fadeInControllers(final View view) {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(animation);
    }

    /**
     * Fades a view out over 500 ms, then sets it to GONE, so it stops taking space and its
     * visibility reads as not visible for the next tap.
     */
    private void fadeOutControllers(final View view) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(animation);
    }

    /**
     * Fades a cover out over 1000 ms, then makes it INVISIBLE, so the row keeps its layout space.
     */
    private void fadeOutAndHideImage(final ImageView img)
    {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) { img.setVisibility(View.INVISIBLE); }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        img.startAnimation(animation);
    }
}
