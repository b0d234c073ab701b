/*
 * Decides whether the device is outside a configured region and, if so, covers the activity with a
 * blocking overlay. Construction connects a location client only while the stored canShowGDPR flag
 * is true and a URL is configured. onConnected reads the last known coarse location, disconnects,
 * and passes it to checkLocation. A known location is checked against a centre and a radius in
 * kilometres, and a missing one is left to a server check. The overlay's button clears the flag
 * and removes every overlay held in the static viewsArray, which all instances share.
 */
package stuff.Location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.jalnovan.makocore.R;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Widgets.MakoWebView;

import widgets.CustomTextView;

public class GDPR implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,LocationListener  {
	
	private GoogleApiClient mLocationClient;
	/**
	 * Root views of overlays currently added by any instance; the button and the detach listener
	 * keep it in step with the screen.
	 */
	public static ArrayList viewsArray=new ArrayList();
	
	private SharedPreferences GDPR_preferences;
	
	private Context mContext;
	private Activity mActivity;
	
	private String GDPR_url="";
	
	public GDPR(Activity activity){
		mActivity=activity;
		GDPR_url= ConfigDataMakoMobile.getTagInGroup("sources", "GDPR_url");
		mContext=mActivity.getApplicationContext();
		mLocationClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		
		
		GDPR_preferences=mContext.getSharedPreferences("GDPR_preferences", Context.MODE_PRIVATE);
		// Defaults to true, so the check runs until the button has been pressed once.
		boolean canShowGDPR=GDPR_preferences.getBoolean("canShowGDPR", true);
		if (canShowGDPR){
			// Skips the whole check unless the configured URL has more than four characters.
			if(GDPR_url!=null && GDPR_url.length()>4){
			mLocationClient.connect();

			}
		}
		
	}
	
	

	@Override
	public void onConnected(Bundle arg0) {
		Location l=null;
		// Without coarse location permission, l stays null and checkLocation falls back to the
		// server check.
		if ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)  && mLocationClient.isConnected()){
			l=LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		}	
		
		// Disconnects first because only this one last-known fix is used and no updates are
		// requested.
		mLocationClient.disconnect();
		checkLocation(l);

	}
	
	private void checkLocation(Location location){
		if(location==null){
			//location unavailable
			//send request to server for check if outside the limits
			Utils.getStringAsync(ConfigDataMakoMobile.getTagInGroup("sources", "is_abroad_service"), mContext, true, new AsyncHTTPStringResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					// Only an exact "1" body shows the overlay; any other body or a failed request
					// leaves the screen unchanged.
					if(response.equals("1")){//server is outside the limits
						createView();
					}
				}
				
				@Override
				public void onFailure(String response) {
					
				}
			});
		}
		else{
			// With no israel_location entry configured, a known location never leads to an
			// overlay.
			if(ConfigDataMakoMobile.getTagInGroup("defaults", "israel_location")!=null){
				try {
					JSONObject isrealLocation=new JSONObject(ConfigDataMakoMobile.getTagInGroup("defaults", "israel_location"));
					float[] dist=new float[1];
					int radius=0;
					double latitude=0,longitude=0;
					
					
					// Missing fields become 0, and radius is in kilometres: a fix 150,000 m away
					// gives 150, which shows the overlay when radius is 100.
					radius = !isrealLocation.isNull("radius") ? Integer.parseInt(isrealLocation.getString("radius")) : 0;
					latitude = !isrealLocation.isNull("latitude") ? Double.parseDouble(isrealLocation.getString("latitude")) : 0;
					longitude = !isrealLocation.isNull("longitude") ? Double.parseDouble(isrealLocation.getString("longitude")) : 0;

					
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, dist);
					if((dist[0]/1000)>radius){
						createView();
					}
					 
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	
	private void createView(){
		
		// Inflated without a parent and attached to the activity's content frame further down.
		View myContent = mActivity.getLayoutInflater().inflate(R.layout.gdpr_view, null);
		ViewGroup v = (ViewGroup)mActivity.findViewById(android.R.id.content);
		FrameLayout frameLayout = (FrameLayout)myContent.findViewById(R.id.gdpr_container);
		
		// Consumes taps on the container so they do not reach the views underneath.
		frameLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				//eat click event
				
			}
		});

		
		
		MakoWebView webv=(MakoWebView)myContent.findViewById(R.id.gdpr_text_iframe);
		
		webv.getSettings().setJavaScriptEnabled(true);
		// Mixed-content mode and third-party cookie settings are used only from Lollipop on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			webv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webv, true);
		} 
		webv.getSettings().setLoadsImagesAutomatically(true);
		webv.getSettings().setSupportZoom(false);
		webv.getSettings().setLoadWithOverviewMode(true);
		webv.getSettings().setBuiltInZoomControls(false);
		webv.getSettings().setAllowFileAccess(true);
		webv.getSettings().setDomStorageEnabled(true);
		webv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webv.setWebChromeClient(new WebChromeClient());
		webv.setVerticalScrollBarEnabled(false);
        webv.setHorizontalScrollBarEnabled(false);

		
		webv.loadUrl(GDPR_url);
		

		
		CustomTextView button=(CustomTextView)myContent.findViewById(R.id.gdpr_button);
		Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/AriVuBold.ttf");
		button.setTypeface(font);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stored first, so later GDPR instances skip the connection in the constructor.
				GDPR_preferences.edit().putBoolean("canShowGDPR", false).apply();
				if(viewsArray!=null){
					// Walks from the end because removeView can fire the detach listener below,
					// which removes that view from viewsArray during the loop; lower indexes stay
					// valid.
					for(int i=viewsArray.size()-1;i>=0;i--){
						ViewGroup tmpV = (ViewGroup) viewsArray.get(i);
						ViewGroup parent = (ViewGroup)tmpV.getParent();
						parent.removeView(tmpV);
					}
					viewsArray.clear();
				}
				
			}
		});
		
		// Drops the overlay from viewsArray once it leaves the window, so the static list does not
		// keep detached views.
		myContent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				if(viewsArray!=null){
					viewsArray.remove(view);
				}
			}
		});
		// Added and then brought to the front so it sits above the existing content.
		v.addView(myContent);
		myContent.bringToFront();
		if(viewsArray!=null){
			// Recorded so that pressing the button in any overlay removes all of them.
			viewsArray.add(myContent);
		}
		
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

	/**
	 * A failed connection ends the check silently, with no overlay.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onLocationChanged(Location arg0) {
		
		
	}

}
