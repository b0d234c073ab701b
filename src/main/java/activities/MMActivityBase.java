/*
 * Base activity that the app's screens extend, holding shared behavior: it records the current and
 * previous activity in static fields, wires the Facebook callback manager and analytics on
 * creation, and shows coded error dialogs. It also routes external or deep-link URLs to in-app
 * screens or a web view, launches other apps and the video player, merges ad parameter JSON,
 * attaches share buttons to teaser views, and compares dotted version strings for the what's-new
 * popup. onResume must run for getCurrentActivity to point at this instance.
 */
package activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import base.App;
import base.MakoLogger;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jalnovan.foodApp.R;

import handlers.AppData;
import handlers.MakoDisplayScreenHandler;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import listeners.IRetryRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.FBHandler;
import stuff.Location.GDPR;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.PageViewDetails;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;
import stuff.Video.VideoDetails;

public class MMActivityBase extends FragmentActivity {
	
	public static final String EXTRA_KEY_AD_DATA = "ad-data";
	public static final String EXTRA_KEY_PARTNER = "partner";
	public static final String EXTRA_KEY_REFERER = "referer";
	public static final String EXTRA_KEY_LAST_STATISTICS_AREA = "last-statistics-area";
	public static final int MAX_NUM_OF_READ_ARTICLES = 100;
	public static final String FILE_NAME_READ_ARTICLES = "read_articles";
	public static final String INTERS_PARAM = "inters";
	public static final String FIRST_INTER_PARAM = "firstinter";
	public static final String SECOND_INTER_PARAM = "secondinter";
	/**
	 * Cleared in onPause and set in onResume, so it is true only while the activity is in the
	 * foreground.
	 */
	public boolean isActive = false;
    public boolean makoCatDFPReceived = false;
	public static ArrayList<Activity> activities = new ArrayList<>();
	/**
	 * Static and shared by every subclass; setCurrentActivity shifts the old current value here
	 * whenever an activity resumes.
	 */
	private static MMActivityBase previousActivity;
	private static MMActivityBase currentActivity;
	/**
	 * Base ad JSON that mergePageAdData falls back to and whose cust_params it extends.
	 */
	public String mAdData;

	/**
	 * Non-null while an error dialog is built or showing; displayErrorDialog refuses to open a
	 * second one until every dismiss path resets it to null.
	 */
	private AlertDialog mErrorDialog;
	public FBHandler mFBHandler;
	public CallbackManager callbackManager;
	public ShareDialog shareDialog;
	private static int activityCounter;
	public String mFriendlyUrl = "";
	public GDPR gdpr;
	public boolean mSuppressAnalytics = false;
	public boolean mShouldLoadData = true;
	public static AnalyticsAPI mAnalyticsAPI;
	public String mPartner;
	public String mReferer;
	/**
	 * When true, displayErrorDialog shows nothing.
	 */
	public boolean mActivityInBackgroundMode;
	public static boolean isPlayingOnHomeScreen = false;
    public static JSONArray mWhatsNewData;

    public static MMActivityBase getPreviousActivity() {
    	return previousActivity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.currentActivity = this;
        // Must exist before onActivityResult runs, because that method forwards every result to
        // it.
        callbackManager = CallbackManager.Factory.create();
        // The analytics field is static, so each newly created activity reassigns the same shared
        // instance.
        mAnalyticsAPI = AnalyticsAPI.getInstance(getApplicationContext());
        mFriendlyUrl = "";
        // Resets the shared placeholder so a friendly URL left by an earlier screen is not reused.
        DictionaryUtils.putValue("%FRIENDLY_URL%", "");
        // A missing extra becomes an empty string, so later code can concatenate partner and
        // referer without null checks.
        if (getIntent().getStringExtra(EXTRA_KEY_PARTNER) != null)
            mPartner = getIntent().getStringExtra(EXTRA_KEY_PARTNER);
        else
            mPartner = "";

        if (getIntent().getStringExtra(EXTRA_KEY_REFERER) != null)
            mReferer = getIntent().getStringExtra(EXTRA_KEY_REFERER);
        else
            mReferer = "";

        activityCounter++;
        gdpr = new GDPR(this);
    }


	/**
	 * Called from onResume, so the previous activity is whichever one resumed last; resuming the
	 * same activity twice makes previous and current the same object.
	 */
	private void createActivity() {
		setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.currentActivity = this;
    	isActive = true;
    	createActivity();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	isActive = false;
    }

	@Override
	protected void onStop() {
		super.onStop();
		activityCounter -= 1;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the Facebook SDK so share and login dialogs receive their outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

	
	/**
	 * Empty hook that subclasses can override.
	 */
	protected void clearAds() {		
	}

	@Override
	public void onRequestPermissionsResult(int permissionResponseId, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(permissionResponseId, permissions, grantResults);
		switch (permissionResponseId) {
		// Location permission request
		case 127:
			// An empty grantResults array, as when the request is cancelled, is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				App.sMakoLocationsManager.permissionReceived();
			else
				App.sMakoLocationsManager.permissionDenied();
		}
	}

    /**
     * Maps an error code to a message and shows it in an alert, once at a time, on the UI thread;
     * codes outside 1001 to 1008 show nothing. For example, 1002 uses the no-network text, with
     * the code appended on a new line.
     */
    public void displayErrorDialog(final int errorCode, final IRetryRequestListener retryRequestListener,  final boolean closeTheCurrentActivity) {
		if (!mActivityInBackgroundMode && mErrorDialog == null) {
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    	    	String errorMessage = null;
	    			switch (errorCode) {
				    	case 1001:
				    	case 1002:
				    		errorMessage = getString(R.string.no_network);
				    		break;
				    	case 1003:
				    	case 1004:
				    	case 1005:
				    		errorMessage = getString(R.string.failed_to_load_app);
				    		break;
			            case 1006:
			            	errorMessage = getString(R.string.failed_to_load_data);
			            	break;
				    	case 1007:
				    		errorMessage = getString(R.string.external_app_not_found);
				    		break;
				    	case 1008:
				    		errorMessage = getString(R.string.failed_to_load_webpage);
				    		break;
				    	default:
				    		break;
	    			}
	    			if (errorMessage != null) {
	    				errorMessage += "\n(קוד שגיאה: " + errorCode + ").";
	    	    		AlertDialog.Builder builder = new AlertDialog.Builder(MMActivityBase.this);
	    	    		builder.setTitle("שגיאה").setMessage(errorMessage);
	    	    		builder.setIcon(Utils.getResourceId(MMActivityBase.this, "icon", "drawable"));
	    	    		// With a retry listener the dialog gets a close button and a retry button;
	    	    		// without one it gets a single confirm button that only closes.
	    	    		if (retryRequestListener != null) {
	    			    	builder.setNegativeButton("סגור", new DialogInterface.OnClickListener() {
	    			               public void onClick(DialogInterface dialog, int id) {
	    			            	   mErrorDialog = null;
	    			                   dialog.cancel();
	    			                   if (closeTheCurrentActivity)
	    			                	   finish();
	    			                   // Closing also pops the top of the lobby stack, if there is
	    			                   // one, so the navigation stack follows the abandoned
	    			                   // screen.
	    			                   if (AppData.mLobbyStack != null && !AppData.mLobbyStack.empty())
	    			                       AppData.mLobbyStack.pop();
	    			               }
	    			           });
	    		    		builder.setPositiveButton("נסה שנית", new DialogInterface.OnClickListener() {
	    		    			public void onClick(DialogInterface dialog, int which) {
	    		    				mErrorDialog = null;
	    		    				// Retry leaves the activity open and hands control to the
	    		    				// caller's listener.
	    		    				retryRequestListener.retryResuest();
	    		    			}
	    		    		});
	    	    		} else {
		    		    	builder.setPositiveButton("אישור", new DialogInterface.OnClickListener() {
		    			               public void onClick(DialogInterface dialog, int id) {
				    			            mErrorDialog = null;
		    			            	   dialog.cancel();
		    				               if (closeTheCurrentActivity) {
		    				            	   finish();
		    				               }
		    			               }
		    			           });
	    	    		}
	    				mErrorDialog = builder.create();
	    				mErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mErrorDialog = null;
							}
						});
	    				mErrorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Back always finishes the activity and pops the lobby stack,
								// whatever closeTheCurrentActivity says; returning true stops the
								// default back handling.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
			    					   mErrorDialog = null;
									   dialog.dismiss();
					                   if (AppData.mLobbyStack != null && !AppData.mLobbyStack.empty())
					                       AppData.mLobbyStack.pop();
				    		    	   finish();
	    				               return true;								
								} else{
									return false;
								}
							}
						});
	    				// Avoids showing a dialog on an activity that is being torn down, which
	    				// would throw a window error.
	    				if (!isFinishing())
	    					mErrorDialog.show();
		    		}
	    		}
	    	});
    	}
    }

	/**
	 * Returns true whenever there is a URL to handle. A pending launch URI takes precedence over
	 * the url argument and is cleared so it is handled only once. A URL that matches no route
	 * opens in a web view with data, and the weather flag only reaches routed screens.
	 */
	public boolean handleExternalAppUrlCalls(String url, String partner, String data, Boolean showWeatherInGivenLocation) {
		if (App.mLaunchUri != null || url != null) {
			String referer = "";
			if (App.mLaunchUri == null)
				referer = getValueForReferer(); 
			if (App.mLaunchUri != null) {
				url = App.mLaunchUri.toString();
				App.mLaunchUri = null;
			}
			String makoUrl = getMakoAbsolutePath(url);
			PageViewDetails screen = App.sRoutingHandler.findScreen(makoUrl);
			if (screen != null) {
					MakoDisplayScreenHandler.displayScreen(this, screen, null, partner, referer, showWeatherInGivenLocation);
				return true;
			} else {
				PageViewDetails webviewPageType = new PageViewDetails();
				webviewPageType.setPageType("Webview");
				webviewPageType.setPageOriginalUrl(makoUrl);
				MakoDisplayScreenHandler.displayScreen(this, webviewPageType, data, partner, referer, false);
				return true;
			}
		}
		return false;
	}

    /**
     * Cuts off everything from "&target_url=http" onward, for example "a?x=1&target_url=http..."
     * becomes "a?x=1"; an index of 0 or -1 leaves the URL as it is.
     */
    private String clearFacebookParameter(String url) {
		String noFacebookDomain_url = url;
		int targetIndex = url.indexOf("&target_url=http");
		if (targetIndex > 0)
			noFacebookDomain_url = url.substring(0, targetIndex);
		return noFacebookDomain_url;
    }
    
	public String getMakoAbsolutePath(String url) {
		url = clearFacebookParameter(url);
		Uri uri = Uri.parse(url);
		// If it is a mako uri-schema
		if (uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("mako") ||
                uri.getScheme().equalsIgnoreCase("makotv") || uri.getScheme().equalsIgnoreCase("tvbee") ||
                uri.getScheme().equalsIgnoreCase("foodapp") || uri.getScheme().equalsIgnoreCase("ochel"))) {
			try {
				String makoUrlParam;
				String decodedUrl = URLDecoder.decode(url, "UTF-8");
				if (uri.getQueryParameter("url-hls") != null)
					makoUrlParam = "url-hls";
				else
					makoUrlParam = "url";

				// Skip the parameter name and the '=' after it
				if (uri.getQueryParameter(makoUrlParam) != null)
					url = decodedUrl.substring(decodedUrl.indexOf(makoUrlParam) + makoUrlParam.length() + 1);
			} catch (UnsupportedEncodingException e) {
				// On failure the url is left as it was and is still resolved below.
				MakoLogger.error("ERROR", e.getMessage());
			}
		}
		return Utils.getMakoAbsolutePath(url, ConfigDataMakoMobile.getTagInGroup("sources",
				"article-domain"));
	}

	
	/**
	 * Expects at least three ';'-separated parts, taking the text after '=' in the second as the
	 * target URI and in the third as a package name; "intent;uri=x;package=p.q" gives URI "x" and
	 * package "p.q". If the package is not installed, the store details page for it opens instead.
	 */
	public void parseWebIntent(String intentString) {
    	String[] internalProtocol = intentString.split(";");
    	if (internalProtocol.length < 3)
    		return;
    	try {
    		String m_uri = internalProtocol[1].substring(internalProtocol[1].indexOf("=") + 1);
    		String android_url = internalProtocol[2].substring(internalProtocol[2].indexOf("=") + 1);
    		if (m_uri != null && android_url != null) {
	    		try {
	                m_uri = URLDecoder.decode(m_uri, "UTF-8");				  			
				} catch (UnsupportedEncodingException e) {
					MakoLogger.error("ERROR", e.getMessage());
				}

	    		Intent appIntent;
	        	if (!Utils.isAppInstalled(this, android_url))
	        		appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + android_url));
	        	else {
	        		appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_uri));
	        		appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	        		// Clearing component and selector and pinning the package ensures the view
	        		// intent resolves only inside the named app.
	        		appIntent.setComponent(null);
	        		appIntent.setSelector(null);
	        		appIntent.setPackage(android_url);
	        	}
	            startActivity(appIntent);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		MakoLogger.error("ERROR", e.getMessage());
    	}
    }
	
	// Start the video player activity of the mako app
    public void startVideoActivity(String relativeVideoUrl, String guid, String videoUrl, String channelId, String adData, String galleryChannelId) {
    	Intent videoPlayerIntent = new Intent(this, VideoPlayerActivity.class);
        videoPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        VideoDetails videoDetails = new VideoDetails();
        videoDetails.setVideoUrl(videoUrl);
        videoDetails.setGuid(guid);
        videoDetails.setChannelID(channelId);
        // Whether the video counts as live depends on the URL matching the configured live URL
        // parameters.
        videoDetails.setLiveStream(Utils.isLiveBroadcast(videoUrl, ConfigDataMakoMobile.getTagInGroup("news-video", "live-url-params")));
        videoDetails.setGalleryChannelId(galleryChannelId);
        videoDetails.setRelativeVideoUrl(relativeVideoUrl);
        videoPlayerIntent.putExtra("video-details", videoDetails);
        videoPlayerIntent.putExtra(MMActivityBase.EXTRA_KEY_AD_DATA, adData);
        videoPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(videoPlayerIntent);
    }


	/**
	 * Returns an empty referer here; subclasses can override it to supply one for
	 * handleExternalAppUrlCalls.
	 */
	public String getValueForReferer() {
		return "";
	}

	// This method should be implemented in the children of this class in order to reload the bottom banner on each of the Activities
	protected void loadBottomAd() {
		
	}

	// This method merges the current ad data with a new one
	protected String mergePageAdData(String adData) {
		// Returns the base ad data unchanged when there is nothing new.
		if (adData == null)
			return mAdData;
		// When the new JSON has a non-empty "iu" and base data exists, the result is the new JSON
		// whose cust_params are the base cust_params overwritten key by key with the new ones. For
		// example, base {a:1,b:2} and new {b:3} give {a:1,b:3}. Any parse error, including a
		// missing iu or cust_params, falls back to the base data.
		try {
			JSONObject newAdData = new JSONObject(adData);
			String newAdUnit = newAdData.getString("iu");
			if (newAdUnit != null && newAdUnit.length() > 0 && mAdData != null) {
				JSONObject oldAdData = new JSONObject(mAdData);
				JSONObject oldCustParam = oldAdData.getJSONObject("cust_params");
				JSONObject custParam = newAdData.getJSONObject("cust_params");
				JSONArray jsArr = custParam.names();
				if (jsArr != null) {
					for (int i = 0; i < jsArr.length(); i++) {
						String key = jsArr.getString(i);
						oldCustParam.put(key, custParam.getString(key));
					}
				}
				newAdData.put("cust_params", oldCustParam);
				adData = newAdData.toString();
			} else {
				adData = mAdData;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
			adData = mAdData;
		}
		return adData;
	}

	public static MMActivityBase getCurrentActivity() {
        return currentActivity;
    }

	/**
	 * Static state shared by all activities, so the order in which activities resume decides what
	 * previous and current hold.
	 */
	public void setCurrentActivity(MMActivityBase activity) {
		previousActivity = currentActivity;
        currentActivity = activity;
    }

	/**
	 * Adds a collapsible share bar to a teaser view and prepares the share URL. The URL key is
	 * read from URL, then link, then url; if none exists the method returns before any listener is
	 * attached. The partner parameter is appended with '?' or '&' depending on whether a query
	 * already exists, configured parameters are then removed, and the result is stored in the item
	 * under "shareUrl" for the click handlers.
	 */
	public void setShareButtons(View view, final XmlHashtable item) {
		final ImageView shareBtnClosed = (ImageView) view.findViewById(R.id.share_btns_closed);
		final View shareBtnOpen =  view.findViewById(R.id.share_btns_open);
		shareBtnClosed.setVisibility(View.VISIBLE);
		shareBtnOpen.setVisibility(View.GONE);

		ImageView fb = (ImageView) view.findViewById(R.id.facebook_btn);
		ImageView wp = (ImageView) view.findViewById(R.id.whatsup_btn);
		ImageView mail = (ImageView) view.findViewById(R.id.email_btn);
		String url = null;
		
		if (item.containsKey("URL"))
			url = item.getString("URL");
		else if(item.containsKey("link"))
			url = item.getString("link");
		else if(item.containsKey("url"))
			url = item.getString("url");
		else
			return;
		
		String completeUrl = Utils.getMakoWebAbsolutePath(url, ConfigDataMakoMobile.getTagInGroup("sources",
                "web-domain"));

		if (completeUrl.contains("?"))
			completeUrl+="&Partner=makoAppHP";
		else
			completeUrl+="?Partner=makoAppHP";
		completeUrl = Utils.removeParamsFromAbsolutePath(completeUrl, App.sShareArticleParams.getParamsToRemove());
		
		item.put("shareUrl", completeUrl);
		shareBtnClosed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareBtnClosed.setVisibility(View.GONE);
				shareBtnOpen.setVisibility(View.VISIBLE);
				//Animate it:
				ScaleAnimation anim = new ScaleAnimation(0,1,1,1,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0);
				anim.setDuration(200);
				shareBtnOpen.startAnimation(anim);

			}
		});

		fb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each channel appends its own configured parameters to the stored URL at click
				// time, leaving the stored value unchanged for the other buttons.
				String completeUrl = item.getString("shareUrl");
				if(App.sShareArticleParams.getFbParams()!=null){
					if (completeUrl.contains("?"))
						completeUrl += "&" + App.sShareArticleParams.getFbParams();
					else
						completeUrl += "?" + App.sShareArticleParams.getFbParams();
				}
				// The dialog opens only if the SDK can show link content, but the analytics event
				// is sent either way.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
							.setContentUrl(Uri.parse(completeUrl)).build();
					shareDialog =new ShareDialog(MMActivityBase.this);
					shareDialog.show(shareLinkContent);
				}
				mAnalyticsAPI.trackEvent("Social", "Teaser Share", "Facebook|" + completeUrl);
			}
		});

		wp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String completeUrl = item.getString("shareUrl");
				if(App.sShareArticleParams.getWpParams()!=null){
					if (completeUrl.contains("?"))
						completeUrl += "&" + App.sShareArticleParams.getWpParams();
					else
						completeUrl += "?" + App.sShareArticleParams.getWpParams();
				}
	
				Intent whatsapp = new Intent(Intent.ACTION_SEND);
				whatsapp.setType("text/plain");
				whatsapp.setPackage("com.whatsapp");
				String shareSubjectPrefix = ConfigDataMakoMobile.getTagInGroup(
						"defaults", "share-subject-prefix");
				if (shareSubjectPrefix == null)
					shareSubjectPrefix = "";
				
				// Subject comes from Title, then title, then recipeTitle; body text from SubTitle,
				// then recipeSubTitle, then description, followed by the URL. If none of the body
				// keys exist, no text extra is set and the URL is not sent.
				if (item.containsKey("Title")) 
					whatsapp.putExtra(Intent.EXTRA_SUBJECT, shareSubjectPrefix + item.getString("Title"));
				else if(item.containsKey("title"))
					whatsapp.putExtra(Intent.EXTRA_SUBJECT, shareSubjectPrefix + item.getString("title"));
				else if(item.containsKey("recipeTitle"))
					whatsapp.putExtra(Intent.EXTRA_SUBJECT, shareSubjectPrefix + item.getString("recipeTitle"));
				
				
				if (item.containsKey("SubTitle"))
					whatsapp.putExtra(Intent.EXTRA_TEXT, item.getString("SubTitle")+ " " + completeUrl);
				else if(item.containsKey("recipeSubTitle"))
					whatsapp.putExtra(Intent.EXTRA_TEXT, item.getString("recipeSubTitle")+ " " + completeUrl);
				else if(item.containsKey("description"))
					whatsapp.putExtra(Intent.EXTRA_TEXT, item.getString("description")+ " " + completeUrl);
				// Starting fails when that package is not installed; the user then sees the
				// external-app-not-found error (1007) without the activity closing.
				try {
					startActivity(whatsapp);
				} catch (Exception e) {
					displayErrorDialog(1007, null, false);
		    		MakoLogger.error("ERROR", e.getMessage());
				}
				mAnalyticsAPI.trackEvent("Social", "Teaser Share", "Whatsapp|" + completeUrl);
			}
		});
		
		mail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String completeUrl = item.getString("shareUrl");
				if(App.sShareArticleParams.getMailParams()!=null){
					if (completeUrl.contains("?"))
						completeUrl += "&" + App.sShareArticleParams.getMailParams();
					else
						completeUrl += "?" + App.sShareArticleParams.getMailParams();
				}

				// The rfc822 type together with a chooser offers only apps that handle email.
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("message/rfc822");
	
				String shareSubjectPrefix = ConfigDataMakoMobile.getTagInGroup(
						"defaults", "share-subject-prefix");
				if (shareSubjectPrefix == null)
					shareSubjectPrefix = "";
				
				if (item.containsKey("Title")) 
					email.putExtra(Intent.EXTRA_SUBJECT, shareSubjectPrefix + item.getString("Title"));
				else if(item.containsKey("title"))
					email.putExtra(Intent.EXTRA_SUBJECT, shareSubjectPrefix + item.getString("title"));
				else if(item.containsKey("recipeTitle"))
					email.putExtra(Intent.EXTRA_SUBJECT, shareSubjectPrefix + item.getString("recipeTitle"));
				
				if (item.containsKey("SubTitle"))
					email.putExtra(Intent.EXTRA_TEXT, item.getString("SubTitle")+" "+completeUrl);
				else if(item.containsKey("recipeSubTitle"))
					email.putExtra(Intent.EXTRA_TEXT, item.getString("recipeSubTitle") + " " + completeUrl);
				else if(item.containsKey("description"))
					email.putExtra(Intent.EXTRA_TEXT, item.getString("description")+ " "+ completeUrl);
				
				Intent mailer = Intent.createChooser(email, "שלח מייל");
				startActivity(mailer);
				mAnalyticsAPI.trackEvent("Social", "Teaser Share", "Email|" + completeUrl);
			}
		});
	}
	
	 /**
	  * SRC_IN paints the given color over the opaque pixels of the current drawable;
	  * Color.parseColor throws on a string it cannot parse.
	  */
	 private void setColorMask(ImageView imageView, String colorString) {		
			Drawable drawableLike = imageView.getDrawable();
			drawableLike.setColorFilter(Color.parseColor(colorString), PorterDuff.Mode.SRC_IN);

			imageView.setImageDrawable(drawableLike);
	}

    /**
     * True only when the version the what's-new alert was last recorded for is lower than the
     * running app version.
     */
    public boolean shouldDisplayWhatsNewPop(Context context){
		String appVersion = Utils.getAppVersionName(context);
		String alertVersion = Utils.getWhatsNewAlertVersion(context);
		return compareVersions(alertVersion, appVersion) < 0 ;
	}

	/**
	 * Compares segment by segment as numbers, treating missing segments as "0" and falling back to
	 * string comparison for non-numeric parts. "1.10" against "1.9" gives a positive result (10 >
	 * 9), and "2" against "2.0" gives 0.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
			} catch (NumberFormatException e) {
				c = sa.compareTo(sb);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}
}
