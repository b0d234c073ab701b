/*
 * Hosts a FeedrollPlayer video ad inside a FrameLayout. When the ad data carries a URL, the
 * constructor adds feedroll support parameters to it, creates and initialises the player, makes
 * the whole view clickable and starts a check every five seconds. That check pauses playback once
 * the activity is inactive or the view sits far off screen. Attaching to a window restarts the
 * check, detaching cancels it, and the remaining methods forward to the player.
 */
package handlers;

import activities.LobbyActivity;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import base.IAdStarted;
import base.IVideoAdListener;

import stuff.Utils.DictionaryUtils;
import stuff.Utils.XmlHashtable;

public class VideoAdSurface extends FrameLayout implements View.OnClickListener {

	private IVideoAdListener videoAdListener;
	public int adDetailsButtonId;
	private FeedrollPlayer feedrollPlayer;
	private Handler handler;
	private Runnable visibilityCheck;
	
	public VideoAdSurface(final LobbyActivity context, XmlHashtable videoData, IVideoAdListener videoAdListener)
	{
		
		super(context);
		
		this.videoAdListener = videoAdListener;
				
		String vastUrl = videoData.getString("URL");
		
		if (vastUrl != null)
		{
			// Percent-encoded pairs go in front of any existing cust_params, so
			// "?cust_params=a%3D1" becomes
			// "?cust_params=app_version%3D<version>%26feedroll_support%3Dtrue%26a%3D1". A URL
			// without cust_params, such as ".../vast", gets "?cust_params=feedroll_support%3Dtrue"
			// appended.
			if(vastUrl.contains("cust_params="))						
				vastUrl = vastUrl.replace("cust_params=", "cust_params=app_version%3D" +  DictionaryUtils.getAppVersionName(context) + "%26feedroll_support%3Dtrue%26");
			else			
				vastUrl += (vastUrl.contains("?") ? "&" : "?") + "cust_params=feedroll_support%3Dtrue";
			
			feedrollPlayer = new FeedrollPlayer(context, videoData, vastUrl, this, videoAdListener);
			feedrollPlayer.init();
			this.setOnClickListener(this);
			handler = new Handler(Looper.getMainLooper());
			VideoAdSurface me = this;
			handler.postDelayed(visibilityCheck = new Runnable() {
				
				@Override
				public void run() {
					int[] location = new int[2];
					me.getLocationOnScreen(location);
					
					if(!context.isActive && feedrollPlayer != null && feedrollPlayer.getCurrentMediaState() != FeedrollPlayer.PlaybackState.STOPPED)
					{
						feedrollPlayer.pause();
					}
					
					Display display = context.getWindowManager().getDefaultDisplay();
					Point size = new Point(); 
					display.getSize(size);
					// The view counts as off screen only when its left edge is at most 40 px and
					// its top is more than 400 px above the screen or below its bottom. With a
					// 1920 px tall display, a top of 2400 pauses the player and a top of 2000 does
					// not.
					if(location[0] <= 40 &&
							(location[1] < -400 || location[1] > size.y + 400))
					{
						if(feedrollPlayer != null && feedrollPlayer.getCurrentMediaState() != FeedrollPlayer.PlaybackState.STOPPED)
						{
							feedrollPlayer.pause();
						}
					}
					
					handler.postDelayed(this, 5000);
				}
			},5000);
		}
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (handler != null && visibilityCheck != null)
		{
			// Removing first keeps at most one check pending when the view is reattached.
			handler.removeCallbacks(visibilityCheck);
			handler.postDelayed(visibilityCheck, 5000);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (handler != null && visibilityCheck != null)
			handler.removeCallbacks(visibilityCheck);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Every forwarding method from here on needs the player. Only the LobbyActivity constructor
	 * creates it, and only when the ad data has a URL; otherwise the field stays null.
	 */
	public void setOnAdStartedListener(IAdStarted listener)
	{
		feedrollPlayer.setOnAdStartedListener(listener);
	}
	
	public VideoAdSurface(Context context) {
		super(context);
	}
	
	public VideoAdSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	public void onClick(View v) {
		onAdClicked();
		
	}

	public void onAdClicked()
	{			
		// Pauses before handing the click URL to the listener, so the ad is stopped while the
		// click is handled.
		feedrollPlayer.pause();
		videoAdListener.feedrollClicked(feedrollPlayer.getClickUrl());
	}

	public void pauseVideo()
	{
		if (feedrollPlayer.getCurrentMediaState() == FeedrollPlayer.PlaybackState.PLAYING)
			feedrollPlayer.pause();
	}
	
	public void resumeVideo()
	{
		if (feedrollPlayer.isPrepared())
			feedrollPlayer.resume();
	}

	public FeedrollPlayer getFeedrollPlayer() {
		return feedrollPlayer;
	}
	
	public boolean isVolumeMute()
	{
		return feedrollPlayer.isVolumeMute();
	}
	
	public void muteVideo()
	{
		feedrollPlayer.muteVideo();
	}
	
	public void unmuteVideo()
	{
		feedrollPlayer.unmuteVideo();
	}
	
	public boolean isVideoStarted()
	{
		return (feedrollPlayer.getCurrentMediaState() == FeedrollPlayer.PlaybackState.PLAYING);

	}
}
