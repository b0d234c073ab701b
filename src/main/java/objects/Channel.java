/*
 * Serializable record of one channel: seven public string fields and an integer type, set directly
 * without accessors.
 */
package objects;

import java.io.Serializable;

public class Channel implements Serializable {

	/**
	 * name
	 */
	public String mName, mGuid,mUrl, mTitle, mAdData, mMetricsPageUrl,mEnglishName;
	
	/**
	 * type
	 */
	public int mType;
	
	/**
	 * version
	 */
	private static final long serialVersionUID = 8384968118238729838L;
}
