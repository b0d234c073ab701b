/*
 * Callback receiving retrieved locations or a failure notice.
 */
package stuff.Location;

import android.location.Location;

public interface ILocationRetrieverListener {
	public void setLocation(Location location);
	public void onFailed();
}
