/*
 * Plays one video full screen. onCreate reads the VideoDetails extra and starts GenerateVideoUrl,
 * whose listener either calls startPlaying or shows an error message. startPlaying sets up
 * progress reporting and primes MakoVideoPlayer, then waits for the skin download before it adds
 * VideoFragment, starts the stream and, when there are ad details, requests the ad. The player
 * calls back through IVideoPlayerListener for loader, message, ad and reporting events, and the
 * fragment calls back through VideoEventListener for share, logo and channel taps. mStreamUrl and
 * mAdPlayed are the state these callbacks share.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovan.foodApp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.App;
import base.MakoLogger;
import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;
import stuff.Analytics.ReportVideoProgress;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.OrderedHashTable;
import stuff.Utils.Utils;
import stuff.Video.GenerateVideoUrl;
import stuff.Video.GenerateVideoUrlListener;
import stuff.Video.IVideoPlayerListener;
import stuff.Video.LiveChannel;
import stuff.Video.MakoVideoPlayer;
import stuff.Video.VideoDetails;
import stuff.Video.VideoFragment;
import video.Playlist;
import widgets.GifView;
import zalrara.ChromecastHandler;

/**
 * The full-screen video player. The stream URL comes from GenerateVideoUrl (playlist, ticket,
 * CDN, geo-block check); MakoVideoPlayer plays it after the pre-roll that IMAHelper asks for, and
 * VideoFragment draws the skinned controls, with the live-channel strip for a live stream.
 * Extras: "video-details" (VideoDetails), "ad-data" and "video-position" (ms, -1 for none).
 */
public class VideoPlayerActivity extends MMActivity implements IVideoPlayerListener, VideoFragment.VideoEventListener {

	public static final String EXTRA_KEY_VIDEO_DETAILS = "video-details";
	/**
	 * When the extra is absent it reads as -1; only a positive value is used as the start
	 * position.
	 */
	public static final String EXTRA_KEY_VIDEO_POSITION = "video-position";

	/**
	 * Non-null once onCreate's check passes; startPlaying writes the generated URL into it.
	 */
	private VideoDetails mVideoDetails;
	private long mStartPosition;
	/**
	 * Created in onCreate, before any URL exists, so the lifecycle callbacks can meet it before a
	 * stream is set; for this reason onResume also waits for mFragment.
	 */
	private MakoVideoPlayer mPlayer;
	private GifView mLoader;
	private TextView mMessage;
	private ChromecastHandler mChromecastHandler;
	/**
	 * Null until the skin request answers, which is why the callbacks check it.
	 */
	private VideoFragment mFragment;
	/**
	 * Null until startPlaying and again after reportVideoFinishedOrUserQuit, so the finish report
	 * is sent at most once.
	 */
	private ReportVideoProgress mReportVideoProgress;
	/**
	 * The generated stream URL, kept to replay the video after an ad, for progress reports, and as
	 * a fallback share link.
	 */
	private String mStreamUrl;
	/** An ad took the player's path: when the ads end, the video's own stream is played again. */
	private boolean mAdPlayed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		Intent intent = getIntent();
		mVideoDetails = (VideoDetails) intent.getSerializableExtra(EXTRA_KEY_VIDEO_DETAILS);
		if (mVideoDetails == null) {
			finish();
			return;
		}
		mAdData = intent.getStringExtra(EXTRA_KEY_AD_DATA);
		mStartPosition = intent.getLongExtra(EXTRA_KEY_VIDEO_POSITION, -1);

		setContentView(R.layout.video_player_layout);
		mLoader = (GifView) findViewById(R.id.videoLoader);
		mMessage = (TextView) findViewById(R.id.videoMessage);
		mPlayer = new MakoVideoPlayer(this, mLoader);
		mChromecastHandler = new ChromecastHandler(this);

		generateVideoUrl();
	}

	private void generateVideoUrl() {
		// A one-element array lets the listener, which is created inside the constructor call,
		// reach the generator later to read its ad details; a plain local variable could not be
		// referenced in its own initializer.
		final GenerateVideoUrl[] generator = new GenerateVideoUrl[1];
		generator[0] = new GenerateVideoUrl(this, mVideoDetails, App.sVideoConfigDetails, false, false, new GenerateVideoUrlListener() {
			@Override
			public void playVideo(Playlist playlist, String videoUrl) {
				startPlaying(playlist, videoUrl, generator[0].getmAdDetails());
			}

			@Override
			public void failedToCreateVideoUrl(String result) {
				showMessage(R.string.video_failed);
			}

			@Override
			public void failedToGetTicketGetProducts() {
				showMessage(R.string.video_failed);
			}

			@Override
			public void videoBlocked() {
				showMessage(R.string.video_blocked);
			}

			@Override
			public void notifyManifestError(String response) {
				showMessage(R.string.video_failed);
			}
		});
	}

	/**
	 * Every failure path ends here: the loader is hidden and the message is shown.
	 * onVideoStartPlaying hides the message again.
	 */
	private void showMessage(int text) {
		mLoader.setVisibility(View.GONE);
		mMessage.setText(text);
		mMessage.setVisibility(View.VISIBLE);
	}

	private void startPlaying(final Playlist playlist, final String videoUrl, final String adDetails) {
		mStreamUrl = videoUrl;
		mVideoDetails.setVideoUrl(videoUrl);
		boolean live = mVideoDetails.isLiveStream();
		// The configuration key depends on whether the stream is live, and only the value "1"
		// turns reporting on; a missing or other value turns it off.
		String reportKey = live ? "report-video-stats-from-live" : "report-video-stats-from-vod";
		mReportVideoProgress = new ReportVideoProgress(mVideoDetails, getValueForReferer(), AnalyticsAPI.getInstance(getApplicationContext()),
				"1".equals(ConfigDataMakoMobile.getTagInGroup("defaults", reportKey)), new ReportVideoProgress.IVideoState() {
			@Override
			public boolean isAdDisplayed() {
				return mPlayer.isAdDisplayed();
			}

			@Override
			public boolean isVideoPlaying() {
				return mPlayer.isPlaying();
			}

			@Override
			public long getAccumulatedTime() {
				return mPlayer.getAccumulatedTime();
			}
		});
		// Only a positive saved position is used. A value of -1 (absent) or 0 starts from the
		// beginning, while 90000 ms starts 90 seconds in.
		int startPosition = mStartPosition > 0 ? (int) mStartPosition : 0;
		mPlayer.initVideoBasicDetails(this, playlist, mVideoDetails, this, adDetails == null, startPosition);
		// Playback waits for the skin request. On failure onSkin still runs, with the default skin
		// or null, so the video still starts.
		loadSkin(new SkinListener() {
			@Override
			public void onSkin(JSONObject skin) {
				mFragment = new VideoFragment(mVideoDetails, mPlayer, skin, liveChannels(), mChromecastHandler, VideoPlayerActivity.this);
				// The commit happens at once and is allowed even after the state is saved, because
				// the skin answer can arrive at any time; this way the fragment is attached before
				// playVideo runs.
				getSupportFragmentManager().beginTransaction().replace(R.id.videoFragmentContainer, mFragment).commitNowAllowingStateLoss();
				mPlayer.playVideo(videoUrl, adDetails);
				// With ad details, the ad is requested in the ad container after the stream has
				// been handed to the player.
				if (adDetails != null) {
					mPlayer.requestAd((ViewGroup) findViewById(R.id.videoAdContainer), adDetails, mVideoDetails.getGuid(), welredor, false);
				}
			}
		});
	}

	private interface SkinListener {
		void onSkin(JSONObject skin);
	}

	/**
	 * The skin of the first entry in the skin index whose ad unit matches the video's, else the
	 * index's default skin (null when there is no index).
	 */
	private void loadSkin(final SkinListener listener) {
		Utils.getJSONObjectAsync(ConfigDataMakoMobile.getTagInGroup("sources", "video-skin-sources"), this, false, new AsyncHTTPJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject index) {
				// Example: with skin_sources [{iu:A}, {iu:B, skin_source:S}] and a video whose IU
				// Utils.isMachingIU accepts against B, S is fetched; if that fetch fails,
				// default_skin is used.
				final JSONObject defaultSkin = index.optJSONObject("default_skin");
				JSONArray sources = index.optJSONArray("skin_sources");
				// A missing skin_sources array skips the loop and yields the default skin.
				for (int i = 0; sources != null && i < sources.length(); i++) {
					JSONObject source = sources.optJSONObject(i);
					if (source != null && Utils.isMachingIU(mVideoDetails.getIU(), source.optString("iu", null))) {
						Utils.getJSONObjectAsync(source.optString("skin_source"), VideoPlayerActivity.this, false, new AsyncHTTPJSONResponseHandler() {
							@Override
							public void onSuccess(JSONObject skin) {
								listener.onSkin(skin);
							}

							@Override
							public void onFailure(String error) {
								listener.onSkin(defaultSkin);
							}
						});
						// Stops at the first match, so the listener is not called a second time
						// with the default skin.
						return;
					}
				}
				listener.onSkin(defaultSkin);
			}

			@Override
			public void onFailure(String error) {
				// If the index itself fails to load, the fragment gets a null skin.
				listener.onSkin(null);
			}
		});
	}

	/** The live channels of the configuration (news-video/live-channels), for a live stream. */
	private OrderedHashTable liveChannels() {
		// An empty table, never null, is returned for a stream that isn't live or has no
		// configuration.
		OrderedHashTable channels = new OrderedHashTable();
		String config = ConfigDataMakoMobile.getTagInGroup("news-video", "live-channels");
		if (!mVideoDetails.isLiveStream() || config == null) {
			return channels;
		}
		try {
			// A malformed array, or an entry without a url, throws and ends parsing there; the
			// channels read before that point are kept.
			JSONArray array = new JSONArray(config);
			for (int i = 0; i < array.length(); i++) {
				JSONObject channel = array.getJSONObject(i);
				channels.put(channel.getString("url"), new LiveChannel(channel.getString("url"), channel.optString("picUrl")));
			}
		} catch (JSONException e) {
			MakoLogger.error("ERROR", e.getMessage());
		}
		return channels;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Playback resumes only once the fragment exists; before that, the skin callback starts
		// it.
		if (mPlayer != null && mFragment != null && !mPlayer.isPlaying()) {
			mPlayer.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	@Override
	protected void onDestroy() {
		// MMActivity.onDestroy cancels the queued requests, so the quit report is sent after it
		super.onDestroy();
		// reportVideoFinishedOrUserQuit sets the reporter to null, so if the finish was already
		// reported, this call sends nothing more.
		if (mPlayer != null) {
			reportVideoFinishedOrUserQuit();
			mPlayer.quitVideo();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the player, without going through the base class's key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackKeyClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//region IVideoPlayerListener

	@Override
	public void onVideoReadyToPlay() {
		mLoader.setVisibility(View.GONE);
	}

	@Override
	public void onVideoStartPlaying() {
		mLoader.setVisibility(View.GONE);
		// a stream that plays (as the next CDN's after a failed one) leaves no error message
		mMessage.setVisibility(View.GONE);
	}

	@Override
	public void onContentComplete() {
		finish();
	}

	@Override
	public void onAdStartPlaying() {
		mAdPlayed = true;
		if (mFragment != null) {
			mFragment.hideControlers();
		}
	}

	@Override
	public void onAdFinished() {
		if (mFragment != null) {
			mFragment.showControlers();
		}
		// The stream is replayed, from its URL and with no ad details, only after an ad that
		// actually started; an onAdFinished without an earlier onAdStartPlaying leaves playback
		// alone.
		if (mAdPlayed) {
			mAdPlayed = false;
			mPlayer.playVideo(mStreamUrl, null);
		}
	}

	@Override
	public void onBackKeyClicked() {
		finish();
	}

	@Override
	public void onError(boolean sourceIsAd) {
		// Ad errors are ignored so the video can still play; only a content error shows the
		// message.
		if (!sourceIsAd) {
			showMessage(R.string.video_failed);
		}
	}

	@Override
	public void onBufferingStart() {
		mLoader.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBufferingEnd() {
		mLoader.setVisibility(View.GONE);
	}

	@Override
	public void startTrackingUserWatch() {
		if (mReportVideoProgress != null) {
			mReportVideoProgress.startTrackingUserWatch(mStreamUrl);
		}
	}

	@Override
	public void reportVideoStart(int videoDuration) {
		if (mReportVideoProgress != null) {
			mReportVideoProgress.reportVideoStart(videoDuration, mStreamUrl);
		}
	}

	@Override
	public void stopTrackingUserWatch() {
		if (mReportVideoProgress != null) {
			mReportVideoProgress.pauseTrackingUserWatch();
		}
	}

	@Override
	public int getVideoLastPosition() {
		// Any negative stored value (no saved position) reads as 0.
		return Math.max(0, Utils.getVideoPosition(this, mVideoDetails.getGuid()));
	}

	@Override
	public void saveVideoLastPosition(int videoPosition) {
		Utils.saveVideoPosition(this, mVideoDetails.getGuid(), videoPosition);
	}

	@Override
	public void saveVideoInHistory() {
		// Records the current time in ms with the video's guid in "video_history".
		Utils.putPrefString(this, mVideoDetails.getGuid(), String.valueOf(System.currentTimeMillis()), "video_history");
	}

	@Override
	public void reportVideoFinishedOrUserQuit() {
		if (mReportVideoProgress != null) {
			// Sends the finish report, stops tracking, then drops the reporter so that no later
			// call reports again.
			mReportVideoProgress.reportVideoFinishedOrUserQuit(mStreamUrl);
			mReportVideoProgress.stopTrackingUserWatch();
			mReportVideoProgress = null;
		}
	}

	//endregion

	//region VideoEventListener

	@Override
	public void notifyFragmentIsVisibleToUser() {
		mLoader.setVisibility(View.GONE);
	}

	@Override
	public void notifyLogoClicked(String logoClickUrl) {
		// Logo and live-channel taps go through the inherited handleExternalAppUrlCalls with the
		// partner.
		handleExternalAppUrlCalls(logoClickUrl, mPartner, null, false);
	}

	@Override
	public void onVideoSeek() {
		saveVideoLastPosition(mPlayer.getCurrentPosition());
	}

	@Override
	public void shareBtnClicked() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, ConfigDataMakoMobile.getTagInGroup("defaults", "webview-share-title"));
		// Falls back to the stream URL when the video has no share URL.
		share.putExtra(Intent.EXTRA_TEXT, mVideoDetails.getShareUrl() != null ? mVideoDetails.getShareUrl() : mStreamUrl);
		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

	@Override
	public void onLiveChannelClicked(String url) {
		handleExternalAppUrlCalls(url, mPartner, null, false);
	}

	//endregion
}
