/*
 * Callback pair that reports whether downloading routing details succeeded or failed.
 */
package stuff.Utils;

public interface IDownloadRoutingDetailsListener
{
	public void successfullyDownloadRoutingDetails();
	public void failedToDownloadRoutingDetails();
}
