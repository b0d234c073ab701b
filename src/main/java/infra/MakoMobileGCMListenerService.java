package infra;

/**
 * Declares no members, so it holds no state and does nothing.
 */
public class MakoMobileGCMListenerService extends stuff.Notifications.MakoGCMListenerService {}
