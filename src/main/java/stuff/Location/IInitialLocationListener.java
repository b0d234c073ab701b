/*
 * Callback reporting whether an initial location was obtained or failed.
 */
package stuff.Location;

public interface IInitialLocationListener {
	  public void onSuccess();
	  public void onFailed();
}
