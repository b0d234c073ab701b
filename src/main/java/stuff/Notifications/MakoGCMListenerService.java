package stuff.Notifications;

public abstract class MakoGCMListenerService {
}
