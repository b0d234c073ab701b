/*
 * Callback pair reporting the outcome of a configuration download, success or failure.
 */
package listeners;

public interface IDownloadConfigurationListener {
	public void successfullyDownloadConfiguration();

	public void failedToDownloadConfiguration();
}
