package stuff.Notifications;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import welnoLor.FCMWorker;

/** Receives a push and hands its data to FCMWorker, which builds and posts the notification. */
public abstract class MakoGCMListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Data data = new Data.Builder().putAll(new HashMap<String, Object>(message.getData())).build();
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(FCMWorker.class).setInputData(data).build());
    }
}
