/*
 * Supplies the device identifier and the app identifier as strings.
 */
package base;

public interface OnJavascriptStuff {
	public String getDeviceId();
	public String getAppId();
}
