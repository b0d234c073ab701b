/*
 * Runs a repeating cycle that keeps location-targeting placeholders current. Each loadData starts
 * a LocationRetriever request, stores accurate fixes through LocationsDatabaseHandler and
 * publishes %LAT% and %LNG%. It then fetches a configuration JSON that sets the accuracy limit and
 * the refresh interval. The newest stored location is tested against campaign and mako circles,
 * the matching names are written as DictionaryUtils placeholders, and the cycle is reposted on the
 * Handler. The initial listener hears onSuccess once per run of successes.
 */
package stuff.Location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import base.MakoLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.AdsConfiguration;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

public class MakoLocationsManager {
	
	private LocationsDatabaseHandler mLocationsDatabaseHandler;
	   
	private IInitialLocationListener listener;
	
	private Context mContext;
	
	private LocationRetriever mLocationRetriver;
	
	private String mUrl;
	private Handler mRefreshTimerHandler;
	private Runnable mLoadRunnable;
	
	/**
	 * Refresh period in minutes; it stays 0 until a fetch succeeds, so reposts before then run
	 * with no delay.
	 */
	private int mInterval;
	
	/**
	 * Accuracy limit in metres, replaced by the fetched "accuracy"; a fix is stored only if its
	 * reported accuracy is smaller.
	 */
	private int maxAccuracy=1000;
	
	/**
	 * True once onSuccess has been sent; reset on failure so that the next accepted fix reports
	 * success again.
	 */
	private boolean mReportLocation=false;
	private boolean userDeniedLocation=false;
	private boolean requestedLocationPermission=false;

	/**
	 * Must be built on a thread that has a Looper, because new Handler() binds to it; the first
	 * cycle starts here.
	 */
	public MakoLocationsManager(Context context,String url,IInitialLocationListener localListener){
		mContext=context;
		mLocationRetriver=new LocationRetriever(mContext);
		
		mLocationsDatabaseHandler=new LocationsDatabaseHandler(mContext);
		
		listener=localListener;
		
		mUrl=url;
		
		mRefreshTimerHandler=new Handler();
		
		mLoadRunnable=new Runnable() {
			
			@Override
			public void run() {
				loadData();
				
			}
		};
		loadData();
		

	}
	
	/**
	 * Asks the retriever directly, reusing the listener set by the last getCurrentLocation.
	 */
	public void permissionReceived() {
		userDeniedLocation=false;
		mLocationRetriver.reqeustLocation();
	}
	
	public void permissionDenied() {
		userDeniedLocation=true;	
	}
	
	
	public void requestLocationPermission(){
		if(!requestedLocationPermission){
			requestedLocationPermission=true;// request permission only once
			mLocationRetriver.checkPermissionAndRequestLocation();
		}
	}
	
	private void loadData(){
		
		// After a denial nothing is fetched or reposted, so the cycle stops here.
		if (userDeniedLocation) {
			//user denied permission for location, fail initial location
			if (listener!=null) {
				listener.onFailed();
				mReportLocation=false;
			}
			return;
		}
		
		mLocationRetriver.getCurrentLocation(new ILocationRetrieverListener() {
			
			@Override
			public void setLocation(Location location) {
				// With the default limit of 1,000, a fix reporting 1,200 m is dropped. The newest
				// stored row is read back to fill %LAT% and %LNG%.
				if(location!=null && location.getAccuracy()<maxAccuracy){
					mLocationsDatabaseHandler.insertLocation(location);
					
					MakoLocation makoLocation=mLocationsDatabaseHandler.getLastLocation();
					
					DictionaryUtils.putValue("%LAT%", String.valueOf(makoLocation.getLatitude()));
					DictionaryUtils.putValue("%LNG%", String.valueOf(makoLocation.getLongtitude()));
					
					
					if(listener!=null && !mReportLocation) {
						listener.onSuccess();//update holder for the first time
						mReportLocation=true;
					}
				}
			}
			
			@Override
			public void onFailed() {
				
				if(listener!=null) {
					listener.onFailed();
					mReportLocation=false;
				}
				
			}
		});
		
        // Is true only for "true" in any case; any other value, including a missing one, gives
        // false.
        boolean replacePlaceholder=Boolean.parseBoolean(AdsConfiguration.getConfigValue("replace-placeholders"));
		
		Utils.getJSONObjectAsync(mUrl, mContext, replacePlaceholder, new AsyncHTTPJSONResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject json) {
					
				try {
					// A missing key throws into the catch below, which keeps the earlier values;
					// the cycle is still reposted after the catch.
					maxAccuracy=json.getInt("accuracy");
					mInterval=json.getInt("configuration_fetch_minutes");
					
					MakoLocation location=mLocationsDatabaseHandler.getLastLocation();
					
					// With no stored location yet, the campaign placeholders stay unchanged and
					// the cycle only retries.
					if(location==null){
						mRefreshTimerHandler.postDelayed(mLoadRunnable, mInterval*1000*60);
						 
						return;
					}
					
					//put latitude,longtitude into dictionary
					DictionaryUtils.putValue("%LAT%", String.valueOf(location.getLatitude()));
					DictionaryUtils.putValue("%LNG%", String.valueOf(location.getLongtitude()));
					
					String campaignsString="";
					String subCampaignsString="";
					String subCampaignsDistanceString="";
					String polygonsString="";
					
					JSONArray campaigns=json.getJSONArray("campaigns");
					JSONArray makoPolygons=json.getJSONArray("mako_polygons");
					// A campaign matches when any of its polygons includes the location. Every
					// matching polygon adds its name, and name:distance in metres, each with a
					// trailing comma, e.g. "a,b," and "a:120,b:40,".
					for (int i = 0; i < campaigns.length(); i++) {
						JSONObject campaign=campaigns.getJSONObject(i);
						
						JSONArray polygons=campaign.getJSONArray("polygons");
						boolean inPolygon=false;
						for (int j = 0; j < polygons.length(); j++) {
							JSONObject polygon=polygons.getJSONObject(j);
							
							if(isPolygonIncluded(polygon, location)){
								subCampaignsString+=polygon.getString("name")+",";
								int distance=LocationUtils.getDistanceBetweenCoordinates(polygon.getDouble("lat"),polygon.getDouble("long"),location.getLatitude(),location.getLongtitude());
								subCampaignsDistanceString+=polygon.getString("name")+":"+distance+",";
								inPolygon=true;
							}
							
						}
						if(inPolygon){
							 campaignsString+=campaign.getString("name")+",";
						}
					}
					
					// mako_polygons are tested apart from the campaigns and feed only
					// %LOCATION_MAKO%.
					for (int i = 0; i < makoPolygons.length(); i++) {
						JSONObject polygon=makoPolygons.getJSONObject(i);
						
						if(isPolygonIncluded(polygon, location)){
							polygonsString+=polygon.getString("name")+",";
						}
					}
					
					DictionaryUtils.putValue("%LOCATION_CAMPAIGN%", campaignsString);
					DictionaryUtils.putValue("%LOCATION_SUB_CAMPAIGN%", subCampaignsString);
					DictionaryUtils.putValue("%LOCATION_SUB_CAMPAIGN_WITH_DISTANCE%", subCampaignsDistanceString);
					DictionaryUtils.putValue("%LOCATION_MAKO%", polygonsString);
					
					
				} catch (JSONException e) {
					e.printStackTrace();
					
					MakoLogger.error("ERROR", e.getMessage());
				}
			
				mRefreshTimerHandler.postDelayed(mLoadRunnable, mInterval*1000*60);
				
			}
			
			@Override
			public void onFailure(String errorMessage) {
				mRefreshTimerHandler.postDelayed(mLoadRunnable, mInterval*1000*60);
				
			}
		});
		
	}
	
	/**
	 * Each polygon is a circle: a lat/long centre and a radius in metres, matched when the
	 * distance is strictly below the radius. Only when both history_hours and history_occurances
	 * are set does it count stored samples from those hours inside the circle. For example, radius
	 * 500 with samples at 200, 700 and 300 m gives 2, which meets history_occurances 2.
	 */
	private boolean isPolygonIncluded(JSONObject polygonObject,MakoLocation location) throws JSONException{
		double polygonLat=polygonObject.getDouble("lat");
		double polygonLng=polygonObject.getDouble("long");
		
		int radius=polygonObject.getInt("radius");
		
		int distance=0;
		
		if(polygonObject.isNull("history_hours") || polygonObject.isNull("history_occurances")){
			
			
			distance=LocationUtils.getDistanceBetweenCoordinates(polygonLat, polygonLng, location.getLatitude(),location.getLongtitude());
			if(distance<radius){
				return true;
			}
			
			return false;
		}else{//calculate occurances in the last x hours
		
			int subCampaignOccurances=polygonObject.getInt("history_occurances");
			int subCampaignHours=polygonObject.getInt("history_hours");
			
			
			List<MakoLocation> locations=mLocationsDatabaseHandler.getLocationsByTime(subCampaignHours);
			
			int occurances=0;
			
			for (MakoLocation l:locations) {
				distance=LocationUtils.getDistanceBetweenCoordinates(polygonLat, polygonLng, l.getLatitude(),l.getLongtitude());
				
				if(distance<radius){
					occurances++;
				}
				
			}
			
			if (occurances>=subCampaignOccurances){
				return true;
			}
			
       }		
		
		return false;
	}
	
	/**
	 * Removes only the pending repost; a fetch already in flight still posts a new one when it
	 * completes.
	 */
	public void removeRefreshTimer(){
		if(mRefreshTimerHandler!=null){
			mRefreshTimerHandler.removeCallbacks(mLoadRunnable);
		}		
	}
}
