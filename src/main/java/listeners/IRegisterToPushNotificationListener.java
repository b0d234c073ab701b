/*
 * Push registration outcome callbacks; the success callback carries the token string.
 */
package listeners;

public interface IRegisterToPushNotificationListener {
	public void successfullyRegisteredToPushNotification(String token);
	public void failedToRegisteredToPushNotification();

}
