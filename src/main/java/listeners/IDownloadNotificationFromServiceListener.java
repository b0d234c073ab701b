/*
 * Callback pair for reporting whether a download succeeded or failed.
 */
package listeners;

public interface IDownloadNotificationFromServiceListener {
	
	public void onDownloadSuccess();
	public void onDownloadFailed();

}
