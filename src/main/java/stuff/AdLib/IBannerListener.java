/*
 * Callbacks telling whether a banner ad finished loading or failed.
 */
package stuff.AdLib;

public interface IBannerListener {
	void onBannerSuccessfullyLoaded();
	void onBannerLoadingFailed() ;
}
