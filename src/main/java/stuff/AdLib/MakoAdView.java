/*
 * Loads one ad into a WebView described by a JSON object and reports progress to the caller's
 * Handler through the MSG_ codes. The constructor sets up the view, starts a background thread
 * that sleeps requestTimeout seconds, then on the main thread fails the ad unless onPageFinished
 * has cleared the timeout flag, and then loads the ad url. When a page finishes, injected
 * JavaScript logs the page HTML to the console, and the chrome client hands it to checkHTMLSyntax,
 * which decides readiness from a marker and reads the ad-play URL and external-browser marker.
 * Link taps and mmad: commands from the page become handler messages.
 */
package stuff.AdLib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.MakoLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.WebViewUtils;

public class MakoAdView
{
	
	public static final String MOBLYN_BASE_URL = "http://ads.moblin.com/ad?";
	public static final String KESHET_AD_BASE_URL = "ds.keshet";
	public static final String USER_AGENT_ANDROID = "Mozilla/5.0 (Linux; U; Android 2.3.1; en-us; Nexus One Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	public static final String NOZOOM_FULLSCALE_VIEWPORT = "<meta name='viewport' content='width=device-width, user-scalable=no, initial-scale=1.0, target-densitydpi=device-dpi' />";
	
	/**
	 * Codes sent as Message.what to mAdEventsHandler; MSG_AD_SUPER_PLAY_AUTO_CLOSE carries an
	 * "auto-close" string and MSG_AD_CLICKED a "msg-url" string in the message Bundle.
	 */
	public static final int MSG_AD_NOT_AVAILABLE = 0;
	public static final int MSG_AD_IS_READY = 1;
	public static final int MSG_AD_CLICKED = 2;
	public static final int MSG_AD_SUPER_PLAY_AUTO_CLOSE = 3;
	public static final int MSG_AD_SUPER_PLAY_SKIP = 4;
	public static final int MSG_AD_SUPER_PLAY_FULL_SCREEN = 5;
	public static final int MSG_SMS_OPENED = 6;
	
	/**
	 * Must hold "url"; "requestTimeout" (seconds) is read by the timeout thread and "id" by log().
	 */
	public JSONObject mAdInfo;

	private Context mContext;
	/**
	 * LOADING until the success marker is found (DONE); ERROR after a timeout, load error or
	 * missing url. shouldOverrideUrlLoading uses it to choose between following a link and
	 * reporting a click.
	 */
	private AdStatus mStatus;
	
	public  WebView mWebView;
	
	public String mResponseHTML;

	/**
	 * onError and cancelLoad set this to null, so every send first checks it.
	 */
	public Handler mAdEventsHandler; 
	public int id; 
	
	private boolean mShouldOpenInExternalBrowser;
	/**
	 * Quoted value from the last adPlayUrl HTML comment on the page; null if there is none.
	 */
	public String mAdPlayURL;
	/**
	 * Filled only when the page logs a console message starting with GET_INNER_BODY.
	 */
	public String mInnerBodyHTML;
	
	public enum AdStatus
	{
		STATUS_LOADING,
		STATUS_DONE,
		STATUS_ERROR,
		STATUS_PICTURE_LOADED;
	}
	
	public interface OnAdsStatusChanged
	{
		void adReady(String name);
		void adNotAvailable();
	}
	
	/**
	 * Must run on a thread that may create a WebView. If "url" is missing, the catch below marks
	 * an error and nothing is loaded.
	 */
	public MakoAdView(JSONObject adInfo, Context context, Handler handler, boolean fromNetwork, int idAndroid)
	{
		try
		{
			id = idAndroid;
			mAdInfo = adInfo;
			mContext = context;
			mAdEventsHandler = handler;
			mShouldOpenInExternalBrowser = false; //by default - other ads will set this flag to true during their run
			
			// the banner view that will be showing based on the ad info parameters we get from the server code
			mWebView = new WebView(context);
			prepareWebView(mContext);
			mStatus = AdStatus.STATUS_LOADING;		
			
			
			String url = mAdInfo.getString("url");
			
			// Armed before the thread starts, so a timer that wakes before any page has finished
			// still fails the ad.
			timeout = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try
					{
						try
						{
							// For example, a requestTimeout of 5 sleeps 5000 ms. A missing key
							// throws JSONException, which is caught below, so no timeout is
							// reported.
							Thread.sleep(mAdInfo.getInt("requestTimeout") * 1000);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
							MakoLogger.error("ERROR",e.getMessage());
						}
						
						// Posting to the main looper keeps mStatus and onError on the same thread
						// as the WebView callbacks.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								if (timeout) {
									mStatus = AdStatus.STATUS_ERROR;
									onError("timeout");
								}
							}
						});
						
					} catch (JSONException e)
					{
						e.printStackTrace();
						MakoLogger.error("ERROR",e.getMessage());
					}
					
				}
			}).start();
			
			mWebView.loadUrl(url);
		} catch (JSONException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
			mStatus = AdStatus.STATUS_ERROR;
			onError("no url in ad info");
		}
	}

	/**
	 * True from construction and after each onPageStarted, false after onPageFinished; the timer
	 * checks it once when it wakes.
	 */
	boolean timeout;
	
	/**
	 * Reports unavailability at most once: the handler is dropped afterwards, so this view sends
	 * no further messages. An empty message sends nothing.
	 */
	private void onError(String message)
	{
		if(!TextUtils.isEmpty(message) && null != mAdEventsHandler)
		{
			mAdEventsHandler.sendEmptyMessage(MSG_AD_NOT_AVAILABLE);
			mAdEventsHandler = null;
		}
	}
	
	/**
	 * Reflects the last page that carried the success marker; false until then.
	 */
	public boolean shouldOpenInExternalBrowser()
	{
		return mShouldOpenInExternalBrowser;
	}
	
	private void log(String sMessage)
	{
		try
		{
			String message = "For type: " + (mAdInfo.getString("id") + " banner") + " " + sMessage + " , url: " + mAdInfo.getString("url");
		} catch (JSONException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}
	
	/**
	 * Detaching both clients stops further callbacks into this object.
	 * removeCallbacksAndMessages(null) clears every pending message on that handler, not only
	 * those from this view. A second call does nothing because mWebView is already null.
	 */
	public void cancelLoad()
	{
		try
		{
			if(mWebView != null)
			{
				mWebView.stopLoading();
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				mWebView = null;
	
				if(null != mAdEventsHandler)
				{
					mAdEventsHandler.removeCallbacksAndMessages(null);
					mAdEventsHandler = null;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}
	
	
	private void prepareWebView(final Context con)
	{		
		// prepare the UI looks
		mWebView.setId(View.generateViewId());
		mWebView.setFocusable(false);
		// JavaScript is required for the javascript: URL run in onPageFinished, which feeds the
		// HTML check.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
			
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// No cache, so each load requests the ad again.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		mWebView.getSettings().setAllowFileAccess(true);
		
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		//use a software layer on HONEYCOMB and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				Uri u = Uri.parse(url);
				
				if(u.getScheme().equalsIgnoreCase("mmad"))
				{
					// command from the ad
					if(u.getHost().equalsIgnoreCase("setParam"))
					{
						String autoClose = u.getQueryParameter("auto-close");
						
						if(null != mAdEventsHandler)
						{
							Message msg = new Message();
							
							Bundle params = new Bundle();
							params.putString("auto-close", autoClose);
							msg.setData(params);
							
							msg.what = MSG_AD_SUPER_PLAY_AUTO_CLOSE;
							mAdEventsHandler.sendMessage(msg);
						}						
					}
					else if(u.getHost().equalsIgnoreCase("performAction"))
					{
						// Only "skip" and "fullscreen" send a message; other types fall through to
						// return true with no effect.
						String actionType = u.getQueryParameter("type");
						
						if(actionType.equalsIgnoreCase("skip"))
						{
							if(null != mAdEventsHandler)
							{
								Message msg = new Message();
								
								msg.what = MSG_AD_SUPER_PLAY_SKIP;
								mAdEventsHandler.sendMessage(msg);
							}		
							
							return true;
						}
						if(actionType.equalsIgnoreCase("fullscreen"))
						{
							if(null != mAdEventsHandler)
							{
								Message msg = new Message();
								
								msg.what = MSG_AD_SUPER_PLAY_FULL_SCREEN;
								mAdEventsHandler.sendMessage(msg);
							}		
						}
					}
				}
				else if (url.startsWith("sms:"))
				{
					if(null != mAdEventsHandler)
					{
						Message msg = new Message();
						msg.what = MSG_SMS_OPENED;
						mAdEventsHandler.sendMessage(msg);
					}
					WebViewUtils.openSms(url, mContext);
					return true;
				}
				else if(!url.startsWith("http"))
				{	
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} catch (Exception e)
					{
						e.printStackTrace();
						MakoLogger.error("ERROR",e.getMessage());
					}
				}
				else
				{
					// Once the ad is ready, an http navigation counts as a click and the URL is
					// passed to the caller. While loading, the view follows it, for example
					// through redirects. In ERROR status nothing happens.
					switch (mStatus)
					{
						case STATUS_DONE:
						case STATUS_PICTURE_LOADED:
							if(null != mAdEventsHandler)
							{
								Message msg = new Message();
								
								Bundle params = new Bundle();
								params.putString("msg-url", url);
								msg.setData(params);
								
								msg.what = MSG_AD_CLICKED;
								mAdEventsHandler.sendMessage(msg);
							}		
							break;
						case STATUS_LOADING:
							v.loadUrl(url);
							break;
					}
				}
				return true;
			}
      
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				timeout = true;
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Clearing the flag here stops the timer from failing the ad, even if the marker
				// check below later reports it unavailable.
				timeout = false;
				if(mStatus == AdStatus.STATUS_ERROR)
				{
					onError("page finished, but status is 'error'");
					return;
				}
				
				// check inner HTML of the page loaded
				view.loadUrl("javascript:console.log('GET_INNER_HTML'+document.getElementsByTagName('html')[0].innerHTML);");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				log("onReceivedError(" + errorCode + "," + description + "," + failingUrl + ")");
				mWebView.stopLoading();
				mStatus = AdStatus.STATUS_ERROR;
				
				onError("onReceivedError(), description: " + description);
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient()
		{
		    @Override
		    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		    {
		    	// Returning true marks the console message as handled. Messages without either
		    	// prefix go to default handling.
		    	if (consoleMessage.message().startsWith("GET_INNER_HTML"))
				{
					checkHTMLSyntax(consoleMessage);
					return true;
				} 
		    	else if(consoleMessage.message().startsWith("GET_INNER_BODY"))
		    	{		    		
		    		mInnerBodyHTML = consoleMessage.message().substring("GET_INNER_BODY".length());
		    		
		    		return true;
		    	}
		    	
		    	return false;
		    }
		});
	}

	/**
	 * Sends a request to adPlayURLIn and ignores the result. A "replace-placeholders" value other
	 * than "true" in any letter case, or a missing value, gives false.
	 */
	public static void ReportAdPlay(String hostActivity, String adPlayURLIn, Context context)
	{			
		String adPlayURL = adPlayURLIn;		
		boolean addURL = Boolean.parseBoolean(AdsConfiguration.getConfigValue("replace-placeholders"));
		
		Utils.getStringAsync(adPlayURL, context, addURL, new AsyncHTTPStringResponseHandler() {
			
			@Override
			public void onSuccess(String imageURL) {
			}
			
			@Override
			public void onFailure(String responseAsString) {
			}
		});
	}
	
	/**
	 * For example, a page containing <!--adPlayUrl="abc"--> yields the group, which splits on
	 * quotes into three parts, so mAdPlayURL becomes "abc". The match is non-greedy, so each
	 * comment ends at the first -->, and later matches overwrite earlier ones.
	 */
	private void setAdPlayString(String response)
	{
		boolean add = response.contains("adPlayUrl");		
		if(add)
		{
			Pattern p = Pattern.compile("<!--adPlayUrl(.*?)-->", Pattern.DOTALL);
			Matcher m = p.matcher(response);

			while (m.find())
			{
			    String s = m.group(0);
			    try
			    {
				    String[] str = s.split("\"");
				    if(null != str && str.length > 2)
				    {
				    	mAdPlayURL = str[1];
				    }
			    } catch (Exception e)
				{
					e.printStackTrace();
					MakoLogger.error("ERROR",e.getMessage());
				}  
			}
		}
	}
	
	//fill adplay url if we have it
	//fill if we should open links to browser instead of in-app
	private void checkHTMLSyntax(ConsoleMessage message)
	{
		boolean found = false;
		
		try
		{
			String body = message.message().substring("GET_INNER_HTML".length());

			//this is the HTML we're going to check
			mResponseHTML = "<html>" + body;
			mResponseHTML = mResponseHTML + "</html>";
			
			found = mResponseHTML.contains("#AD_SUCCESS#");
			if (found)
			{
				setAdPlayString(mResponseHTML);
				updateExternalBrowserFlag(mResponseHTML);
				log("<!--#AD_SUCCESS#--> found");
				mStatus = AdStatus.STATUS_DONE;
				
				if(null != mAdEventsHandler)
					mAdEventsHandler.sendEmptyMessage(MSG_AD_IS_READY);
			}
			else
			{
				log("<!--#AD_SUCCESS#--> NOT found");
				
				if(null != mAdEventsHandler)
					mAdEventsHandler.sendEmptyMessage(MSG_AD_NOT_AVAILABLE);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
			
			if(null != mAdEventsHandler)
				mAdEventsHandler.sendEmptyMessage(MSG_AD_NOT_AVAILABLE);
		}
	}

	/**
	 * Set again on every successful check, so a page without #EXTERNAL# resets it to false.
	 */
	private void updateExternalBrowserFlag(String response)
	{
		boolean f = response.contains("#EXTERNAL#");
		if(f)
		{
			mShouldOpenInExternalBrowser = true;
		}
		else
		{
			mShouldOpenInExternalBrowser = false;
		}
	}
}
