/*
 * Single callback reporting whether loading an interstitial ad succeeded or failed.
 */
package stuff.AdLib;

public interface ILoadingMaavaronListener {
	void doneLoadingMaavaron(boolean isSuccessful);
}
