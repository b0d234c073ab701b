/*
 * Callbacks for the outcome of loading the ad configuration, including failure reason.
 */
package stuff.AdLib;

public interface ILoadingAdConfigListener {
	void OnLoadingConfigurationDone();
	void OnLoadingConfigurationFailed(String reason);
}
