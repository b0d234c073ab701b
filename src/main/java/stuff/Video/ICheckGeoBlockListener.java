package stuff.Video;

/**
 *         ICheckGeoBlockListener
 *         <p/>
 *         Handles GEO-Blocking download response.
 * 
 */
public interface ICheckGeoBlockListener
{
	void videoNotBlocked();

	void videoBlocked();

	/**
	 * Called for every failure except 403, with the status or "0000".
	 */
	void replaceVideoUrl(String response);
}
