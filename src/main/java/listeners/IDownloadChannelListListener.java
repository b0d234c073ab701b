/*
 * Callback pair reporting whether a channel list download succeeded or failed.
 */
package listeners;

public interface IDownloadChannelListListener {
	public void successfullyDownloadChannelList();
	public void failedToDownloadChannelList();

}
