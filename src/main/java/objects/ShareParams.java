/*
 * Holds the parameter strings for the SMS, mail, fb and wp share targets, plus a list of parameter
 * names to remove. Values are only stored here.
 */
package objects;

import java.util.ArrayList;

public class ShareParams {
	private String smsParams;
	private String mailParams;
	private String fbParams;
	private String wpParams;
	/**
	 * Starts as an empty list rather than null, and the getter returns this same list, so callers
	 * can add names to it directly.
	 */
	private ArrayList<String> paramsToRemove =new ArrayList<String>();
	
	public ArrayList<String> getParamsToRemove() {
		return paramsToRemove;
	}

	public void setParamsToRemove(ArrayList<String> paramsToRemove) {
		this.paramsToRemove = paramsToRemove;
	}

	public String getFbParams() {
		return fbParams;
	}

	public void setFbParams(String fbParams) {
		this.fbParams = fbParams;
	}

	public String getSmsParams() {
		return smsParams;
	}

	public void setSmsParams(String smsParams) {
		this.smsParams = smsParams;
	}

	public String getWpParams() {
		return wpParams;
	}

	public void setWpParams(String wpParams) {
		this.wpParams = wpParams;
	}

	public String getMailParams() {
		return mailParams;
	}

	public void setMailParams(String mailParams) {
		this.mailParams = mailParams;
	}

	
}
