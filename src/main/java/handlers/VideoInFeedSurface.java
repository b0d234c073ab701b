/*
 * Shows a VideoInTeaserPlayer inside a FrameLayout and pauses it when it cannot be seen. The
 * constructor creates and initialises the player and schedules a check every second that pauses it
 * while the activity is inactive or the view is far above or below the screen. The check reposts
 * itself only while the view is attached; attaching reposts it and detaching cancels it. The other
 * methods forward to the player.
 */
package handlers;

import activities.LobbyActivity;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.FrameLayout;

import base.VideoInTeaserPlayer;

public class VideoInFeedSurface extends FrameLayout {

	private VideoInTeaserPlayer videoInTeaserPlayer;
	private Handler handler;
	private Runnable visibilityCheck;
	
	public VideoInFeedSurface (final LobbyActivity context, String videoUrl, String thumbnailUrl, String clickUrl)
	{
		
		super(context);
				
		videoInTeaserPlayer = new VideoInTeaserPlayer(context, this, videoUrl, thumbnailUrl, clickUrl);
		videoInTeaserPlayer.init();
		
		handler = new Handler(Looper.getMainLooper());
		VideoInFeedSurface me = this;
		visibilityCheck = new Runnable() {
			
			@Override
			public void run() {
				int[] location = new int[2];
				me.getLocationOnScreen(location);
				
				if(!context.isActive && videoInTeaserPlayer != null && videoInTeaserPlayer.getCurrentMediaState() != VideoInTeaserPlayer.PlaybackState.STOPPED)
				{
					videoInTeaserPlayer.pause();
				}
				
				Display display = context.getWindowManager().getDefaultDisplay();
				Point size = new Point(); 
				display.getSize(size);
				// Off screen means the left edge is at most 40 px and the top is more than 400 px
				// above the screen or below its bottom.
				if(location[0] <= 40 &&
						(location[1] < -400 || location[1] > size.y + 400))
				{
					if(videoInTeaserPlayer != null && videoInTeaserPlayer.getCurrentMediaState() != VideoInTeaserPlayer.PlaybackState.STOPPED)
					{
						videoInTeaserPlayer.pause();
					}
				}
				
				// A null window token means the view is detached, so the loop stops here until
				// onAttachedToWindow posts it again.
				if (me.getWindowToken() != null)
					handler.postDelayed(this, 1000);
			}
		};
		handler.postDelayed(visibilityCheck, 1000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (handler != null) {
			handler.removeCallbacks(visibilityCheck);
			handler.postDelayed(visibilityCheck, 1000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (handler != null)
			handler.removeCallbacks(visibilityCheck);
		super.onDetachedFromWindow();
	}

	/**
	 * These constructors create no player and no handler, so the forwarding methods below need the
	 * LobbyActivity constructor.
	 */
	public VideoInFeedSurface(Context context) {
		super(context);
	}
	
	public VideoInFeedSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	
	public void pauseVideo()
	{
		if (videoInTeaserPlayer.getCurrentMediaState() == VideoInTeaserPlayer.PlaybackState.PLAYING)
			videoInTeaserPlayer.pause();
	}
	
	public VideoInTeaserPlayer getFeedrollPlayer() {
		return videoInTeaserPlayer;
	}
	
	public boolean isVolumeMute()
	{
		return videoInTeaserPlayer.isVolumeMute();
	}
	
	public void muteVideo()
	{
		videoInTeaserPlayer.muteVideo();
	}
	
	public void unmuteVideo()
	{
		videoInTeaserPlayer.unmuteVideo();
	}
}
