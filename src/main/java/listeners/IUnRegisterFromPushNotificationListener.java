/*
 * Push unregistration outcome callbacks; the success callback carries the token string.
 */
package listeners;

public interface IUnRegisterFromPushNotificationListener {
	public void successfullyUnRegisteredFromPushNotification(String token);
	public void failedToUnRegisteredFromPushNotification();


}
