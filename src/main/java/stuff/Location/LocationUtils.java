/*
 * Returns the distance between two coordinates in metres, with the fractional part truncated.
 */
package stuff.Location;

import android.location.Location;

public class LocationUtils {
	
	public static int getDistanceBetweenCoordinates(double lat1,double lng1,double lat2,double lng2){
		float[] dist=new float[1];
		Location.distanceBetween(lat1,lng1,lat2,lng2, dist);
		
		return (int)dist[0];
	}

}
