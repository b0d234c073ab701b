/*
 * Feedroll lifecycle callbacks, each given the feedroll's data table, plus a click callback that
 * receives the target URL.
 */
package base;

import stuff.Utils.XmlHashtable;

public interface IVideoAdListener {
	public void startFeedroll(XmlHashtable feedrollData);
	public void activityLostFocus(XmlHashtable feedrollData);
	public void feedrollLoaded(XmlHashtable feedrollData);
	public void feedrollFailedToLoad(XmlHashtable feedrollData);
	public void feedrollClicked(String url);
}
