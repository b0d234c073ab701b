/*
 * Callback pair signalling that a loading step finished or failed.
 */
package listeners;

public interface ILoadingListener {
    public void OnLoadingDone();
    public void OnLoadingFailed();
}
