/*
 * Callbacks reporting that an ad started, with its URL, and that it completed.
 */
package base;

public interface IAdStarted {
	public void adStarted(String url);
	public void adComplete();
}
