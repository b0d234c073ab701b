package stuff.Location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.App;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Connects to the fused location provider when asked. It reports the last known fix, then the
 * first update, and disconnects after that update.
 */
public class LocationRetriever implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,LocationListener  {
	
	private ILocationRetrieverListener mListener;
	private GoogleApiClient mLocationClient;

	 
	private LocationRequest mLocationRequest;
	private Context mContext;
	
	public LocationRetriever(Context context){
		mContext=context;
		mLocationClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		
		
	}
	
	/**
	 * Each call replaces the listener, so only the latest caller gets callbacks.
	 */
	public void getCurrentLocation(ILocationRetrieverListener listener){
		mListener=listener;
		
		//connect location client
		mLocationClient.connect();

	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		mListener.onFailed();
		
	}

	@Override
	public void onConnected(Bundle arg0) {
		checkPermissionAndRequestLocation();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
		
	}
	
	/**
	 * Returns true when location was requested or a permission prompt was shown. Without
	 * permission, the listener gets onFailed before the prompt, even if the user then grants it.
	 */
	public boolean checkPermissionAndRequestLocation(){
		// Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use balanced power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the update interval to 1 second
        mLocationRequest.setInterval(1000);
        
        
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)  {//user already allowed permission
        	
        	//request location from client
        	if (mLocationClient.isConnected()) {
        		reqeustLocation();
        		return true;
            }
         
        }else{
        	mListener.onFailed();
        	
    		if(App.currentActivity!=null){
    			//only get permission if location client is initialized
    			if((mLocationClient!=null) && (mLocationClient.isConnected())){
    				//ask permission from user
    				ActivityCompat.requestPermissions(App.currentActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},127);
    				return true;
    			}
    		}
        }
        
        return false;    	

	}
	public void reqeustLocation(){
		//current location
		Location l=LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		// The last known fix may be null. In that case only the later update reaches the listener.
		if(l!=null){
			mListener.setLocation(l);
		}
		
    	//request updates from client
		LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
		
	}

	@Override
	public void onLocationChanged(Location location) {
		// Disconnecting stops further updates, so each connect delivers at most one update.
		mListener.setLocation(location);
		
		//disconnect after first location update
		mLocationClient.disconnect();
	}
	
	
	private boolean servicesConnected(Context context) {
		// Fails if Google Play services is not installed or not up to date
		int stat = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == stat) 
			return true;
		else
			return false;
	}


}
