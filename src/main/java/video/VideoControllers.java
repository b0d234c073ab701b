/*
 * Builds and drives a control overlay for a video player, styled by a JSON skin fetched from the
 * network. The constructor calls downloadVideoSkin, which fetches a list of skins and picks the
 * first whose "iu" matches the video's IU. It then fetches that skin, falling back to
 * "default_skin", and only then does displayVideoControllers inflate the layout. The set* methods
 * then read colors and icon URLs from mSkinSources and load each icon asynchronously, with a
 * bundled drawable as fallback. Tapping the player toggles showControlers and hideControlers,
 * which fade mVideoContainer and share the mIsControllersStripOpen and mIsInfoStripOpen flags with
 * the info button. While the strip is shown for non-live video, a Timer moves the seek bar once a
 * second, and a Handler hides the strip 3000 ms after the last interaction.
 */
package video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import base.MakoLogger;

import com.jalnovan.makocore.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.CastDevice.ChromecastHandler;
import stuff.Utils.AsyncHTTPImageResponseHandler;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.CustomTextView;
import stuff.Utils.OrderedHashTable;
import stuff.Utils.Utils;
import stuff.Video.LiveChannel;
import stuff.Video.MakoVideoPlayer;

class VideoControllers {
	/**
	 * Delay in milliseconds before the hide runnable fires, counted from showControlers, from
	 * lifting a finger off the seek bar, or from the end of the info strip's closing slide.
	 */
	private static final int HIDE_CONTROLLERS_TIME = 3000;
	private Activity mActivity;
	/**
	 * Set only by the constructor that takes a MakoVideoPlayer.
	 */
	private MakoVideoPlayer mPlayer2;
	/**
	 * Set only by the constructor that takes an AdEnabledVideoPlayer; the tap toggle, progress
	 * timer, drag seek, play/pause and mute controls all call this field.
	 */
	private AdEnabledVideoPlayer mPlayer;
	private FrameLayout mControllersWrapper;
	private stuff.Video.VideoDetails mVideoDetails;
	/**
	 * Skin chosen in downloadVideoSkin; every set* method reads colors and icon URLs from it by
	 * key, so it must be assigned before they run.
	 */
	private JSONObject mSkinSources;
	private LinearLayout mControllersContainer;
	private LinearLayout mPlayPauseBtnContainer;
	private LinearLayout mLiveSeperatorContainer;
	private LinearLayout mSeekBarContainer;
	private LinearLayout mInfoContainer;
	private RelativeLayout mInfoDataContainer;
	private Handler mHideButtonsHandler;
	private Runnable mHideButtonsRunnable;
	private ImageLoader mImageLoader;
	/**
	 * Summed with imageTopBottomMargin by calculateInfoContainerHeight to size the info strip and
	 * push its content down by the same amount.
	 */
	private int imageHeight = 0;
	private int imageTopBottomMargin = 0;
	/**
	 * Both params objects are cached once in setSeekBar, mutated in place by seekMedia and the
	 * touch listener, and reapplied to move the fill and the thumb.
	 */
	private FrameLayout.LayoutParams mSeekBarProgressParams;
	private FrameLayout.LayoutParams mSeekBarThumbParams;
	private Timer mVideoProgressTimer;
	/**
	 * Non-null only while a progress timer runs: startVideoProgressTimers refuses to start a
	 * second one, and stopVideoProgressTask sets it back to null.
	 */
	private TimerTask mVideoProgressTask;
	/**
	 * Position in milliseconds, either sampled from the player each tick or computed from where a
	 * drag ended.
	 */
	private int mVideoPos; 
	private View mMainView;
	/**
	 * Index 0 holds the normal thumb image and index 1 the pressed one; each stays null until its
	 * download finishes or falls back.
	 */
	private Drawable[] mSeekThumbLayers = new Drawable[2];
	private OrderedHashTable mLiveChannels;
	/**
	 * True only after the info strip's open slide has ended while the controller strip was still
	 * open; while true, hideControlers does nothing.
	 */
	private boolean mIsInfoStripOpen;
	/**
	 * Set true when the fade-in ends and false as soon as a fade-out starts; the player tap
	 * listener and the info button both branch on it.
	 */
	public boolean mIsControllersStripOpen;
	private Animation openInfoStripAnimation;
	private Animation closeInfoStripAnimation;
	protected Context mContext;
	private LinearLayout mSeekBarProgress;
	private ImageView mSeekBarThumb;
	private CustomTextView mStreamPosition;
	private CustomTextView mStreamDuration;
	private ImageView mLogo;
	private boolean mEnableChromecast;
	private ImageView mChromecastBtn;
	/**
	 * Frames from the skin's "cast_icon_searching" list, appended in the order their downloads
	 * succeed rather than in list order; failed frames are dropped.
	 */
	private ArrayList<Drawable> mCastBtnConnectAnimationList = new ArrayList<Drawable>();
	private FrameLayout mVideoContainer;
	private ViewHolder mViewHolder;
	
	/**
	 * Holds the drawables that the buttons swap between; each field stays null until its async
	 * load succeeds or falls back to a bundled resource.
	 */
	private class ViewHolder {
		Drawable playBtnDrawable;
		Drawable pauseBtnDrawable;
		Drawable muteBtnDrawable;
		Drawable unmuteBtnDrawable;
		Drawable infoBtnDrawable;
		Drawable chromecastBtnDrawable;
		Drawable chromecastBtnConnectedDrawable;
		Drawable shareBtnDrawable;
		Drawable playOnHomeScreenDrawable;
	}
	
	/**
	 * Constructor for a MakoVideoPlayer, downloads the video skin
	 */
	VideoControllers(Context context, stuff.Video.VideoDetails videoDetails, FrameLayout videoControllersWrapper, MakoVideoPlayer videoPlayer, Activity activity){
		mContext = context;
		mVideoDetails = videoDetails;
		mControllersWrapper = videoControllersWrapper;
		mPlayer2 = videoPlayer;
		mActivity = activity;
		mViewHolder = new ViewHolder();
		// Nothing is inflated until the skin requests answer, so every view field is still null
		// when the constructor returns.
		downloadVideoSkin();
	}
	
	/**
	 * Constructor for an AdEnabledVideoPlayer, downloads the video skin
	 */
	VideoControllers(Context context, stuff.Video.VideoDetails videoDetails, FrameLayout videoControllersWrapper, AdEnabledVideoPlayer videoPlayer, Activity activity){
		mContext = context;
		mVideoDetails = videoDetails;
		mControllersWrapper = videoControllersWrapper;
		mPlayer = videoPlayer;
		mActivity = activity;
		mViewHolder = new ViewHolder();
		downloadVideoSkin();
	}
	
	/**
	 * Loads the skin list from the configured URL, picks one skin and hands it to
	 * displayVideoControllers, which happens at most once per successful path.
	 */
	private void downloadVideoSkin(){
		String url = ConfigDataMakoMobile.getTagInGroup("sources", "video-skin-sources");
		Utils.getJSONObjectAsync(url, mContext, false, new AsyncHTTPJSONResponseHandler() {

			@Override
			public void onSuccess(JSONObject result) {
				if(result != null){
					try {
						// If the list has no "skin_sources", the method returns without showing
						// even the default skin, so no overlay is inflated.
						if(result.isNull("skin_sources"))
							return;
						// default_skin is read first so the nested callbacks can fall back to it;
						// a missing key throws and is only logged, again leaving no overlay.
						final JSONObject defaultSkin = result.getJSONObject("default_skin");
						JSONArray skinArray = result.getJSONArray("skin_sources");
						boolean skinFound = false;
						JSONObject currentSkinObject;
						String currentIu;
						// The !skinFound condition stops the loop at the first matching entry, so
						// later matches are ignored.
						for(int i = 0; i < skinArray.length() && !skinFound ; i++){
							currentSkinObject = skinArray.getJSONObject(i);
							currentIu = currentSkinObject.getString("iu");
							if(Utils.isMachingIU(mVideoDetails.getIU(), currentIu)){
								skinFound = true;
								String skinUrl = currentSkinObject.getString("skin_source");
								// The matching skin is fetched asynchronously; a null body and a
								// failed request both end in defaultSkin being displayed.
								Utils.getJSONObjectAsync(skinUrl, mContext, false, new AsyncHTTPJSONResponseHandler() {
									
									@Override
									public void onSuccess(JSONObject result) {
										displayVideoControllers(result != null ? result : defaultSkin);
									}
									@Override
									public void onFailure(String content) {
										displayVideoControllers(defaultSkin);
									}
								});
							}
						}

						// Runs only when no entry matched; when one did, display waits for the
						// nested request above.
						if(!skinFound)
						{
							displayVideoControllers(defaultSkin);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MakoLogger.error("ERROR",e.getMessage());
					}
				}
			}

			// If the list request fails, nothing is inflated and the player never receives the tap
			// listener.
			@Override
			public void onFailure(String content) {

			}
		});
	}
	
	/**
	 * Inflates the overlay into the wrapper, styles it from the skin, creates the auto-hide
	 * Handler, and wires the player tap that toggles the strip.
	 */
	private void displayVideoControllers(JSONObject videoSkinSources){
		mSkinSources = videoSkinSources;
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the views are added to mControllersWrapper and the wrapper
		// itself is returned, so later findViewById calls search the whole wrapper.
		mMainView = mInflater.inflate(R.layout.ad_enabled_video_view, mControllersWrapper, true);
		
		if(mSkinSources != null){
			// View ids are resolved by name at run time through Utils.getResourceId rather than
			// through R.id constants.
			int frameLayoutId = Utils.getResourceId(mContext, "videoContainer", "id");
			mVideoContainer = (FrameLayout) mMainView.findViewById(frameLayoutId);
			setLogo();
			setInfo();
			// Live streams get separator lines and a channel row; on-demand video gets play/pause,
			// a seek bar and time labels instead.
			if(mVideoDetails.isLiveStream()){
				setLiveSeperator();
			}
			else{
				setPlayPauseBtn();
				setSeekBar();
			}
			setControllersContainer();
			// Needs mInfoContainer and mInfoDataContainer, which setInfo above looks up, so it
			// must run after setInfo.
			calculateInfoContainerHeight();
			// The no-argument Handler binds to the Looper of the thread running this callback, and
			// the hide runnable is posted back to that thread.
			mHideButtonsHandler = new Handler();
			mHideButtonsRunnable = new Runnable() {
				@Override
				public void run() {
					hideControlers();
				}
			};
		}
		
		// Registered even when the skin is null; each tap shows or hides the strip depending on
		// mIsControllersStripOpen at the moment of the tap.
		if(mPlayer != null) mPlayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mIsControllersStripOpen){
					hideControlers();
				}
				else{
					showControlers();
				}
			}
		});
	}
	
	/**
	 * Fades the controllers in and schedules hiding them again
	 */
	public void showControlers(){
		// Removing first leaves exactly one pending hide, so repeated taps restart the 3000 ms
		// countdown instead of stacking hides.
		mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
		mHideButtonsHandler.postDelayed(mHideButtonsRunnable, HIDE_CONTROLLERS_TIME);

		// Starts the seek bar updates as the strip appears; hideControlers stops them once its
		// fade-out ends.
		startVideoProgressTimers();
		Animation animFadeIn = new AlphaAnimation(0, 1);
		animFadeIn.setInterpolator(new DecelerateInterpolator());
		animFadeIn.setDuration(700);
		animFadeIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The flag turns true only when the 700 ms fade ends, so a tap during the fade
				// still reads false and calls showControlers again, restarting the fade.
				mIsControllersStripOpen = true;
			}
		});
		// Null when the layout has no view named videoContainer or when the skin was null, in
		// which case nothing fades.
		if(mVideoContainer != null){
			mVideoContainer.setVisibility(View.VISIBLE);
			mVideoContainer.startAnimation(animFadeIn);
		}
	}
	
	/**
	 * Starts a once-a-second Timer that samples the player position and redraws the seek bar on
	 * the UI thread.
	 */
	private void startVideoProgressTimers(){
		// Skipped for live streams, while a task is already running, and when setSeekBar never
		// ran.
		if(!mVideoDetails.isLiveStream() && mVideoProgressTask == null && mSeekBarContainer != null){
			// Duration is read once per start and written to the duration label; the ticks update
			// only the position label.
			int videoDuration = mPlayer.getDuration();
			String videoDurationStr = Utils.convertMillisecondToTime(videoDuration);
			mStreamDuration.setText(videoDurationStr);
			mVideoProgressTimer = new Timer();
			mVideoProgressTask = new TimerTask() {
				public void run() {
					// TimerTask.run executes on the Timer's own thread, so every view change is
					// handed to the UI thread through runOnUiThread.
					if(mActivity != null){
						// The screen is gone, so the timer and its thread end here.
						if(mActivity.isDestroyed()){
							mVideoProgressTimer.cancel();
							return;
						}
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Position is sampled only while playing, so a paused video leaves
								// the bar where it is.
								if(mPlayer.isPlaying()){
									mVideoPos = mPlayer.getCurrentPosition();
									seekMedia();
								}
							}
						});
					}
				}};
			// First tick runs immediately, then one every 1000 ms until stopVideoProgressTask
			// cancels it or the activity is destroyed.
			mVideoProgressTimer.schedule(mVideoProgressTask, 0, 1000);
		}
	}
	
	/**
	 * Turns mVideoPos into a fill width and a thumb offset. With a 1080 px screen, a 200000 ms
	 * duration and a 50000 ms position, perc is 0.25 and the fill's right margin is 810, so 270 px
	 * are filled. A 40 px thumb then gets a left margin of 250, which centers it on the end of the
	 * fill.
	 */
	private void seekMedia(){
		String videoPosStr = Utils.convertMillisecondToTime(mVideoPos);
		mStreamPosition.setText(videoPosStr);
		float leftWidth, rightWidth;
		// A zero or negative position leaves the fill empty (right margin of a full screen width)
		// and the thumb at the left edge.
		if(mVideoPos > 0){
			float perc = (float)mVideoPos / mPlayer.getDuration();
			leftWidth = Utils.getScreenWidth(mActivity) - Utils.getScreenWidth(mActivity) * perc; 
			rightWidth = (Utils.getScreenWidth(mActivity) * perc) - (mSeekBarThumb.getWidth() / 2);
		}
		else{
			leftWidth = Utils.getScreenWidth(mActivity);
			rightWidth = 0;
		}
		
		// Margins are cast to int, so fractional pixels are truncated.
		mSeekBarProgressParams.setMargins(0, 0, (int)leftWidth, 0);
		mSeekBarProgress.setLayoutParams(mSeekBarProgressParams);
		mSeekBarThumbParams.setMargins((int)rightWidth, 0, 0, 0);
		mSeekBarThumb.setLayoutParams(mSeekBarThumbParams);
	}
	
	/**
	 * Finds the logo view and loads its image from "logo_url", using the bundled watermark when
	 * the load fails. A tap on the logo opens "logo_click_url".
	 */
	private void setLogo(){
		try {
			int logoId = Utils.getResourceId(mContext, "logo", "id");
			mLogo = (ImageView)mMainView.findViewById(logoId);
			if(mLogo != null){
				// A missing logo_url throws before the click listener is set, since both sit in
				// the same try block.
				String logoUrl = mSkinSources.getString("logo_url");
				Utils.getImageAsync(logoUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), result);
							mLogo.setImageDrawable(drawable);
						}
						else{
							// A null bitmap is routed to onFailure, so both paths end with the
							// bundled watermark.
							onFailure("");
						}
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoSkinWatermarkResourceId = Utils.getResourceId(mContext, "video_skin_watermark", "drawable");
							Drawable drawable = ContextCompat.getDrawable(mContext, videoSkinWatermarkResourceId);
							mLogo.setImageDrawable(drawable);
						}	
					}
				});
				mLogo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// The URL is read at tap time, and a missing key is only logged.
							String url = mSkinSources.getString("logo_click_url");
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the
							// context is not an activity task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mActivity.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
							MakoLogger.error("ERROR",e.getMessage());
						}	
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}
	
	/**
	 * Styles the info strip's background and sets the title and subtitle text, fonts and colors
	 * from the video details and the skin.
	 */
	private void setInfo(){
		try {
			int infoContainerId = Utils.getResourceId(mContext, "infoContainer", "id");
			mInfoContainer = (LinearLayout)mMainView.findViewById(infoContainerId);
			if(mInfoContainer != null){
				int infoDataContainerId = Utils.getResourceId(mContext, "infoDataContainer", "id");
				mInfoDataContainer = (RelativeLayout)mMainView.findViewById(infoDataContainerId);
				int infoBgContainerId = Utils.getResourceId(mContext, "infoBgContainer", "id");
				View infoBgContainer = mMainView.findViewById(infoBgContainerId);
				// Color.parseColor takes forms such as #RRGGBB; an unparsable value throws
				// IllegalArgumentException, which is not a JSONException and so is not caught by
				// this catch block.
				infoBgContainer.setBackgroundColor(android.graphics.Color.parseColor(mSkinSources.getString("background_color")));
				// The alpha comes from the skin as a string such as "0.7" and is parsed to a float
				// between 0 and 1.
				infoBgContainer.setAlpha(Float.parseFloat(mSkinSources.getString("background_color_alpha")));
				
				int textContainerId = Utils.getResourceId(mContext, "textContainer", "id");
				LinearLayout textContainer = (LinearLayout)mMainView.findViewById(textContainerId);
				RelativeLayout.LayoutParams textContainerParams = (android.widget.RelativeLayout.LayoutParams) textContainer.getLayoutParams();
				// A right margin of -4 px extends the text block 4 px past its parent's right
				// edge.
				textContainerParams.rightMargin = -4;
				textContainer.setLayoutParams(textContainerParams);
				int titleId = Utils.getResourceId(mContext, "title", "id");
				CustomTextView title = (CustomTextView)mMainView.findViewById(titleId);
				String fontColor = mSkinSources.getString("font_color");
				if(title != null){
					title.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrowmedium.ttf"));
					title.setHebText(mVideoDetails.getTitle());
					title.setTextColor(android.graphics.Color.parseColor(mSkinSources.getString("info_text_color")));
				}
				int subTitleId = Utils.getResourceId(mContext, "subtitle", "id");
				CustomTextView subTitle = (CustomTextView)mMainView.findViewById(subTitleId);
				if(subTitle != null){
					// An empty or null subtitle hides its view with GONE, so it takes no space in
					// the layout.
					if(mVideoDetails.getSubtitle() != null && mVideoDetails.getSubtitle().length() > 0){
						subTitle.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
						subTitle.setHebText(mVideoDetails.getSubtitle());
						subTitle.setTextColor(android.graphics.Color.parseColor(mSkinSources.getString("info_text_color")));
					}
					else{
						subTitle.setVisibility(View.GONE);
					}
				}

				// Applied after the per-view colors, so font_color overrides info_text_color on
				// both lines.
				if(fontColor != null){
					title.setTextColor(android.graphics.Color.parseColor(fontColor));
					subTitle.setTextColor(android.graphics.Color.parseColor(fontColor));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}
	
	/**
	 * Shows the live separator block and colors its top and bottom lines from two skin keys.
	 */
	private void setLiveSeperator(){
		try {
			int liveSeperatorContainerId = Utils.getResourceId(mContext, "liveSeperatorContainer", "id");
			mLiveSeperatorContainer = (LinearLayout)mMainView.findViewById(liveSeperatorContainerId);
			mLiveSeperatorContainer.setVisibility(View.VISIBLE);
			int liveTopSeperatorId = Utils.getResourceId(mContext, "liveTopSeperator", "id");
			View liveTopSeperator = mMainView.findViewById(liveTopSeperatorId);
			if(liveTopSeperator != null){
				liveTopSeperator.setBackgroundColor(android.graphics.Color.parseColor(mSkinSources.getString("live_seperator_color_top")));
			}
			int liveBottomSeperatorId = Utils.getResourceId(mContext, "liveBottomSeperator", "id");
			View liveBottomSeperator = mMainView.findViewById(liveBottomSeperatorId);
			if(liveBottomSeperator != null){
				liveBottomSeperator.setBackgroundColor(android.graphics.Color.parseColor(mSkinSources.getString("live_seperator_color_bottom")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}
	
	/**
	 * Shows the play/pause button, loads both icons into mViewHolder, and toggles playback on tap.
	 */
	private void setPlayPauseBtn(){
		try {
			int playPauseBtnContainerId = Utils.getResourceId(mContext, "playPauseBtnContainer", "id");
			mPlayPauseBtnContainer = (LinearLayout)mMainView.findViewById(playPauseBtnContainerId);
			mPlayPauseBtnContainer.setVisibility(View.VISIBLE);
			int playPauseBtnId = Utils.getResourceId(mContext, "playPauseBtn", "id");
			final ImageView playPauseBtn = (ImageView)mMainView.findViewById(playPauseBtnId);
			if(playPauseBtn != null){
				String playIconUrl = mSkinSources.getString("play_icon");
				// The play icon is only stored; the button first shows the pause icon and switches
				// to the play icon on the first tap that pauses.
				Utils.getImageAsync(playIconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.playBtnDrawable = new BitmapDrawable(mContext.getResources(), result);
						}
						else{
							onFailure("");
						}
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoPlayResourceId = Utils.getResourceId(mContext, "video_play", "drawable");
							mViewHolder.playBtnDrawable = ContextCompat.getDrawable(mContext, videoPlayResourceId);
						}		
					}
				});
				String pauseIconUrl = mSkinSources.getString("pause_icon");
				Utils.getImageAsync(pauseIconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.pauseBtnDrawable = new BitmapDrawable(mContext.getResources(), result);
							playPauseBtn.setImageDrawable(mViewHolder.pauseBtnDrawable);
						}
						else{
							onFailure("");
						}
						
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoPauseResourceId = Utils.getResourceId(mContext, "video_pause", "drawable");
							mViewHolder.pauseBtnDrawable = ContextCompat.getDrawable(mContext, videoPauseResourceId);
							playPauseBtn.setImageDrawable(mViewHolder.pauseBtnDrawable);
						}
					}
				});
				
				playPauseBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// While a download is pending the stored drawable is still null, so a tap
						// in that window leaves the button with no image until a later tap.
						if(mPlayer.isPlaying()){
							playPauseBtn.setImageDrawable(mViewHolder.playBtnDrawable);
							mPlayer.pause();
						}
						else{
							playPauseBtn.setImageDrawable(mViewHolder.pauseBtnDrawable);
							mPlayer.play();
						}
						
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}

	/**
	 * Colors the seek bar track and fill, loads the normal and pressed thumb images, caches the
	 * layout params, and attaches drag handling to the thumb and the container.
	 */
	private void setSeekBar(){
		try {
			int seekBarContainerId = Utils.getResourceId(mContext, "seekBarContainer", "id");
			mSeekBarContainer = (LinearLayout)mMainView.findViewById(seekBarContainerId);
			mSeekBarContainer.setVisibility(View.VISIBLE);
			int seekBarLayoutId = Utils.getResourceId(mContext, "seekBarLayout", "id");
			View seekBarLayout = mMainView.findViewById(seekBarLayoutId);
			int seekBarBgId = Utils.getResourceId(mContext, "seekBarBg", "id");
			LinearLayout seekBarBg =  (LinearLayout)seekBarLayout.findViewById(seekBarBgId);
			// seek_color_right paints the full-width track, and seek_color_left paints the fill
			// view whose right margin seekMedia and dragging change.
			seekBarBg.setBackgroundColor(android.graphics.Color.parseColor(mSkinSources.getString("seek_color_right")));
			int seekBarProgressId = Utils.getResourceId(mContext, "seekBarProgress", "id");
			mSeekBarProgress = (LinearLayout)seekBarLayout.findViewById(seekBarProgressId);
			mSeekBarProgress.setBackgroundColor(android.graphics.Color.parseColor(mSkinSources.getString("seek_color_left")));
			int thumbId = Utils.getResourceId(mContext, "thumb", "id");
			mSeekBarThumb = (ImageView)seekBarLayout.findViewById(thumbId);
			String seekHandleUrl = mSkinSources.getString("seek_handle");
			Utils.getImageAsync(seekHandleUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
				
				@Override
				public void onSuccess(Bitmap result) {
					if(result != null && mContext != null){
						BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), result);
						mSeekBarThumb.setImageDrawable(drawable);
						// Stored as layer 0 so that ACTION_UP can put the normal thumb back.
						mSeekThumbLayers[0] = drawable;
					}
					else{
						onFailure("");
					}
					
				}

				@Override
				public void onFailure(String content) {
					if(mContext != null){
						int videoSkinSeekResourceId = Utils.getResourceId(mContext, "video_skin_seek", "drawable");
						Drawable drawable = ContextCompat.getDrawable(mContext, videoSkinSeekResourceId);
						mSeekBarThumb.setImageDrawable(drawable);
						mSeekThumbLayers[0] = drawable; 
					}
				}
			});
			String seekHandleClickUrl = mSkinSources.getString("seek_handle_clicked");
			Utils.getImageAsync(seekHandleClickUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
				
				@Override
				public void onSuccess(Bitmap result) {
					if(result != null && mContext != null){
						BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), result);
						mSeekThumbLayers[1] = drawable;
					}
					else{
						onFailure("");
					}
				}
				@Override
				public void onFailure(String content) {
					if(mContext != null){
						int videoSkinSeekClickedResourceId = Utils.getResourceId(mContext, "video_skin_seek_clicked", "drawable");
						Drawable drawable = ContextCompat.getDrawable(mContext, videoSkinSeekClickedResourceId);
						// Layer 1 is shown only while a finger is down on the thumb itself.
						mSeekThumbLayers[1] = drawable;
					}
				}
			});
			// The casts assume the fill and the thumb sit directly in a FrameLayout.
			mSeekBarProgressParams = (FrameLayout.LayoutParams) mSeekBarProgress.getLayoutParams();
			mSeekBarThumbParams = (FrameLayout.LayoutParams) mSeekBarThumb.getLayoutParams();
			// Separate listener instances keep separate isMoved flags; touching either the thumb
			// or anywhere in the container can drag.
			mSeekBarThumb.setOnTouchListener(new onTouchListener());
			mSeekBarContainer.setOnTouchListener(new onTouchListener());
		} catch (JSONException e) {
			MakoLogger.error("ERROR",e.getMessage());
		}
	}
	
	/**
	 * Drags the seek bar by finger and seeks on release, pausing the auto-hide while the finger is
	 * down.
	 */
	private class onTouchListener implements OnTouchListener{
		private boolean isMoved;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Raw screen x is used everywhere below, so the math assumes the bar starts at x = 0
			// and spans the full screen width.
			int x = (int)event.getRawX();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				isMoved = false;
				// Cancels the pending hide so the strip cannot fade in the middle of a drag.
				mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
				// Only a touch on the thumb itself swaps in the pressed image; a touch on the
				// container does not.
				if(v.getId() == mSeekBarThumb.getId()){
					mSeekBarThumb.setImageDrawable(mSeekThumbLayers[1]);
				}		
				break;
			case MotionEvent.ACTION_MOVE:
				isMoved = true;
				// Centers the thumb under the finger by subtracting half its width.
				mSeekBarThumbParams.setMargins(x - mSeekBarThumb.getWidth() / 2, 0, 0, 0);
				mSeekBarThumb.setLayoutParams(mSeekBarThumbParams);
				// The fill ends at the finger: right margin equals the screen width minus x.
				float rightMargin = Utils.getScreenWidth(mContext) - x; 
				mSeekBarProgressParams.setMargins(0, 0, (int)rightMargin, 0);
				mSeekBarProgress.setLayoutParams(mSeekBarProgressParams);
				break;
			case MotionEvent.ACTION_UP:				
				mHideButtonsHandler.postDelayed(mHideButtonsRunnable, HIDE_CONTROLLERS_TIME);
				// A tap without movement does not seek. On a 1080 px screen, lifting at x = 540 on
				// a 600000 ms video seeks to 300000 ms.
				if(isMoved){
					float screenPerc = (float)x / Utils.getScreenWidth(mContext);
					float time = (float)(mPlayer.getDuration() * screenPerc);
					mVideoPos = (int)time;
					mPlayer.seekAndStartVideo(mVideoPos);
				}
				if(v.getId() == mSeekBarThumb.getId()){
					mSeekBarThumb.setImageDrawable(mSeekThumbLayers[0]);
				}				
				break;
			};
			// Returning true consumes ACTION_DOWN, which is required for the later MOVE and UP
			// events to reach this listener.
			return true;
		}
	}
	
	/**
	 * Fades the controllers out, unless the info strip is open
	 */
	public void hideControlers(){
		// Does nothing while the info strip is open or the controller strip is already hidden; the
		// flag is cleared before the fade, so a tap during the fade shows the strip again.
		if(!mIsInfoStripOpen && mIsControllersStripOpen){
			mIsControllersStripOpen = false;
			Animation animFadeIn = new AlphaAnimation(1, 0);
			animFadeIn.setInterpolator(new AccelerateInterpolator());
			animFadeIn.setDuration(500);
			animFadeIn.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The timer stops only after the 500 ms fade has finished; live streams never
					// have a seek container or a timer.
					if(mSeekBarContainer != null){
						stopVideoProgressTask();
					}
					if(mVideoContainer != null){
						// An AlphaAnimation without fillAfter restores the view's alpha when it
						// ends, so GONE is what keeps the strip from reappearing.
						mVideoContainer.setVisibility(View.GONE);
					}
				}
			});
			if(mVideoContainer != null){
				mVideoContainer.startAnimation(animFadeIn);
			}
		}
	}
	
	/**
	 * Cancels the Timer, which ends its thread, and the task. It then clears the task so the next
	 * start builds a fresh Timer, because a cancelled java.util.Timer cannot schedule again.
	 */
	private void stopVideoProgressTask(){
		if(mVideoProgressTask != null){
			mVideoProgressTimer.cancel();
			mVideoProgressTask.cancel();
			mVideoProgressTask = null;
		}
	}
	
	/**
	 * Styles the controller strip and then sets up, in order, the time labels or live channels,
	 * mute, share, cast and info buttons. Each button has async icons with bundled fallbacks. Any
	 * missing skin key throws, which skips every step after it.
	 */
	private void setControllersContainer(){
		try {
			int controllersContainerId = Utils.getResourceId(mContext, "controllersContainer", "id");
			mControllersContainer = (LinearLayout)mMainView.findViewById(controllersContainerId);
			if(mControllersContainer != null){
				mControllersContainer.setBackgroundColor(android.graphics.Color.parseColor(mSkinSources.getString("background_color")));
				mControllersContainer.setAlpha(Float.parseFloat(mSkinSources.getString("background_color_alpha")));
				// Setting a listener, even a null one, makes the strip clickable, so taps on it
				// are consumed instead of reaching the views beneath.
				mControllersContainer.setOnClickListener(null);
				if(mVideoDetails.isLiveStream()){
					mControllersContainer.setPadding(0, 0, 0, 0);
				}
			}
			if(!mVideoDetails.isLiveStream()){
				int streamPositionId = Utils.getResourceId(mContext, "streamPosition", "id");
				mStreamPosition = (CustomTextView)mMainView.findViewById(streamPositionId);
				if(mStreamPosition != null){
					mStreamPosition.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrowlight.ttf"));
					mStreamPosition.setTextColor(android.graphics.Color.parseColor(mSkinSources.getString("stream_position_color")));
					mStreamPosition.setVisibility(View.VISIBLE);
				}
				int streamDurationId = Utils.getResourceId(mContext, "streamDuration", "id");
				mStreamDuration = (CustomTextView)mMainView.findViewById(streamDurationId);
				if(mStreamDuration != null){
					mStreamDuration.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrowlight.ttf"));
					mStreamDuration.setVisibility(View.VISIBLE);
					mStreamDuration.setTextColor(android.graphics.Color.parseColor(mSkinSources.getString("stream_duration_color")));
				} 
				int streamDividerId = Utils.getResourceId(mContext, "streamDivider", "id");
				CustomTextView streamDivider = (CustomTextView)mMainView.findViewById(streamDividerId);
				if(streamDivider != null){
					streamDivider.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrowlight.ttf"));
					streamDivider.setVisibility(View.VISIBLE);
					// The divider reuses stream_duration_color, so it always matches the duration
					// label.
					streamDivider.setTextColor(android.graphics.Color.parseColor(mSkinSources.getString("stream_duration_color")));
				}
			}
			else{
				initLiveChannels();
			}
			int muteBtnId = Utils.getResourceId(mContext, "muteBtn", "id");
			final ImageView muteBtn = (ImageView)mMainView.findViewById(muteBtnId);
			if(muteBtn != null){
				// Tag true means the next tap calls mute(); each tap flips the tag and swaps the
				// icon.
				muteBtn.setTag(true);
				String muteIconUrl = mSkinSources.getString("mute_icon");
				Utils.getImageAsync(muteIconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.muteBtnDrawable = new BitmapDrawable(mContext.getResources(), result);
							muteBtn.setImageDrawable(mViewHolder.muteBtnDrawable);
						}
						else{
							onFailure("");
						}
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoSkinMuteResourceId = Utils.getResourceId(mContext, "video_mute", "drawable");
							mViewHolder.muteBtnDrawable = ContextCompat.getDrawable(mContext, videoSkinMuteResourceId);
							muteBtn.setImageDrawable(mViewHolder.muteBtnDrawable);
						}	
					}
				});
				String unmuteIconUrl = mSkinSources.getString("unmute_icon");
				Utils.getImageAsync(unmuteIconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.unmuteBtnDrawable = new BitmapDrawable(mContext.getResources(), result);
						}
						else{
							onFailure("");
						}	
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoSkinUnmuteResourceId = Utils.getResourceId(mContext, "video_unmute", "drawable");
							mViewHolder.unmuteBtnDrawable = ContextCompat.getDrawable(mContext, videoSkinUnmuteResourceId);
						}	
					}
				});
				muteBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag must be a Boolean, as set above, for this cast to succeed.
						boolean isVideoMuted = (Boolean) v.getTag();
						if(isVideoMuted){
							muteBtn.setImageDrawable(mViewHolder.unmuteBtnDrawable);
							mPlayer.mute();
						}
						else{
							muteBtn.setImageDrawable(mViewHolder.muteBtnDrawable);
							mPlayer.unmute();
						}
						v.setTag(!isVideoMuted);
					}
				});
			}
			int shareBtnId = Utils.getResourceId(mContext, "shareBtn", "id");
			ImageView shareBtn = (ImageView) mMainView.findViewById(shareBtnId);
			if(shareBtn != null){
				final ImageView shareBtnFinal = shareBtn;
				String shareIconUrl = mSkinSources.getString("share_icon");
				Utils.getImageAsync(shareIconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.shareBtnDrawable = new BitmapDrawable(mContext.getResources(), result);
							shareBtnFinal.setImageDrawable(mViewHolder.shareBtnDrawable);
						}	
						else{
							onFailure("");
						}
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoSkinShareResourceId = Utils.getResourceId(mContext, "video_share", "drawable");
							mViewHolder.shareBtnDrawable = ContextCompat.getDrawable(mContext, videoSkinShareResourceId);
							shareBtnFinal.setImageDrawable(mViewHolder.shareBtnDrawable);
						}
					}
				});

				shareBtnFinal.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						// The subject uses the video title when present and a fixed text
						// otherwise.
						if(mVideoDetails.getTitle() != null)
							share.putExtra(Intent.EXTRA_SUBJECT, "\u05de\u05d0\u05e7\u05d5: " + mVideoDetails.getTitle());
						else
							share.putExtra(Intent.EXTRA_SUBJECT, "\u05db\u05ea\u05d1\u05d4 \u05de\u05e2\u05e0\u05d9\u05d9\u05e0\u05ea \u05de\u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d9\u05ea mako");

						share.putExtra(Intent.EXTRA_TEXT, mVideoDetails.getShareUrl());
						// Wrapping the intent in a chooser shows the app picker on every share.
						mActivity.startActivity(Intent.createChooser(share, "שתף"));
					}
				});
			}
			int chromecastBtnId = Utils.getResourceId(mContext, "chromecastBtn", "id");
			mChromecastBtn = (ImageView)mMainView.findViewById(chromecastBtnId); 
			// Requires both a chromecastBtn view in the layout and mEnableChromecast set to true.
			if(mChromecastBtn != null && mEnableChromecast){
				// getJSONArray throws when the key is missing, which ends the whole method in the
				// catch and skips the info button setup too.
				JSONArray cast_icon_searching_Array = mSkinSources.getJSONArray("cast_icon_searching");
				if(cast_icon_searching_Array != null){
					for(int i = 0 ; i < cast_icon_searching_Array.length(); i++){
						String url = (String) cast_icon_searching_Array.get(i);
						Utils.getImageAsync(url, mContext, false, new AsyncHTTPImageResponseHandler() {
							@Override
							public void onSuccess(Bitmap result) {
								if(result != null && mContext != null){
									BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), result);
									mCastBtnConnectAnimationList.add(drawable);
								}
							}

							@Override
							public void onFailure(String content) {
								return;
							}
						});
					}
				}
				String castIconUrl = mSkinSources.getString("cast_icon");
				Utils.getImageAsync(castIconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.chromecastBtnDrawable = new BitmapDrawable(mContext.getResources(), result);
							// The button's visibility is decided once the icon is ready, by asking
							// ChromecastHandler whether a device has been found.
							updateChromecastBtnState();
						}
						else{
							onFailure("");
						}	
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoSkinChromecastResourceId = Utils.getResourceId(mContext, "video_chromecast_04", "drawable");
							mViewHolder.chromecastBtnDrawable = ContextCompat.getDrawable(mContext, videoSkinChromecastResourceId);
							updateChromecastBtnState();
						}
					}
				});
				String castIconConnectedUrl = mSkinSources.getString("cast_icon_connected");
				Utils.getImageAsync(castIconConnectedUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.chromecastBtnConnectedDrawable = new BitmapDrawable(mContext.getResources(), result);
						}	
						else{
							onFailure("");
						}
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoSkinChromecastConnectedResourceId = Utils.getResourceId(mContext, "video_chromecast_connected", "drawable");
							mViewHolder.chromecastBtnConnectedDrawable = ContextCompat.getDrawable(mContext, videoSkinChromecastConnectedResourceId);
						}

					}
				});

				mChromecastBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The pending hide is cancelled so the strip stays up while the device
						// list is open; this handler does not post a new hide.
						if (mHideButtonsHandler != null) {
							mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
						}						
						ChromecastHandler.getInstance().displayDeviceList(mActivity);
					}
				});
			}

			int infoBtnId = Utils.getResourceId(mContext, "infoBtn", "id");
			final ImageView infoBtn = (ImageView)mMainView.findViewById(infoBtnId);
			if(infoBtn != null){
				// Only the closed-state icon is loaded; the icon does not change when the strip
				// opens.
				String infoIconUrl = mSkinSources.getString("info_icon_closed");
				Utils.getImageAsync(infoIconUrl, mContext, false, new AsyncHTTPImageResponseHandler() {

					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							mViewHolder.infoBtnDrawable = new BitmapDrawable(mContext.getResources(), result);
							infoBtn.setImageDrawable(mViewHolder.infoBtnDrawable);
						}	
						else{
							onFailure("");
						}
					}

					@Override
					public void onFailure(String content) {
						if(mContext != null){
							int videoSkinInfoResourceId = Utils.getResourceId(mContext, "video_info", "drawable");
							mViewHolder.infoBtnDrawable = ContextCompat.getDrawable(mContext, videoSkinInfoResourceId);
							infoBtn.setImageDrawable(mViewHolder.infoBtnDrawable);
						}
					}
				});
				// Starts closed, which is the state that calculateInfoContainerHeight set up by
				// pushing the content down.
				mIsInfoStripOpen = false;
				infoBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps are ignored unless the controller strip is fully open.
						if(mIsControllersStripOpen){
							mInfoContainer.setVisibility(View.VISIBLE);
							if(!mIsInfoStripOpen){
								mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
								openInfoStripAnimation = new Animation(){
									@Override
									protected void applyTransformation(float interpolatedTime, Transformation t) {
										super.applyTransformation(interpolatedTime, t);
										LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoDataContainer.getLayoutParams();
										// Slides the content up by shrinking its top margin from
										// the container height to 0. With a 120 px container at
										// interpolatedTime 0.5, the margin is 60.
										params.topMargin = mInfoContainer.getHeight() - (int) (mInfoContainer.getHeight() * interpolatedTime);
										mInfoDataContainer.setLayoutParams(params);
									}
								};
								openInfoStripAnimation.setDuration(300);
								openInfoStripAnimation.setInterpolator(new DecelerateInterpolator());
								openInfoStripAnimation.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// If the controller strip was hidden during the 300 ms
										// slide, dismissInfoStrip snaps the info strip shut
										// instead of marking it open.
										if(mIsControllersStripOpen){
											mIsInfoStripOpen =true;
										}
										else{
											dismissInfoStrip();
										}
									}
								});
								// clearAnimation stops any slide still running before the new one
								// starts.
								mInfoDataContainer.clearAnimation();
								mInfoDataContainer.startAnimation(openInfoStripAnimation);
							}
							else{
								// The flag is cleared as the close begins, so hideControlers is no
								// longer blocked from this point.
								mIsInfoStripOpen = false;
								closeInfoStripAnimation = new Animation(){
									@Override
									protected void applyTransformation(float interpolatedTime, Transformation t) {
										super.applyTransformation(interpolatedTime, t);
										LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoDataContainer.getLayoutParams();
										// The reverse of opening: the margin grows from 0 back to
										// the container height, which moves the content out of
										// view.
										params.topMargin = (int) (mInfoContainer.getHeight() * interpolatedTime);
										mInfoDataContainer.setLayoutParams(params);
									}
								};
								closeInfoStripAnimation.setDuration(300);
								closeInfoStripAnimation.setInterpolator(new AccelerateInterpolator());
								closeInfoStripAnimation.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// Posts a new 3000 ms hide once the strip has closed,
										// since opening it removed the pending one.
										mHideButtonsHandler.postDelayed(mHideButtonsRunnable, HIDE_CONTROLLERS_TIME);
									}
								});
								mInfoDataContainer.clearAnimation();
								mInfoDataContainer.startAnimation(closeInfoStripAnimation);
							}
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}		
	}

	/**
	 * Builds a thumbnail for each entry in mLiveChannels, giving the currently playing channel a
	 * highlighted border; does nothing when the list or container is absent.
	 */
	private void initLiveChannels(){
		int liveChannelContainerId = Utils.getResourceId(mContext, "liveChannelContainer", "id");
		LinearLayout liveChannelContainer = (LinearLayout)mMainView.findViewById(liveChannelContainerId);
		if(liveChannelContainer != null && mLiveChannels != null){
			liveChannelContainer.setVisibility(View.VISIBLE);
			// Clears earlier thumbnails so that a repeat call does not duplicate them.
			liveChannelContainer.removeAllViews();
			for(int i = 0 ; i < mLiveChannels.size() ; i++){
				LiveChannel liveChannel = (LiveChannel) mLiveChannels.getElementByIndex(i);
				FrameLayout frameLayout = new FrameLayout(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int topMargin = 10;
				int sideMargin = 20;
				params.setMargins(sideMargin, topMargin, sideMargin, topMargin);
				frameLayout.setLayoutParams(params);
				int drawableResourceId = 0;
				// The selected border marks the channel whose URL equals the video's relative URL.
				if(liveChannel.getUrl().equals(mVideoDetails.getRelativeVideoUrl()))
					drawableResourceId = Utils.getResourceId(mContext, "main_image_selected_border", "drawable");
				else
					drawableResourceId = Utils.getResourceId(mContext, "main_image_border", "drawable");

				frameLayout.setBackgroundResource(drawableResourceId);
				final ImageView image = new ImageView(mContext);
				image.setScaleType(ScaleType.FIT_CENTER);

				int placeholderTeezerDrawable = Utils.getResourceId(mContext, "placeholder_teezer", "drawable");
				// The placeholder is set, but the frame is added to the row only after a
				// successful load, so failed images add nothing and frames appear in
				// load-completion order.
				image.setImageResource(placeholderTeezerDrawable);
				String picUrl = liveChannel.getPicUrl();
				Utils.getImageAsync(picUrl, mContext, false, new AsyncHTTPImageResponseHandler() {
					@Override
					public void onSuccess(Bitmap result) {
						if(result != null && mContext != null){
							BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), result);
							image.setImageDrawable(drawable);
							int bitmapHeight = result.getHeight();
							int bitmapWidth = result.getWidth();
							// The image keeps the bitmap's aspect ratio within the strip height.
							// For a 100 px strip and a 10 px margin the height is 80, and a 160x90
							// bitmap then gets a width of 142.
							int imageHeight = mControllersContainer.getLayoutParams().height - (topMargin * 2);
							int imageWidth = (int) (imageHeight * ((float)bitmapWidth / (float)bitmapHeight));
							LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
							image.setLayoutParams(imageParams);
							frameLayout.addView(image);
							liveChannelContainer.addView(frameLayout);
						}
					}

					@Override
					public void onFailure(String content) {

					}
				});
				// The tag holds the channel URL; the click listener below has an empty body.
				image.setTag(liveChannel.getUrl());
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		}
	}

	/**
	 * Updates the chromecast controller state (visible or not) 
	 */
	private void updateChromecastBtnState() {
		// The button appears with the stored icon only when ChromecastHandler reports a found
		// device; otherwise it is removed from the layout with GONE.
		if (ChromecastHandler.getInstance().foundDevice()) {
			mChromecastBtn.setVisibility(View.VISIBLE);
			mChromecastBtn.setImageDrawable(mViewHolder.chromecastBtnDrawable);
		} else {
			mChromecastBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the info strip at once, without a slide: the strip is hidden and its content is
	 * parked at the closed margin that the open animation starts from.
	 */
	private void dismissInfoStrip(){
		mInfoContainer.setVisibility(View.GONE);
		mIsInfoStripOpen = false;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoDataContainer.getLayoutParams();
		params.topMargin = mInfoContainer.getHeight();
		mInfoDataContainer.setLayoutParams(params);
	}
	
	/**
	 * Sets the info strip height to imageTopBottomMargin + imageHeight and gives the content the
	 * same top margin, which is the closed position the open slide starts from.
	 */
	private void calculateInfoContainerHeight(){
		if(mInfoContainer != null && mInfoDataContainer != null){
			int infoContainerHeight = imageTopBottomMargin + imageHeight;
			LinearLayout.LayoutParams infoContainerParams = (LinearLayout.LayoutParams) mInfoContainer.getLayoutParams();
			infoContainerParams.height = infoContainerHeight;
			mInfoContainer.setLayoutParams(infoContainerParams);
			LinearLayout.LayoutParams infoDataContainerParams = (LinearLayout.LayoutParams) mInfoDataContainer.getLayoutParams();
			infoDataContainerParams.setMargins(0, infoContainerHeight, 0, 0);
			mInfoDataContainer.setLayoutParams(infoDataContainerParams);
		}
	}
}
