/*
 * Builds a skinned control overlay around a video player view. onCreateView inflates the layout
 * and moves the supplied player into it. When skin JSON is present, it fills in the logo, the info
 * strip, the live separator with channel thumbnails or the play/pause button and seek bar, the
 * control strip, the ad banner and the optional cast controls. Skin images load asynchronously,
 * fall back to bundled drawables, and land in ViewHolder and mSeekThumbLayers for click handlers
 * to read later. Showing the controls schedules an auto-hide and starts a one-second timer that
 * pulls the player position into the seek bar, while user actions go out through
 * VideoEventListener.
 */
package stuff.Video;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;

import base.App;
import base.MakoLogger;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.jalnovan.makocore.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import zalrara.ChromecastHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPImageResponseHandler;
import stuff.Utils.CustomTextView;
import stuff.Utils.OrderedHashTable;
import stuff.Utils.Utils;

/**
 * Built with the no-argument constructor, every collaborator stays null, so onCreateView returns
 * the bare inflated layout without any of the skin setup.
 */
public class VideoFragment extends Fragment {

  /**
   * Auto-hide delay in milliseconds: 3000 ms after the controls are shown, after a seek drag is
   * released, or after the info strip finishes closing.
   */
  public static final int HIDE_CONTROLLERS_TIME = 3000;
  private View mMainView;
  /**
   * Fixed layout height of the info thumbnail, read in setInfo. It stays 0 when the layout has no
   * image view and feeds calculateInfoContainerHeight.
   */
  private int imageHeight = 0;
  /**
   * Sum of the thumbnail container's top and bottom margins, added to imageHeight to size the info
   * strip.
   */
  private int imageTopBottomMargin = 0;
  private LinearLayout mControllersContainer, mInfoContainer, mSeekBarContainer,
      mAdContainer, mPlayPauseBtnContainer, mLiveSeperatorContainer;
  private RelativeLayout mInfoDataContainer;
  private LinearLayout mSeekBarProgress;
  /**
   * Layout params of the progress fill and the thumb, captured once in setSeekBar and mutated in
   * place on every drag and timer tick. They stay null for live streams, where setSeekBar is never
   * called.
   */
  private android.widget.FrameLayout.LayoutParams mSeekBarProgressParams, mSeekBarThumbParams;
  private ImageView mSeekBarThumb;
  private CustomTextView mStreamPosition, mStreamDuration;
  private FrameLayout mVideoContainer;
  /**
   * mIsControllersStripOpen becomes true only when the fade-in ends and false at the start of
   * hideControlers, and touches toggle on it. mIsInfoStripOpen is true only after the open slide
   * completes with controls still up, and while it is true hideControlers does nothing.
   */
  private boolean mIsControllersStripOpen, mIsInfoStripOpen;
  /**
   * Handler and runnable are created in onCreateView only when skin sources exist; the seek and
   * info handlers post and remove this runnable.
   */
  private Handler mHideButtonsHandler;
  private Runnable mHideButtonsRunnable;
  private ImageView mLogo;
  /**
   * Skin configuration read by string key for colours, alpha values and icon URLs; a missing key
   * raises JSONException, which ends the setup method that asked for it.
   */
  private JSONObject mSkinSources;
  // [0] normal seek thumb, [1] pressed seek thumb
  private Drawable[] mSeekThumbLayers = new Drawable[2];
  private ImageView muteBtn;
  private ViewGroup overlaysContainer;
  private ImageLoader mImageLoader;
  private VideoDetails mVideoDetails;
  private Animation openInfoStripAnimation, closeInfoStripAnimation;
  private MakoVideoPlayer mPlayer;
  private VideoEventListener mListener;
  private TimerTask mVideoProgressTask;
  private Timer mVideoProgressTimer;
  /**
   * Last known playback position in ms, written by the progress timer and by a finished seek drag
   * and drawn by seekMedia.
   */
  private int mVideoPos;
  private ViewHolder mViewHolder;
  /**
   * Channels shown as thumbnails for live streams, read by index in initLiveChannels with each
   * element cast to LiveChannel.
   */
  private OrderedHashTable mLiveChannels;
  private ChromecastHandler mChromecastHandler;
  private FrameLayout chromecastContainer;
  private ImageView chromecastPosterImage;
  private MediaRouteButton chromecastBtn;
  private CustomTextView chromecastText;

  /**
   * Icon drawables loaded asynchronously, kept so click handlers and updateVolumeBtn can swap
   * icons later; each field is null until its download or fallback completes.
   */
  public class ViewHolder {

    Drawable playBtnDrawable, pauseBtnDrawable, muteBtnDrawable, unmuteBtnDrawable,
        shareBtnDrawable, infoBtnDrawable, playOnHomeScreenDrawable;
  }

  /**
   * Leaves every dependency null; Android fragments need a public no-argument constructor so the
   * framework can re-create them.
   */
  public VideoFragment() {
  }

  /**
   * Only stores the collaborators; no views are touched until onCreateView, where the player view
   * is moved into this fragment's layout.
   */
  public VideoFragment(VideoDetails v, MakoVideoPlayer player, JSONObject sources,
      OrderedHashTable liveChannels, ChromecastHandler chromecastHandler,
      VideoEventListener listener) {
    mSkinSources = sources;
    mVideoDetails = v;
    mPlayer = player;
    mListener = listener;
    mViewHolder = new ViewHolder();
    mLiveChannels = liveChannels;
    mChromecastHandler = chromecastHandler;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Layouts and ids are looked up by string name through Utils.getResourceId, so renaming a
    // resource means changing the matching string here.
    mMainView = inflater.inflate(
        Utils.getResourceId(getActivity(), "video_fragment_layout", "layout"), container, false);
    // Without skin sources there is no player, no controls and no hide handler, only the inflated
    // layout.
    if (mSkinSources != null) {
      int videoContainerId = Utils.getResourceId(getActivity(), "videoContainer", "id");
      int overlaysContainerId = Utils.getResourceId(getActivity(), "overlaysContainer", "id");
      overlaysContainer = (ViewGroup) mMainView.findViewById(overlaysContainerId);
      mVideoContainer = (FrameLayout) mMainView.findViewById(videoContainerId);
      addPlayerToVideoContainerView();
      setLogo();
      setInfo();
      // Live streams get separator lines and no seek bar or play/pause button; on-demand video
      // gets both, and setControllersContainer branches on the same flag.
      if (mVideoDetails.isLiveStream()) {
        setLiveSeperator();
      } else {
        setPlayPauseBtn();
        setSeekBar();
      }
      // Must run before setADContainer, which copies the controller strip's height, and before
      // initLiveChannels inside it, which sizes thumbnails from that height.
      setControllersContainer();
      setADContainer();
      // Runs after setInfo because it uses the image height and margins setInfo records.
      calculateInfoContainerHeight();
      // Overlays start hidden; the progress timer makes them visible once the player reports
      // shouldShowControls.
      overlaysContainer.setVisibility(View.INVISIBLE);
      mHideButtonsHandler = new Handler();
      mHideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
          hideControlers();
        }
      };
      // Cast controls are wired only when both app flags are set; otherwise chromecastBtn stays
      // null and the cast view methods below skip their work.
      if (App.sIsMAkoMobile && App.sEnableChromecast) {
        chromecastContainer = mMainView.findViewById(R.id.chromecastContainer);
        chromecastPosterImage = mMainView.findViewById(R.id.chromecastPosterImage);
        chromecastBtn = (MediaRouteButton) mMainView.findViewById(R.id.chromecatButton);
        mChromecastHandler.setChromecastBtnColor(chromecastBtn, Color.WHITE);
        chromecastText = mMainView.findViewById(R.id.chromecatText);
        // Binds the button to the Cast framework's route chooser using the application context.
        CastButtonFactory.setUpMediaRouteButton(FacebookSdk.getApplicationContext(), chromecastBtn);
        // If a cast session is already connected when the view is built, the button and casting
        // panel appear at once instead of waiting for a state callback.
        if (mChromecastHandler.isChromecastAvailable() && mChromecastHandler
            .isChromecastConnected()) {
          onChromecastDeviceDetected();
          displayChromecastPlayingView();
        }
      }
    }
    return mMainView;
  }

  /**
   * Moves the shared player view into this layout and makes touches on its container toggle the
   * controls.
   */
  private void addPlayerToVideoContainerView() {
    int videoPlayerContainerId = Utils
        .getResourceId(getActivity(), "videoPlayerContainer", "id");
    LinearLayout videoPlayerContainer = mMainView.findViewById(videoPlayerContainerId);
    // A view can have only one parent, so a previous container is emptied first; removeAllViews
    // clears every child of that container, not just the player.
    if (mPlayer.getParent() != null) {
      ((ViewGroup) mPlayer.getParent()).removeAllViews();
    }
    videoPlayerContainer.addView(mPlayer);
    videoPlayerContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index so a second finger's down also matches. Both down
        // and up reach the toggle, which reads mIsControllersStripOpen, a flag showControlers sets
        // only when its 700 ms fade-in ends.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_POINTER_DOWN:
            if (mIsControllersStripOpen) {
              hideControlers();
            } else {
              showControlers();
            }
            break;
        }
        // Returning false leaves the event unconsumed, so the container's own touch handling still
        // runs.
        return false;
      }
    });
  }

  /**
   * Loads the logo from logo_url, falls back to the bundled watermark on failure or a null bitmap,
   * and reports taps with logo_click_url.
   */
  public void setLogo() {
    try {
      int logoId = Utils.getResourceId(getActivity(), "logo", "id");
      mLogo = mMainView.findViewById(logoId);
      if (mLogo != null) {

        Utils.getImageAsync(mSkinSources.getString("logo_url"), getActivity(), false,
            new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                // The callback can arrive after the fragment detaches, when getActivity() is null,
                // so resources are touched only while attached.
                if (result != null && getActivity() != null) {
                  BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), result);
                  mLogo.setImageDrawable(drawable);
                } else {
                  // A null bitmap takes the same fallback path as a network failure.
                  onFailure("");
                }
              }

              @Override
              public void onFailure(String error) {
                if (getActivity() != null) {
                  int watermarkId = Utils
                      .getResourceId(getActivity(), "video_skin_watermark", "drawable");
                  Drawable brandingLogo = ContextCompat.getDrawable(getActivity(), watermarkId);
                  mLogo.setImageDrawable(brandingLogo);
                }
              }
            });
        mLogo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              // The click URL is read at tap time, so a missing key only logs an error on each tap
              // and the listener is still installed.
              String logoUrl = mSkinSources.getString("logo_click_url");
              if (mListener != null) {
                mListener.notifyLogoClicked(logoUrl);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              MakoLogger.error("ERROR", e.getMessage());
            }
          }
        });
      }
    } catch (JSONException e) {
      e.printStackTrace();
      MakoLogger.error("ERROR", e.getMessage());
    }
  }

  /**
   * Styles the info strip with background colour and alpha, title and subtitle in bundled fonts,
   * and the thumbnail, and records the thumbnail sizes that calculateInfoContainerHeight needs.
   */
  private void setInfo() {
    try {
      int infoContainerId = Utils.getResourceId(getActivity(), "infoContainer", "id");
      mInfoContainer = mMainView.findViewById(infoContainerId);
      if (mInfoContainer != null) {
        int infoDataContainerId = Utils.getResourceId(getActivity(), "infoDataContainer", "id");
        mInfoDataContainer = mMainView.findViewById(infoDataContainerId);
        int infoBgContainerId = Utils.getResourceId(getActivity(), "infoBgContainer", "id");
        View infoBgContainer = mMainView.findViewById(infoBgContainerId);
        // Color.parseColor expects strings such as #RRGGBB, and background_color_alpha must parse
        // as a float such as 0.8.
        infoBgContainer.setBackgroundColor(Color.parseColor(mSkinSources.getString("background_color")));
        infoBgContainer.setAlpha(Float.parseFloat(mSkinSources.getString("background_color_alpha")));
        int textContainerId = Utils.getResourceId(getActivity(), "textContainer", "id");
        LinearLayout textContainer = mMainView.findViewById(textContainerId);
        RelativeLayout.LayoutParams textContainerParams = (RelativeLayout.LayoutParams) textContainer
            .getLayoutParams();
        // A -4 px right margin pushes the text column 4 px past its anchored edge; the no-image
        // branch below overrides it.
        textContainerParams.rightMargin = -4;
        textContainer.setLayoutParams(textContainerParams);
        int titleId = Utils.getResourceId(getActivity(), "title", "id");
        CustomTextView title = mMainView.findViewById(titleId);
        // Read up front, and getString throws on a missing key, so without font_color the method
        // stops here and title, subtitle and image stay unstyled.
        String fontText = mSkinSources.getString("font_color");
        if (title != null) {
          title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
              "fonts/fbreformanarrowmedium.ttf"));
          title.setHebText(mVideoDetails.getTitle());
          title.setTextColor(Color.parseColor(mSkinSources.getString("info_text_color")));
        }
        int subtitleId = Utils.getResourceId(getActivity(), "subtitle", "id");
        CustomTextView subtitle = mMainView.findViewById(subtitleId);
        if (subtitle != null) {
          // A null or empty subtitle removes the view with GONE so it takes no space.
          if (mVideoDetails.getSubtitle() != null && mVideoDetails.getSubtitle().length() > 0) {
            subtitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/fbreformanarrow_regularRg.ttf"));
            subtitle.setHebText(mVideoDetails.getSubtitle());
            subtitle.setTextColor(Color.parseColor(mSkinSources.getString("info_text_color")));
          } else {
            subtitle.setVisibility(View.GONE);
          }
        }
        int imageId = Utils.getResourceId(getActivity(), "image", "id");
        ImageView image = (ImageView) mMainView.findViewById(imageId);
        if (image != null) {
          int imageContainerId = Utils.getResourceId(getActivity(), "imageContainer", "id");
          LinearLayout imageContainer = (LinearLayout) mMainView.findViewById(imageContainerId);
          // Taken from layout params because the view is not measured yet, so the XML must give a
          // fixed size; wrap_content would arrive here as -2.
          imageHeight = image.getLayoutParams().height;
          RelativeLayout.LayoutParams imageContainerParams = (RelativeLayout.LayoutParams) imageContainer
              .getLayoutParams();
          // Example: margins of 10 and 10 with an 80 px image give the info strip a height of 100
          // later.
          imageTopBottomMargin =
              imageContainerParams.topMargin
                  + imageContainerParams.bottomMargin;

          if (mVideoDetails.getPicUrl() != null && mVideoDetails.getPicUrl().length() > 0) {
            Glide.with(FacebookSdk.getApplicationContext()).load(mVideoDetails.getPicUrl())
                .into(image);
          } else {
            // Without a picture URL the image column is hidden and the text column takes over its
            // right and top margins; the strip height still includes the recorded image height.
            imageContainer.setVisibility(View.GONE);
            textContainerParams.rightMargin = imageContainerParams.rightMargin;
            textContainerParams.topMargin = imageContainerParams.topMargin;
            textContainer.setLayoutParams(textContainerParams);
          }
        }

        // Applied after the per-view colours, so font_color wins over info_text_color for title
        // and subtitle.
        if (fontText != null) {
          title.setTextColor(Color.parseColor(fontText));
          subtitle.setTextColor(Color.parseColor(fontText));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      MakoLogger.error("ERROR", e.getMessage());
    }
  }

  /**
   * Makes the play/pause button visible, loads both icons, and toggles playback on tap according
   * to mPlayer.isPlaying().
   */
  private void setPlayPauseBtn() {
    try {
      int playPauseBtnId = Utils.getResourceId(getActivity(), "playPauseBtn", "id");
      int playPauseBtnContainerId = Utils.getResourceId(getActivity(), "playPauseBtnContainer", "id");
      mPlayPauseBtnContainer = mMainView.findViewById(playPauseBtnContainerId);
      mPlayPauseBtnContainer.setVisibility(View.VISIBLE);
      final ImageView playPauseBtn = (ImageView) mMainView.findViewById(playPauseBtnId);
      if (playPauseBtn != null) {
        Utils.getImageAsync(
            mSkinSources.getString("play_icon"), getActivity(), false,
            new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                if (result != null && getActivity() != null) {
                    // The play icon is only stored. The button first shows the pause icon set by
                    // the second download, and the play icon appears after a tap pauses.
                    mViewHolder.playBtnDrawable = new BitmapDrawable(
                        getActivity().getResources(), result);
                } else {
                  onFailure("");
                }
              }

              @Override
              public void onFailure(String error) {
                if (getActivity() != null) {
                  int playId = Utils
                      .getResourceId(getActivity(), "video_play", "drawable");
                  mViewHolder.playBtnDrawable = ContextCompat
                      .getDrawable(getActivity(), playId);
                }
              }
            });

        Utils.getImageAsync(
            mSkinSources.getString("pause_icon"), getActivity(), false,
            new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                if (result != null && getActivity() != null) {
                  mViewHolder.pauseBtnDrawable = new BitmapDrawable(
                      getActivity().getResources(), result);
                  playPauseBtn.setImageDrawable(mViewHolder.pauseBtnDrawable);
                } else {
                  onFailure("");
                }
              }

              @Override
              public void onFailure(String error) {
                if (getActivity() != null) {
                  int pauseId = Utils
                      .getResourceId(getActivity(), "video_pause", "drawable");
                  mViewHolder.pauseBtnDrawable = ContextCompat
                      .getDrawable(getActivity(), pauseId);

                  playPauseBtn.setImageDrawable(mViewHolder.pauseBtnDrawable);
                }
              }
            });
        // The icon shows the action the next tap performs. A tap before a download finishes passes
        // a null drawable, which clears the image.
        playPauseBtn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                  playPauseBtn.setImageDrawable(mViewHolder.playBtnDrawable);
                  mPlayer.pause();
                } else {
                  playPauseBtn.setImageDrawable(mViewHolder.pauseBtnDrawable);
                  mPlayer.start();
                }
              }
            });
      }
    } catch (JSONException e) {
      e.printStackTrace();
      MakoLogger.error("ERROR", e.getMessage());
    }
  }

  /**
   * Shows the live separator container and colours its top and bottom lines from the skin; a
   * missing colour key stops after any line already coloured.
   */
  private void setLiveSeperator() {
    try {
      int liveSeperatorContainerId = Utils
          .getResourceId(getActivity(), "liveSeperatorContainer", "id");
      mLiveSeperatorContainer = mMainView.findViewById(liveSeperatorContainerId);
      mLiveSeperatorContainer.setVisibility(View.VISIBLE);
      int topSeperatorId = Utils.getResourceId(getActivity(), "liveTopSeperator", "id");
      View topSeperator = mMainView.findViewById(topSeperatorId);
      if (topSeperator != null) {
        topSeperator.setBackgroundColor(Color.parseColor(mSkinSources.getString("live_seperator_color_top")));
      }
      int bottomSeperatorId = Utils.getResourceId(getActivity(), "liveBottomSeperator", "id");
      View bottomSeperator = mMainView.findViewById(bottomSeperatorId);
      if (bottomSeperator != null) {
        bottomSeperator.setBackgroundColor(Color.parseColor(mSkinSources.getString("live_seperator_color_bottom")));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      MakoLogger.error("ERROR", e.getMessage());
    }
  }

  /**
   * Rebuilds the live channel strip with one bordered thumbnail per channel, highlights the
   * current channel, and passes the channel URL to the listener on tap.
   */
  private void initLiveChannels() {
    int liveChannelContainerId = Utils.getResourceId(getContext(), "liveChannelContainer", "id");
    final LinearLayout liveChannelContainer = mMainView.findViewById(liveChannelContainerId);
    if (liveChannelContainer != null && mLiveChannels != null) {
      liveChannelContainer.setVisibility(View.VISIBLE);
      // Cleared first so a repeated call does not duplicate thumbnails.
      liveChannelContainer.removeAllViews();
      for (int i = 0; i < mLiveChannels.size(); i++) {

        LiveChannel channel = (LiveChannel) mLiveChannels.getElementByIndex(i);
        final FrameLayout imageBorder = new FrameLayout(getContext());
        LinearLayout.LayoutParams imageBorderParams = new LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        imageBorderParams.setMargins(20, 10, 20, 10);
        imageBorder.setLayoutParams(imageBorderParams);
        // The selected border is used when the channel URL equals the video's relative URL
        // exactly, since the comparison is String.equals.
        imageBorder.setBackgroundResource(channel.getUrl().equals(mVideoDetails.getRelativeVideoUrl())
            ? Utils
            .getResourceId(getContext(), "main_image_selected_border", "drawable")
            : Utils.getResourceId(getContext(), "main_image_border", "drawable"));

        final ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(
            Utils.getResourceId(getContext(), "placeholder_teezer", "drawable"));
        // Thumbnails join the strip only when their image arrives, so on-screen order follows
        // download completion, not channel order. A failed download or null bitmap leaves that
        // channel out.
        Utils.getImageAsync(
            channel.getPicUrl(), getContext(), false, new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                if (result != null && getActivity() != null) {
                  BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(),
                      result);
                  image.setImageDrawable(drawable);
                  int height = result.getHeight();
                  int width = result.getWidth();
                  // Height is the controller strip height minus 20 px, and width keeps the
                  // bitmap's aspect ratio. A 320x180 bitmap in a 120 px strip gives 100 high and
                  // (int)(100 * 1.777…) = 177 wide.
                  int controllerHeight = mControllersContainer.getLayoutParams().height;
                  int imageHeight1 = controllerHeight - 20;
                  int imageWidth = (int) (imageHeight1 * ((float) width / height));
                  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                      imageWidth,
                      imageHeight1);
                  image.setLayoutParams(params);
                  imageBorder.addView(image);
                  liveChannelContainer.addView(imageBorder);
                }
              }

              @Override
              public void onFailure(String error) {

              }
            });
        // The URL rides on the view tag so the click handler reads it from whichever view was
        // tapped; after reporting, the whole strip is hidden.
        image.setTag(channel.getUrl());
        image.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (mListener != null) {
              String url = (String) view.getTag();
              mListener.onLiveChannelClicked(url);
              liveChannelContainer.setVisibility(View.GONE);
            }
          }
        });
      }
    }
  }

  /**
   * Colours the track (seek_color_right) and the filled part (seek_color_left), loads the normal
   * and pressed thumb images into mSeekThumbLayers, captures the layout params used for resizing,
   * and attaches drag listeners.
   */
  private void setSeekBar() {

    try {
      int seekBarContainerId = Utils.getResourceId(getActivity(), "seekBarContainer", "id");
      mSeekBarContainer = mMainView.findViewById(seekBarContainerId);
      // Starts invisible; the progress timer shows it when the player says controls should be
      // shown.
      mSeekBarContainer.setVisibility(View.INVISIBLE);
      int seekBarLayoutId = Utils.getResourceId(getActivity(), "seekBarLayout", "id");
      View seekbarLayout = mMainView.findViewById(seekBarLayoutId);
      int seekBarBgContainerId = Utils.getResourceId(getActivity(), "seekBarBg", "id");
      LinearLayout seekBarBgContainer = (LinearLayout) seekbarLayout.findViewById(seekBarBgContainerId);
      seekBarBgContainer.setBackgroundColor(Color.parseColor(mSkinSources.getString("seek_color_right")));
      int seekBarProgressId = Utils.getResourceId(getActivity(), "seekBarProgress", "id");
      mSeekBarProgress = (LinearLayout) seekbarLayout.findViewById(seekBarProgressId);
      mSeekBarProgress.setBackgroundColor(Color.parseColor(mSkinSources.getString("seek_color_left")));
      int seekBarThumbId = Utils.getResourceId(getActivity(), "thumb", "id");
      mSeekBarThumb = (ImageView) seekbarLayout.findViewById(seekBarThumbId);

      Utils.getImageAsync(
          mSkinSources.getString("seek_handle"),
          getActivity(),
          false,
          new AsyncHTTPImageResponseHandler() {
            @Override
            public void onSuccess(Bitmap result) {
              if (result != null && getActivity() != null) {
                BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(),
                    result);
                mSeekBarThumb.setImageDrawable(drawable);
                mSeekThumbLayers[0] = drawable;
              } else {
                onFailure("");
              }
            }

            @Override
            public void onFailure(String error) {
              if (getActivity() != null) {
                int seekId = Utils
                    .getResourceId(getActivity(), "video_skin_seek", "drawable");
                Drawable thumb =
                    ContextCompat.getDrawable(getActivity(), seekId);
                mSeekBarThumb.setImageDrawable(thumb);
                mSeekThumbLayers[0] = thumb;
              }
            }
          });
      Utils.getImageAsync(
          mSkinSources.getString("seek_handle_clicked"),
          getActivity(),
          false,
          new AsyncHTTPImageResponseHandler() {
            @Override
            public void onSuccess(Bitmap result) {
              if (result != null && getActivity() != null) {
                BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(),
                    result);
                mSeekThumbLayers[1] = drawable;
              } else {
                onFailure("");
              }
            }

            @Override
            public void onFailure(String error) {
              if (getActivity() != null) {
                int seekClickedId = Utils
                    .getResourceId(getActivity(), "video_skin_seek_clicked", "drawable");
                Drawable seekClickedThumb =
                    ContextCompat.getDrawable(getActivity(), seekClickedId);
                mSeekThumbLayers[1] = seekClickedThumb;
              }
            }
          });
      // The fill is sized by its right margin and the thumb placed by its left margin, so both
      // must sit directly in a FrameLayout for these casts.
      mSeekBarProgressParams = (android.widget.FrameLayout.LayoutParams) mSeekBarProgress
          .getLayoutParams();
      mSeekBarThumbParams = (FrameLayout.LayoutParams) mSeekBarThumb.getLayoutParams();
      // The thumb and the container each get their own listener instance, so isMoved is tracked
      // per view.
      mSeekBarThumb.setOnTouchListener(new onTouchListener());
      mSeekBarContainer.setOnTouchListener(new onTouchListener());
    } catch (JSONException e) {
      MakoLogger.error("ERROR", e.getMessage());
    }
  }

  /**
   * Maps raw screen X straight onto the bar, treating the bar as spanning the full screen width
   * from the left edge.
   */
  private class onTouchListener implements View.OnTouchListener {

    private boolean isMoved;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int rawX = (int) event.getRawX();
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
          isMoved = true;
          // Centres the thumb under the finger and sets the fill's right margin to the distance
          // from finger to screen edge. On a 1080 px screen at x = 270 the margin is 810, so a
          // quarter of the bar is filled.
          mSeekBarThumbParams.setMargins(rawX - mSeekBarThumb.getWidth() / 2, 0, 0, 0);
          mSeekBarThumb.setLayoutParams(mSeekBarThumbParams);
          float seekWidth = Utils.getScreenWidth(getActivity()) - rawX;
          mSeekBarProgressParams.setMargins(0, 0, (int) seekWidth, 0);
          mSeekBarProgress.setLayoutParams(mSeekBarProgressParams);
          break;
        case MotionEvent.ACTION_DOWN:
          isMoved = false;
          // Cancels the pending auto-hide so the controls stay up while dragging; release posts it
          // again.
          mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
          // Only a touch that starts on the thumb swaps in the pressed image.
          if (v.getId() == mSeekBarThumb.getId()) {
            mSeekBarThumb.setImageDrawable(mSeekThumbLayers[1]);
          }
          break;
        case MotionEvent.ACTION_UP:
          mHideButtonsHandler.postDelayed(mHideButtonsRunnable, HIDE_CONTROLLERS_TIME);
          // A touch without movement does not seek. Otherwise position is proportional: x = 540 on
          // a 1080 px screen seeks a 600000 ms video to 300000 ms.
          if (isMoved) {
            float videoPercentage = rawX / (float) Utils.getScreenWidth(getActivity());
            mVideoPos = (int) (mPlayer.getDuration() * videoPercentage);
            mPlayer.seekAndStartVideo(mVideoPos);
            if (mListener != null) {
              mListener.onVideoSeek();
            }
          }
          if (v.getId() == mSeekBarThumb.getId()) {
            mSeekBarThumb.setImageDrawable(mSeekThumbLayers[0]);
          }
          break;
      }
      // Consumes every event so this view keeps receiving the rest of the gesture.
      return true;
    }
  }

  /**
   * Draws mVideoPos by setting the elapsed-time text and sizing fill and thumb as a fraction of
   * screen width. Example: a 1080 px screen at 150000 of 600000 ms gives 0.25, a fill right margin
   * of 810 and a thumb left margin of 270 minus half the thumb width.
   */
  private void seekMedia() {
     String timeString = Utils.convertMillisecondToTime(mVideoPos);
     mStreamPosition.setText(timeString);
     float seekWidth = Utils.getScreenWidth(getActivity());
     float leftMargin = 0f;
     // At position 0 the right margin is the full screen width, so there is no fill and the thumb
     // sits at the left edge.
     if (mVideoPos > 0) {
       float videoProgressPercentage = mVideoPos / (float) mPlayer.getDuration();
       seekWidth = seekWidth - (seekWidth * videoProgressPercentage);
       leftMargin = (Utils.getScreenWidth(getActivity())
           * videoProgressPercentage)
           - mSeekBarThumb.getWidth() / 2;
     }

     mSeekBarProgressParams.setMargins(0, 0, (int) seekWidth, 0);
     mSeekBarProgress.setLayoutParams(mSeekBarProgressParams);

     mSeekBarThumbParams.setMargins((int) leftMargin, 0, 0, 0);
     mSeekBarThumb.setLayoutParams(mSeekBarThumbParams);
   }

  /**
   * Styles the control strip, shows the time fields for on-demand video or builds the channel
   * strip for live streams, then wires the mute, share and info buttons.
   */
  private void setControllersContainer() {
    try {
      int controllersContainerId = Utils.getResourceId(getActivity(), "controllersContainer", "id");
      mControllersContainer = (LinearLayout) mMainView.findViewById(controllersContainerId);
      if (mControllersContainer != null) {
        mControllersContainer.setBackgroundColor(Color.parseColor(mSkinSources.getString("background_color")));
        mControllersContainer.setAlpha(Float.parseFloat(mSkinSources.getString("background_color_alpha")));
        // Passing null still marks the strip clickable in Android, so taps on its empty areas are
        // consumed there instead of reaching the video beneath.
        mControllersContainer.setOnClickListener(null);
        if (mVideoDetails.isLiveStream()) {
          mControllersContainer.setPadding(0, 0, 0, 0);
        }
      }
      if (!mVideoDetails.isLiveStream()) {
        int streamPositionId = Utils.getResourceId(getActivity(), "streamPosition", "id");
        mStreamPosition = (CustomTextView) mMainView.findViewById(streamPositionId);
        if (mStreamPosition != null) {
          mStreamPosition.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
              "fonts/fbreformanarrowlight.ttf"));
          mStreamPosition.setTextColor(Color.parseColor(mSkinSources.getString("stream_position_color")));
          mStreamPosition.setVisibility(View.VISIBLE);
        }
        int streamDurationId = Utils.getResourceId(getActivity(), "streamDuration", "id");
        mStreamDuration = (CustomTextView) mMainView.findViewById(streamDurationId);
        if (mStreamDuration != null) {
          mStreamDuration.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
              "fonts/fbreformanarrowlight.ttf"));
          mStreamDuration.setVisibility(View.VISIBLE);
          mStreamDuration.setTextColor(Color.parseColor(mSkinSources.getString("stream_duration_color")));
        }
        int streamDividerId = Utils.getResourceId(getActivity(), "streamDivider", "id");
        CustomTextView streamDivider = (CustomTextView) mMainView.findViewById(streamDividerId);
        if (streamDivider != null) {
          streamDivider.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
              "fonts/fbreformanarrowlight.ttf"));
          streamDivider.setVisibility(View.VISIBLE);
          streamDivider.setTextColor(Color.parseColor(mSkinSources.getString("stream_duration_color")));
        }
      } else {
        // Called only after mControllersContainer is assigned, because thumbnail sizes come from
        // its height.
        initLiveChannels();
      }
      int muteBtnId = Utils.getResourceId(getActivity(), "muteBtn", "id");
      muteBtn = (ImageView) mMainView.findViewById(muteBtnId);
      if (muteBtn != null) {
        // A tag of true means the next tap mutes the player and shows the unmute icon; each tap
        // flips it, and updateVolumeBtn resets it from the device volume.
        muteBtn.setTag(true);
        Utils.getImageAsync(
            mSkinSources.getString("mute_icon"), getActivity(), false,
            new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                if (result != null && getActivity() != null) {
                  mViewHolder.muteBtnDrawable = new BitmapDrawable(getActivity().getResources(),
                      result);
                  muteBtn.setImageDrawable(mViewHolder.muteBtnDrawable);
                } else {
                  onFailure("");
                }
              }

              @Override
              public void onFailure(String error) {
                if (getActivity() != null) {
                  int muteId = Utils
                      .getResourceId(getActivity(), "video_mute", "drawable");
                  mViewHolder.muteBtnDrawable = ContextCompat
                      .getDrawable(getActivity(), muteId);
                  muteBtn.setImageDrawable(mViewHolder.muteBtnDrawable);
                }
              }
            });

        Utils.getImageAsync(
            mSkinSources.getString("unmute_icon"), getActivity(), false,
            new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                if (result != null && getActivity() != null) {
                  // Stored but not shown; it appears only after a tap mutes or the volume reaches
                  // 0.
                  mViewHolder.unmuteBtnDrawable = new BitmapDrawable(
                      getActivity().getResources(), result);
                } else {
                  onFailure("");
                }
              }

              @Override
              public void onFailure(String error) {
                if (getActivity() != null) {
                  int unmuteId = Utils
                      .getResourceId(getActivity(), "video_unmute", "drawable");
                  mViewHolder.unmuteBtnDrawable = ContextCompat
                      .getDrawable(getActivity(), unmuteId);
                }
              }
            });
        muteBtn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Boolean isMuted = (Boolean) v.getTag();
                if (isMuted) {
                  muteBtn.setImageDrawable(mViewHolder.unmuteBtnDrawable);
                  mPlayer.mute();
                } else {
                  muteBtn.setImageDrawable(mViewHolder.muteBtnDrawable);
                  mPlayer.unmute();
                }
                v.setTag(!isMuted);
              }
            });
      }
      int shareBtnId = Utils.getResourceId(getActivity(), "shareBtn", "id");
      final ImageView shareBtn = (ImageView) mMainView.findViewById(shareBtnId);
      if (shareBtn != null) {
        Utils.getImageAsync(
            mSkinSources.getString("share_icon"), getActivity(), false,
            new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                if (result != null && getActivity() != null) {
                  mViewHolder.shareBtnDrawable = new BitmapDrawable(getActivity().getResources(),
                      result);
                  shareBtn.setImageDrawable(mViewHolder.shareBtnDrawable);
                } else {
                  onFailure("");
                }
              }

              @Override
              public void onFailure(String error) {
                if (getActivity() != null) {
                  int shareIconId = Utils
                      .getResourceId(getActivity(), "video_share", "drawable");
                  mViewHolder.shareBtnDrawable = ContextCompat
                      .getDrawable(getActivity(), shareIconId);
                  shareBtn.setImageDrawable(mViewHolder.shareBtnDrawable);
                }
              }
            });
        shareBtn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if (mListener != null) {
                  mListener.shareBtnClicked();
                }
              }
            });
      }
      int infoBtnId = Utils.getResourceId(getActivity(), "infoBtn", "id");
      final ImageView infoBtn = (ImageView) mMainView.findViewById(infoBtnId);
      if (infoBtn != null) {
        Utils.getImageAsync(
            mSkinSources.getString("info_icon_closed"), getActivity(), false,
            new AsyncHTTPImageResponseHandler() {
              @Override
              public void onSuccess(Bitmap result) {
                if (result != null && getActivity() != null) {
                  mViewHolder.infoBtnDrawable = new BitmapDrawable(getActivity().getResources(),
                      result);
                  infoBtn.setImageDrawable(mViewHolder.infoBtnDrawable);
                } else {
                  onFailure("");
                }
              }

              @Override
              public void onFailure(String error) {
                if (getActivity() != null) {
                  int infoIconId = Utils
                      .getResourceId(getActivity(), "video_info", "drawable");
                  mViewHolder.infoBtnDrawable = ContextCompat
                      .getDrawable(getActivity(), infoIconId);
                  infoBtn.setImageDrawable(mViewHolder.infoBtnDrawable);
                }
              }
            });
        // The info strip starts closed.
        mIsInfoStripOpen = false;
        infoBtn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The info button acts only while the control strip is fully open.
                if (mIsControllersStripOpen) {
                  mInfoContainer.setVisibility(View.VISIBLE);
                  if (!mIsInfoStripOpen) {
                    // Auto-hide is paused while the strip opens; once open, mIsInfoStripOpen also
                    // blocks hideControlers.
                    mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
                    // Opening slides the data up by shrinking its top margin from the strip height
                    // to 0 over 300 ms. With a 100 px strip, an interpolated time of 0.5 gives a
                    // margin of 50.
                    openInfoStripAnimation = new Animation() {
                      @Override
                      protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoDataContainer
                            .getLayoutParams();
                        params.topMargin = mInfoContainer.getHeight()
                            - (int) (mInfoContainer.getHeight() * interpolatedTime);
                        mInfoDataContainer.setLayoutParams(params);
                      }
                    };
                    openInfoStripAnimation.setDuration(300);
                    openInfoStripAnimation.setInterpolator(new DecelerateInterpolator());
                    openInfoStripAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                          @Override
                          public void onAnimationStart(Animation animation) {
                          }

                          @Override
                          public void onAnimationEnd(Animation animation) {
                            // If the controls closed during the slide, the strip is reset instead
                            // of being marked open.
                            if (mIsControllersStripOpen) {
                              mIsInfoStripOpen = true;
                            } else {
                              dismissInfoStrip();
                            }
                          }

                          @Override
                          public void onAnimationRepeat(Animation animation) {
                          }
                        });
                    // clearAnimation stops any slide in progress before the new one starts.
                    mInfoDataContainer.clearAnimation();
                    mInfoDataContainer.startAnimation(openInfoStripAnimation);
                  } else {
                    // The strip is marked closed as the slide starts, and the margin grows from 0
                    // back to the full height; auto-hide is rescheduled only after the slide ends.
                    mIsInfoStripOpen = false;
                    closeInfoStripAnimation = new Animation() {
                      @Override
                      protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoDataContainer
                            .getLayoutParams();
                        params.topMargin = (int) (mInfoContainer.getHeight()
                            * interpolatedTime);
                        mInfoDataContainer.setLayoutParams(params);
                      }
                    };
                    closeInfoStripAnimation.setDuration(300);
                    closeInfoStripAnimation.setInterpolator(new AccelerateInterpolator());
                    closeInfoStripAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                          @Override
                          public void onAnimationStart(Animation animation) {
                          }

                          @Override
                          public void onAnimationEnd(Animation animation) {
                            mHideButtonsHandler
                                .postDelayed(mHideButtonsRunnable, HIDE_CONTROLLERS_TIME);
                          }

                          @Override
                          public void onAnimationRepeat(Animation animation) {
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
      MakoLogger.error("ERROR", e.getMessage());
    }
  }

  /**
   * Resets the info strip to its closed state without animation: hidden, flag cleared, and data
   * pushed down by the full strip height.
   */
  private void dismissInfoStrip() {
    mInfoContainer.setVisibility(View.GONE);
    mIsInfoStripOpen = false;
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoDataContainer.getLayoutParams();
    params.topMargin = mInfoContainer.getHeight();
    mInfoDataContainer.setLayoutParams(params);
  }

  /**
   * Shows the background ad image only when background_image_url is non-empty; the ad container
   * takes the controller strip height, so setControllersContainer must run first.
   */
  private void setADContainer() {
    try {
      if (mSkinSources.getString("background_image_url").length() > 0) {
        int adContainerId = Utils.getResourceId(getActivity(), "adContainer", "id");
        mAdContainer = mMainView.findViewById(adContainerId);
        if (mAdContainer != null) {
          int height = mControllersContainer.getLayoutParams().height;
          android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mAdContainer
              .getLayoutParams();
          params.height = height;
          mAdContainer.setVisibility(View.VISIBLE);
        }
        int adId = Utils.getResourceId(getActivity(), "ad", "id");
        ImageView ad = (ImageView) mMainView.findViewById(adId);
        if (ad != null) {
          Glide.with(FacebookSdk.getApplicationContext())
              .load(mSkinSources.getString("background_image_url")).into(ad);
          // background_image_alpha must parse as a float such as 0.5.
          ad.setAlpha(Float.parseFloat(mSkinSources.getString("background_image_alpha")));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      MakoLogger.error("ERROR", e.getMessage());
    }
  }

  /**
   * While casting plays, shows the casting panel instead of the controls. Otherwise it reveals the
   * cast button when a device is available, restarts the auto-hide, starts the progress timer and
   * fades mVideoContainer in over 700 ms.
   */
  public void showControlers() {
    if (mChromecastHandler != null && mChromecastHandler.isChromecastPlaying()) {
      displayChromecastPlayingView();
    } else {
      if (mChromecastHandler != null && mChromecastHandler.isChromecastAvailable()) {
        onChromecastDeviceDetected();
      }
      // Removing before posting keeps one pending hide, so repeated shows push the deadline to
      // three seconds after the latest call.
      mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
      mHideButtonsHandler.postDelayed(mHideButtonsRunnable, HIDE_CONTROLLERS_TIME);
      // Does nothing for live streams or when the timer is already running.
      startVideoProgressTimers();
      Animation fadeIn = new AlphaAnimation(0f, 1f);
      fadeIn.setInterpolator(new DecelerateInterpolator());
      fadeIn.setDuration(700);
      fadeIn.setAnimationListener(
          new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // The flag is set only when the fade ends; until then, touches and the info button
              // treat the controls as closed.
              mIsControllersStripOpen = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });

      if (mVideoContainer != null) {
        mVideoContainer.setVisibility(View.VISIBLE);
        mVideoContainer.startAnimation(fadeIn);
      }
    }
  }

  /**
   * Runs only while the controls are open and the info strip is closed. The cast button is hidden
   * during an ad, or outside an ad when a device is available but neither connecting nor
   * connected; otherwise it stays visible.
   */
  public void hideControlers() {
    if (!mIsInfoStripOpen && mIsControllersStripOpen) {
      if (!mPlayer.isAdDisplayed()) {
        if (mChromecastHandler != null
            && mChromecastHandler.isChromecastAvailable()
            && !mChromecastHandler.isChromecastConnecting()
            && !mChromecastHandler.isChromecastConnected()) {
          hideChromecastButton();
        }
      } else {
        hideChromecastButton();
      }
      // Cleared before the 500 ms fade, so a touch during the fade shows the controls again.
      mIsControllersStripOpen = false;
      Animation fadeOut = new AlphaAnimation(1f, 0f);
      fadeOut.setInterpolator(new AccelerateInterpolator());
      fadeOut.setDuration(500);
      fadeOut.setAnimationListener(
          new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // The progress timer stops only after the fade-out finishes, and only when a seek
              // bar exists.
              if (mSeekBarContainer != null) {
                stopVideoProgressTask();
              }
              if (mVideoContainer != null) {
                // Set to GONE after fading so the hidden controls take no space or taps.
                mVideoContainer.setVisibility(View.GONE);
              }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });
      if (mVideoContainer != null) {
        mVideoContainer.startAnimation(fadeOut);
      }
    }
  }

  public void hideChromecastButton() {
    if (chromecastBtn != null) {
      chromecastBtn.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Shows the cast button only if it is not already visible and attaches the handler's route
   * selector; a selector error is logged and the button stays visible.
   */
  public void onChromecastDeviceDetected() {
    if (chromecastBtn != null && chromecastBtn.getVisibility() != View.VISIBLE) {
      chromecastBtn.setVisibility(View.VISIBLE);
      try {
        chromecastBtn.setRouteSelector(mChromecastHandler.getMediaRouteSelector());
      } catch (Exception e) {
        MakoLogger.error("ERROR", e.getMessage());
      }
    }
  }

  /**
   * Shown while connecting, without touching the route selector.
   */
  public void onChromecastDeviceConnecting() {
    if (chromecastBtn != null) {
      chromecastBtn.setVisibility(View.VISIBLE);
    }
  }

  public void onChromecastDeviceMissingOrNotConnected() {
    hideChromecastButton();
    hideChromecastPlayingView();
  }

  /**
   * Shows the casting panel: the button is centred, the poster loads when the video has one, and a
   * caption names the connected device. It also calls hideControlers, which fades the normal
   * controls if they are open.
   */
  public void displayChromecastPlayingView() {
    if (chromecastBtn != null) {
      chromecastContainer.setVisibility(View.VISIBLE);
      chromecastBtn.setVisibility(View.VISIBLE);
      hideControlers();
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chromecastBtn.getLayoutParams();
      params.gravity = Gravity.CENTER;
      // -25 dp converted to pixels shifts the centred button up.
      params.topMargin = Utils.convertDipToPixels(getContext(), -25);
      chromecastBtn.setLayoutParams(params);
      if (mVideoDetails.getChromecastPicUrl() != null) {
        App.sImageLoader.displayImage(mVideoDetails.getChromecastPicUrl(), chromecastPosterImage,
            App.getDisplayImageOptions());
      }
      if (chromecastText != null) {
        chromecastText.setHebText("משדר ל \"" + mChromecastHandler.getDeviceName() + "\"",
            "fonts/fbreformanarrowmedium.ttf");
      }
    }
  }

  /**
   * Hides the casting panel and returns the button to the top with a 10 dp margin; the layout
   * reset is skipped without a context, since dp conversion needs one.
   */
  public void hideChromecastPlayingView() {
    if (chromecastBtn != null) {
      chromecastContainer.setVisibility(View.GONE);
      if (getContext() != null) {
        FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams) chromecastBtn.getLayoutParams();
        params.gravity = Gravity.TOP;
        params.topMargin = Utils.convertDipToPixels(getContext(), 10);
        chromecastBtn.setLayoutParams(params);
      }
    }
  }

  /**
   * Starts a repeating task only for on-demand video with a seek bar and no task running. While
   * playing, each tick copies the player position into mVideoPos and redraws through seekMedia. It
   * also shows or hides the overlays and seek bar from shouldShowControls.
   */
  private void startVideoProgressTimers() {
    if (!mVideoDetails.isLiveStream() && mVideoProgressTask == null && mSeekBarContainer != null) {
      // The total duration text is set once here, not on each tick.
      String timeString = Utils.convertMillisecondToTime(mPlayer.getDuration());
      mStreamDuration.setText(timeString);
      mVideoProgressTimer = new Timer();
      mVideoProgressTask =
          new TimerTask() {
            @Override
            public void run() {
              // Timer ticks run on a background thread, so view work is posted to the UI thread
              // and skipped once the fragment is detached.
              if (getActivity() != null) {
                getActivity().runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        if (mPlayer.isPlaying()) {
                          mVideoPos = mPlayer.getCurrentPosition();
                          seekMedia();
                        }
                        if (mPlayer.shouldShowControls()) {
                          overlaysContainer.setVisibility(View.VISIBLE);
                          mSeekBarContainer.setVisibility(View.VISIBLE);
                        } else {
                          overlaysContainer.setVisibility(View.INVISIBLE);
                          mSeekBarContainer.setVisibility(View.INVISIBLE);
                        }
                      }
                    });
              }
            }
          };
      // First run at once, then every 1000 ms.
      mVideoProgressTimer.schedule(mVideoProgressTask, 0, 1000);
    }
  }

  /**
   * A cancelled java.util.Timer cannot be reused, so startVideoProgressTimers builds a new one
   * each time; nulling the task is what lets it start again.
   */
  private void stopVideoProgressTask() {
    if (mVideoProgressTask != null) {
      mVideoProgressTimer.cancel();
      mVideoProgressTask.cancel();
      mVideoProgressTask = null;
    }
  }

  /**
   * Restarts playback from the position the player saved, through the same seek-and-start call a
   * seek drag uses.
   */
  public void resumeVideo() {
    if (mPlayer != null) {
      mPlayer.seekAndStartVideo(mPlayer.getSavedVideoPosition());
    }
  }

  /**
   * Sizes the info strip to the thumbnail height plus its vertical margins and pushes the data
   * container down by the same amount, the closed position the info slides start from. Example: 80
   * plus 10 and 10 gives 100 for both.
   */
  private void calculateInfoContainerHeight() {
    if (mInfoContainer != null && mInfoDataContainer != null) {
      int height = imageTopBottomMargin + imageHeight;
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoContainer.getLayoutParams();
      params.height = height;
      mInfoContainer.setLayoutParams(params);
      params = (LinearLayout.LayoutParams) mInfoDataContainer.getLayoutParams();
      params.setMargins(0, height, 0, 0);
      mInfoDataContainer.setLayoutParams(params);
    }
  }

  /**
   * onStart runs each time the fragment becomes visible again, so the listener can be notified
   * more than once.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (mListener != null) {
      mListener.notifyFragmentIsVisibleToUser();
    }
  }

  /**
   * Stops the progress timer and drops the pending auto-hide so neither runs after the fragment is
   * destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    stopVideoProgressTask();
    if (mHideButtonsHandler != null) {
      mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
    }
  }

  /**
   * Keeps the mute button in step with device volume: 0 shows the unmute icon with tag false so
   * the next tap unmutes, and any other value shows the mute icon with tag true.
   */
  public void updateVolumeBtn(int currentVolume) {
    if (muteBtn != null) {
      if (currentVolume == 0) {
        muteBtn.setImageDrawable(mViewHolder.unmuteBtnDrawable);
        muteBtn.setTag(false);
      } else {
        muteBtn.setImageDrawable(mViewHolder.muteBtnDrawable);
        muteBtn.setTag(true);
      }
    }
  }

  /**
   * Events the fragment raises; every call site checks mListener for null first.
   */
  public interface VideoEventListener {

    void notifyFragmentIsVisibleToUser();

    void notifyLogoClicked(String logoClickUrl);

    void onVideoSeek();

    void shareBtnClicked();

    /**
     * Receives the channel URL stored on the tapped thumbnail's tag.
     */
    void onLiveChannelClicked(String urlId);
  }
}
