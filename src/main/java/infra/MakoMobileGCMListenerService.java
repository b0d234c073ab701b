package infra;

/**
 * The app's messaging service, as the manifest names it: declares no members and holds no state;
 * a push it receives goes on to FCMWorker through its parent, MakoGCMListenerService.
 */
public class MakoMobileGCMListenerService extends stuff.Notifications.MakoGCMListenerService {}
