/*
 * Callbacks for an interstitial being opened and later being finished.
 */
package stuff.AdLib;

public interface IDisplayMaavaronListener {
	void MaavaronAsOpened();
	void MaavaronAsFinished();
}
