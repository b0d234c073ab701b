/*
 * Shows one web-based overlay in a transparent WebView, with an optional ImageView toggle icon,
 * placing both in two layouts given by the caller using the size, position and dock settings of a
 * PlayerActivity. The constructor builds the views and opens the overlay at once unless the
 * details say it starts minimized. openActivity and closeActivity post to the UI thread, set
 * mIsWebViewOpen, run the configured fade, slide or instant transition through
 * startWebViewAnimation, and report the new state to the IPlayerWidgetListener. Page script drives
 * the same paths through JavaScriptInterface, and links with other schemes go to the listener's
 * external browser.
 */
package stuff.Video;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import base.MakoLogger;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.Utils;
import stuff.Video.PlayerActivity.Dock_horizontal;
import stuff.Video.PlayerActivity.Dock_vertical;

public class PlayerWidget
{
	/**
	 * Callbacks to the host: a change in this overlay's open state, a request to open another
	 * activity by its ID, and a URL to open outside the app.
	 */
	public interface IPlayerWidgetListener
	{
		void updateActivityState(String activityID, boolean isOpen);

		void openAnotherActivity(String activityID);

		void openExternalBrowser(String fullyQualifiedUrl);
	}

	private WebView					mWebview;
	private ImageView				mIcon;
	private Activity				mMainActivity;
	private PlayerActivity		mWidgetDetails;
	private IPlayerWidgetListener	mPlayerWidgetListener;
	/**
	 * Read by startWebViewAnimation to pick the transition direction, and by the icon click to
	 * choose between opening and closing.
	 */
	private boolean					mIsWebViewOpen	= false;
	/**
	 * Cleared when a fade or slide starts and set again when it ends; while it is false,
	 * startWebViewAnimation does nothing.
	 */
	private boolean					mIsAnimationEnded	= true;
	private ViewGroup					mWebsLayout;
	private ViewGroup					mIconsLayout;
	/**
	 * Left edges in pixels of the overlay and the icon, used as the end points of the slide
	 * transition.
	 */
	private int								mWebXPosition;
	private int								mIconXPosition;
	private ImageLoader				mImageLoader;


	public PlayerWidget(Activity mainActivity, int widgetRootID, int widgetIconRootID, PlayerActivity widgetDetails, IPlayerWidgetListener playerWidgetListener)
	{
		mMainActivity = mainActivity;
		mWidgetDetails = widgetDetails;
		mWebsLayout = (ViewGroup) mainActivity.findViewById(widgetRootID);
		mIconsLayout = (ViewGroup) mainActivity.findViewById(widgetIconRootID);
		mPlayerWidgetListener = playerWidgetListener;

		// The image loader must exist before initIcon displays the icon, and the WebView must
		// exist before openActivity loads into it.
		initImageLoader();
		initWebview();

		// Without an icon URL no icon view is created, so the overlay is then toggled only by
		// script or by calls from the host.
		if (widgetDetails.getIconUrl() != null)
			initIcon();

		if (!widgetDetails.isMinimized())
			openActivity();
	}


	private void initWebview()
	{
		mWebview = new WebView(mMainActivity);

		// Alpha 00 makes the background fully transparent, so the layout beneath shows through
		// empty parts of the page.
		mWebview.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		mWebview.getSettings().setJavaScriptEnabled(true);
		// Page script reaches callOnNative as Android.callOnNative.
		mWebview.addJavascriptInterface(new JavaScriptInterface(), "Android");
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setLoadsImagesAutomatically(true);
		mWebview.setWebViewClient(new MakoWebViewClient());

		LayoutParams webParams = new LayoutParams(mWidgetDetails.getActivityWidth(), mWidgetDetails.getActivityHeight());

		// Dock rules apply only when both dock values are set; otherwise the left and top margins
		// take the absolute X and Y. Either way mWebXPosition keeps the left edge for the slide.
		if (mWidgetDetails.getActivityDockHorizontal() != null && mWidgetDetails.getActivityDockVertical() != null)
		{
			setDockVerticalLocation(webParams, mWidgetDetails.getActivityDockVertical());
			setDockHorizontalLocation(webParams, mWidgetDetails.getActivityDockHorizontal());

			mWebXPosition = getXFromDock(mWidgetDetails.getActivityDockHorizontal());
		}
		else
		{
			webParams.setMargins(mWidgetDetails.getActivityX(), mWidgetDetails.getActivityY(), 0, 0);
			mWebXPosition = mWidgetDetails.getActivityX();
		}


		mWebview.setLayoutParams(webParams);

		mWebsLayout.addView(mWebview);
	}


	private void initIcon()
	{
		mIcon = new ImageView(mMainActivity);

		LayoutParams iconParams = new LayoutParams(mWidgetDetails.getIconWidth(), mWidgetDetails.getIconHeight());

		if (mWidgetDetails.getIconDockHorizontal() != null && mWidgetDetails.getIconDockVertical() != null)
		{
			setDockVerticalLocation(iconParams, mWidgetDetails.getIconDockVertical());
			setDockHorizontalLocation(iconParams, mWidgetDetails.getIconDockHorizontal());
			mIconXPosition = getIconXFromDock(mWidgetDetails.getIconDockHorizontal());
		}
		else
		{
			iconParams.setMargins(mWidgetDetails.getIconX(), mWidgetDetails.getIconY(), 0, 0);
			mIconXPosition = mWidgetDetails.getIconX();
		}

		if (mWidgetDetails.getIconUrl() != null)
			mImageLoader.displayImage(mWidgetDetails.getIconUrl(), mIcon);


		mIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (mIsWebViewOpen)
				{
					closeActivity();
				}
				else
				{
					openActivity();
				}
			}
		});

		mIcon.setLayoutParams(iconParams);

		mIconsLayout.addView(mIcon);
	}


	/**
	 * Any value other than TOP or MIDDEL, null included, docks to the parent's bottom.
	 */
	private void setDockVerticalLocation(LayoutParams params, Dock_vertical dockVertical)
	{
		if (dockVertical == Dock_vertical.TOP)
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else if (dockVertical == Dock_vertical.MIDDEL)
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		else
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}


	/**
	 * Any value other than RIGHT or CENTER, null included, docks to the parent's left.
	 */
	private void setDockHorizontalLocation(LayoutParams params, Dock_horizontal dockHorizontal)
	{
		if (dockHorizontal == Dock_horizontal.RIGHT)
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else if (dockHorizontal == Dock_horizontal.CENTER)
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		else
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	}


	/**
	 * Derives the overlay's left edge to match the rule setDockHorizontalLocation adds. With a
	 * screen width of 1080 and an activity width of 400, RIGHT gives 680, CENTER gives 340 and any
	 * other value gives 0. Callers check for null first, which the switch needs.
	 */
	private int getXFromDock(Dock_horizontal dockHorizontal)
	{
		switch (dockHorizontal)
		{
			case RIGHT:
				return Utils.getScreenWidth(mMainActivity) - mWidgetDetails.getActivityWidth();
			case CENTER:
				return (Utils.getScreenWidth(mMainActivity) - mWidgetDetails.getActivityWidth()) / 2;
			default:
				return 0;
		}
	}


	/**
	 * Same as getXFromDock but with the icon width: a 1080 screen and a 100 icon give 980 for
	 * RIGHT and 490 for CENTER.
	 */
	private int getIconXFromDock(Dock_horizontal dockHorizontal)
	{
		switch (dockHorizontal)
		{
			case RIGHT:
				return Utils.getScreenWidth(mMainActivity) - mWidgetDetails.getIconWidth();
			case CENTER:
				return (Utils.getScreenWidth(mMainActivity) - mWidgetDetails.getIconWidth()) / 2;
			default:
				return 0;
		}
	}


	/**
	 * Posted to the UI thread because the script bridge calls it from another thread. The flag is
	 * set before the animation because startWebViewAnimation reads it to choose the direction, and
	 * the URL is loaded again on every open.
	 */
	public void openActivity()
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mIsWebViewOpen = true;
				startWebViewAnimation();
				mWebview.loadUrl(mWidgetDetails.getActivityUrl());
				mPlayerWidgetListener.updateActivityState(mWidgetDetails.getActivityID(), mIsWebViewOpen);
			}
		});
	}


	/**
	 * Runs the reverse transition; the loaded page stays in the WebView.
	 */
	public void closeActivity()
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mIsWebViewOpen = false;
				startWebViewAnimation();
				mPlayerWidgetListener.updateActivityState(mWidgetDetails.getActivityID(), mIsWebViewOpen);
			}
		});
	}


	/**
	 * Removes and destroys the views on the UI thread. The flag and the listener call run at once
	 * on the calling thread, so the listener may be told before the views are gone.
	 */
	public void destroy()
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mIconsLayout.removeView(mIcon);
				mWebsLayout.removeView(mWebview);
				mWebview.destroy();
				mIconsLayout.invalidate();
				mWebsLayout.invalidate();
			}
		});
		mIsWebViewOpen = false;
		mPlayerWidgetListener.updateActivityState(mWidgetDetails.getActivityID(), mIsWebViewOpen);
	}


	/**
	 * Page script calls these methods on a WebView thread that is not the UI thread, so the
	 * actions they start post their view work to the UI thread.
	 */
	public class JavaScriptInterface
	{
		/**
		 * Takes a JSON string whose operation field is matched ignoring case: minimize hides the
		 * overlay, close destroys it, open asks the listener to open activity_id and then hides
		 * this overlay, and openExternal passes url to the listener and then destroys this widget.
		 * Other operations do nothing, and bad JSON or a missing field is only logged.
		 */
		@JavascriptInterface
		public void callOnNative(String data)
		{
			try
			{
				String dataCopy = new String(data);
				JSONObject json = new JSONObject(dataCopy);
				String operation = json.getString("operation");

				if (operation.equalsIgnoreCase("minimize"))
					closeActivity();
				else if (operation.equalsIgnoreCase("close"))
					destroy();
				else if (operation.equalsIgnoreCase("open"))
				{
					String activityID = json.getString("activity_id");
					mPlayerWidgetListener.openAnotherActivity(activityID);
					closeActivity();
				}
				else if (operation.equalsIgnoreCase("openExternal"))
				{
					String actualURL = json.getString("url");
					mPlayerWidgetListener.openExternalBrowser(actualURL);
					destroy();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				MakoLogger.error("ERROR", e.getMessage());
			}
		}
	}


	private class MakoWebViewClient extends WebViewClient
	{
		public MakoWebViewClient()
		{

		}


		/**
		 * The http, https, js- and fb- prefixes fall through to the default handling and load in
		 * the WebView. Any other scheme, such as a tel: link, goes to the listener's external
		 * browser, and returning true stops the WebView from loading it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("js-") || url.startsWith("fb-"))
			{
				return super.shouldOverrideUrlLoading(view, url);
			}
			mPlayerWidgetListener.openExternalBrowser(url);
			return true;
		}
	}


	/**
	 * Runs the transition for the current mIsWebViewOpen, chosen by the activity's animation type.
	 * A call made while a fade or slide is still running is dropped, including its change of
	 * visibility.
	 */
	private void startWebViewAnimation()
	{
		if (mIsAnimationEnded)
		{
			Animation anim;
			mWebview.clearAnimation();

			switch (mWidgetDetails.getActivityAnimation())
			{

				// Opening makes the view visible and fades it in over 1500 ms. Closing fades it
				// out over 1000 ms and sets it GONE only when the fade ends.
				case FADE:
				{
					if (mIsWebViewOpen)
					{
						mWebview.setVisibility(View.VISIBLE);
						anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setDuration(1500);
						anim.setInterpolator(new AccelerateInterpolator());
					}
					else
					{
						anim = new AlphaAnimation(1.0f, 0.0f);
						anim.setDuration(1000);
						anim.setInterpolator(new AccelerateInterpolator());
					}

					anim.setAnimationListener(new AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{
							mIsAnimationEnded = false;
						}


						public void onAnimationRepeat(Animation animation)
						{
						}


						public void onAnimationEnd(Animation animation)
						{
							mIsAnimationEnded = true;
							if (!mIsWebViewOpen)
								mWebview.setVisibility(View.GONE);
						}
					});
					mWebview.startAnimation(anim);
				}
					break;

				case SLIDE:
				{
					// Slides only when the overlay and the icon use different horizontal docks and
					// the icon is not centered; otherwise visibility just switches.
					if (mWidgetDetails.getActivityDockHorizontal() != mWidgetDetails.getIconDockHorizontal() && mWidgetDetails.getIconDockHorizontal() != Dock_horizontal.CENTER)
					{
						// These fresh params have no dock rules or margins, which puts the view at
						// the parent's top left, so the translate offsets below count from x = 0.
						final LayoutParams webParams = new LayoutParams(mWidgetDetails.getActivityWidth(), mWidgetDetails.getActivityHeight());

						mWebview.setLayoutParams(webParams);

						mWebview.invalidate();

						if (mIsWebViewOpen)
						{
							// Moves over 4000 ms from the icon's left edge to the overlay's when
							// opening, and back when closing; with the icon at 980 and the overlay
							// at 0, the slide runs from 980 to 0.
							anim = new TranslateAnimation(mIconXPosition, mWebXPosition, 0, 0);
							mWebview.setVisibility(View.VISIBLE);
						}
						else
							anim = new TranslateAnimation(mWebXPosition, mIconXPosition, 0, 0);

						anim.setInterpolator(new AccelerateDecelerateInterpolator());
						anim.setDuration(4000);
						mWebview.startAnimation(anim);

						anim.setAnimationListener(new AnimationListener()
						{
							public void onAnimationStart(Animation animation)
							{
								mIsAnimationEnded = false;
								// The WebView uses a software layer while the slide runs and
								// returns to no layer when it ends.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
								{
									mWebview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
								}
							}
							public void onAnimationRepeat(Animation animation)
							{

							}
							public void onAnimationEnd(Animation animation)
							{
								mIsAnimationEnded = true;
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
								{
									mWebview.setLayerType(WebView.LAYER_TYPE_NONE, null);
								}

								// The final placement goes into the same params. With docks set,
								// the vertical dock is used with the overlay's own horizontal dock
								// when open and the icon's when closed. Without docks, margins are
								// used, with the icon's X when closed. A closed overlay is then
								// hidden.
								if (mWidgetDetails.getActivityDockHorizontal() != null && mWidgetDetails.getActivityDockVertical() != null)
								{
									setDockVerticalLocation(webParams, mWidgetDetails.getActivityDockVertical());
									if (mIsWebViewOpen)
										setDockHorizontalLocation(webParams, mWidgetDetails.getActivityDockHorizontal());
									else
									{
										setDockHorizontalLocation(webParams, mWidgetDetails.getIconDockHorizontal());
										mWebview.setVisibility(View.GONE);
									}

								}
								else
								{
									if (mIsWebViewOpen)
										webParams.setMargins(mWidgetDetails.getActivityX(), mWidgetDetails.getActivityY(), 0, 0);
									else
									{
										webParams.setMargins(mIconXPosition, mWidgetDetails.getActivityY(), 0, 0);
										mWebview.setVisibility(View.GONE);
									}
								}
								mWebview.setLayoutParams(webParams);
								mWebview.invalidate();
							}
						});
					}
					else
						mWebview.setVisibility(mIsWebViewOpen ? View.VISIBLE : View.GONE);

				}
					break;

				// Any other animation type shows or hides the view at once, with no transition.
				default:
					mWebview.setVisibility(mIsWebViewOpen ? View.VISIBLE : View.GONE);
					break;
			}
		}
	}


	/**
	 * Sets up the shared ImageLoader instance with a memory cache of 100 * 1024 * 1024 =
	 * 104,857,600 bytes.
	 */
	private void initImageLoader()
	{
		ImageLoaderConfiguration widgetConfig = new ImageLoaderConfiguration.Builder(mMainActivity).memoryCacheSize(100 * 1024 * 1024).build();
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(widgetConfig);

	}
}
