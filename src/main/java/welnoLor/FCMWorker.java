/*
 * Turns a push message delivered as WorkManager input data into a posted system notification.
 * doWork hands the input to handleNotification, which copies it into Intent extras, picks a title,
 * id and channel, tags any link with UTM parameters, builds a base notification that reopens the
 * app's splash screen, and fills the share fields. processBeutifulNotification then loads the
 * optional image with Glide and passes control to processBeutifulNotificationWithImage, which
 * attaches custom layouts and posts the notification. The share fields, picUrl, path and pushIdNum
 * are instance state written in handleNotification and read later in that chain, so
 * handleNotification must run first.
 */
package welnoLor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import base.App;
import base.MakoLogger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalnovan.makocore.R;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

public class FCMWorker extends Worker {
    private static final String TAG = "FCMWorker";

    protected Context mContext;
    /**
     * Request code for the share PendingIntent; stays 0 unless the push carries a non-empty
     * pushId.
     */
    private int pushIdNum = 0;
    protected String shareUrl;
    protected String shareTitle;
    protected String shareDescription;
    protected boolean showLive;
    protected String picUrl;
    protected boolean isSilentPush;
    /**
     * Sound resource URI, set only when the push names a sound.
     */
    protected Uri path;

    public FCMWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Result doWork() {
        // The context is set here rather than in the constructor, and every later method reads
        // mContext, so they rely on doWork having run first.
        mContext = getApplicationContext();

        handleNotification(getInputData());

        // Success is reported once handleNotification returns, even though the Glide image load it
        // starts may still be pending.
        return Result.success();
    }

    private void handleNotification(Data data) {
        if (data != null) {
            // Only the presence of the key "apbcd" matters, not its value; the result reaches the
            // splash screen as hasMessage.
            boolean hasMessage = data.getKeyValueMap().containsKey("apbcd");

            Bundle extras = new Bundle();
            try {
                // Copies every input entry as a string extra; an exception, such as from a null
                // value, ends the copy and keeps the entries already put.
                for (Map.Entry<String, Object> entry : data.getKeyValueMap().entrySet()){
                    extras.putString(entry.getKey(), entry.getValue().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String message = data.getString("alert");
            String pushSound = data.getString("sound");
            String pushTicker = data.getString("push_description");
            String pushTitle = data.getString("push_title");
            // A missing or empty title falls back to the application label; if that lookup throws,
            // the title becomes an empty string.
            if ((pushTitle == null) || pushTitle.isEmpty()) {
                try {
                    int stringId = mContext.getApplicationInfo().labelRes;
                    pushTitle = mContext.getString(stringId);
                } catch (Exception e) {
                    MakoLogger.error("ERROR", e.getMessage());
                    pushTitle = "";
                }
            }

            String url = data.getString("url");
            String pushId = data.getString("pushId");
            picUrl = data.getString("image");
            long msgIdNumber;
            // A numeric pushId doubles as the notification id; otherwise, including when pushId is
            // absent, a random id from 1,000,000 to 10,999,999 is used.
            try {
                msgIdNumber = Long.parseLong(pushId);

            } catch (Exception e) {
                msgIdNumber = new Random().nextInt(10000000) + 1000000;
            }
            // Only URLs longer than five characters get tracking parameters, and then the
            // lobby-reporting id saved is "0" rather than the pushId.
            if (url != null && url.length() > 5) {
                // UTM
                if (url.endsWith(":")) {
                    url = url.substring(0, url.length() - 1);
                }

                // The separator depends on whether a query string already exists.
                String sep = "?"; // no questionmark so far in url
                if (url.contains("?")) {
                    sep = "&"; // questionmark exists
                }

                String param = "utm_source=" + App.PUSH_UTM_SOURCE + "&utm_medium=Push_Notification&utm_campaign";
                // For url "/news?id=1" and pushId "77" this gives "/news?id=1&utm_source="
                // followed by App.PUSH_UTM_SOURCE,
                // "&utm_medium=Push_Notification&utm_campaign=77"; a null pushId leaves
                // utm_campaign empty.
                url = url + sep + param + "=" + (pushId != null ? pushId : "");

                // The tagged URL replaces the raw one copied into extras.
                extras.putString("url", url);
                Utils.savePushIdForLobbyReporting(mContext, "0");
            } else {
                Utils.savePushIdForLobbyReporting(mContext, pushId);
            }

            long when = System.currentTimeMillis();
            // The ticker falls back to the alert text when push_description is absent.
            String ticker = (pushTicker != null) ? pushTicker : message;

            isSilentPush = true;
            // Any non-empty sound value selects the regular channel with the bundled sound
            // resource; the value itself is not used, and without it the silent channel is used.
            if (pushSound != null && pushSound.length() > 0) {
                isSilentPush = false;
                path = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName() + "/" + R.raw.appoxeesound);
            }

            NotificationCompat.Builder notificationBuilder = null;
            if (isSilentPush) {
                notificationBuilder = new NotificationCompat.Builder(mContext, App.SILENT_CHANNEL);
            } else {
                notificationBuilder = new NotificationCompat.Builder(mContext, App.REGULAR_CHANNEL);
                notificationBuilder.setSound(path);
            }

            notificationBuilder.setTicker(ticker);
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentTitle(pushTitle);
            // From API 21 the greyscale logo is used as the small icon.
            if (Build.VERSION.SDK_INT >= 21) {
                notificationBuilder.setSmallIcon(Utils.getResourceId(mContext, "push_logo_greyscale", "drawable"));
            } else {
                notificationBuilder.setSmallIcon(Utils.getResourceId(mContext, "push_logo_mako", "drawable"));
            }

            notificationBuilder.setWhen(when);
            notificationBuilder.setAutoCancel(true);

            // create time for notification bar
            String timeHours = "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Hour and minute are padded to two digits, so 9:05 becomes "09:05".
            if (timeHours.length() == 1) {
                timeHours = "0" + timeHours;
            }
            String timeMins = "" + Calendar.getInstance().get(Calendar.MINUTE);
            if (timeMins.length() == 1) {
                timeMins = "0" + timeMins;
            }
            String time = timeHours + ":" + timeMins;

            // share url
            shareUrl = "";

            shareTitle = "";
            shareDescription = "";

            // Publishes pushId under "%PUSH_TRIGGER%" in the shared dictionary, even when it is
            // null.
            DictionaryUtils.putValue("%PUSH_TRIGGER%", pushId);
            // push id
            if (pushId != null && !pushId.equals("")) {
                // Cast to int; with a non-numeric pushId this is the random id chosen above.
                pushIdNum = (int) msgIdNumber;
            }
            Intent intent = null;

            intent = new Intent();
            intent.setClassName(mContext, "activities.Splash");
            // A unique action makes each PendingIntent distinct, since request code 0 is shared by
            // all pushes and FLAG_UPDATE_CURRENT would otherwise overwrite the extras of earlier
            // notifications still shown.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            intent.putExtras(extras);
            intent.putExtra("pushIdForLobbyReporting", pushId);
            intent.putExtra("messageId", msgIdNumber);
            intent.putExtra("hasMessage", hasMessage);
            intent.putExtra("OPENED_FROM_NOTIFICATION", true);
            // Clears any existing task so the splash screen starts in a fresh one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

            Notification regNotification = notificationBuilder.build();

            // Relative links are made absolute with a fixed site prefix, adding a leading slash if
            // needed; the extras were already put into the intent, so this only affects the share
            // URL.
            if (url != null && !url.startsWith("http")) {
                if (!url.startsWith("/")) {
                    url = "/" + url;
                }

                url = "http://www.news-portal.example" + url;
            }
            // for share purposes
            if (url != null && url.length() > 0)
                if (url.indexOf("?") > 0)
                    shareUrl = url.substring(0, url.indexOf("?"));
                else
                    shareUrl = url;
            // The share URL drops any query string, while title and description reuse the
            // notification text.
            shareTitle = pushTitle;
            shareDescription = message;

            // The base notification is passed on to be decorated and posted under msgIdNumber.
            processBeutifulNotification(mContext, pushTitle, message, time, regNotification, null, msgIdNumber);
        }
    }

    private void processBeutifulNotification(final Context ctx,
                                             final String title,
                                             final String msg,
                                             final String time,
                                             final Notification notification,
                                             final RemoteViews remoteViews,
                                             final long id) {
        // Without an image URL the notification is posted at once with the text-only layout.
        if ((picUrl != null) && (!picUrl.equals(""))) {
            // 20dp in total, 10dp per side, is taken off the screen width.
            int margin = Utils.convertDipToPixels(ctx, 10 + 10); //10 from each side of dialog
            int screenWidth = Utils.getScreenWidth(ctx);
            int widthToUse = screenWidth - margin;

            // Ratio of push image : 624 x 383
            int heightToUse = Math.round((float) widthToUse / 624 * 383);

            Glide.with(ctx)
                    .asBitmap()
                    .load(picUrl)
                    .apply(new RequestOptions()
                            .override(widthToUse, heightToUse))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmapOriginal, Transition<? super Bitmap> transition) {
                            try {
                                // If building the image layouts throws, the text-only path still
                                // posts the notification.
                                processBeutifulNotificationWithImage(ctx, title, msg, time, notification, id, bitmapOriginal);
                            } catch (Exception e) {
                                processBeutifulNotificationWithImage(ctx, title, msg, time, notification, id, null);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed load also posts the text-only notification.
                            processBeutifulNotificationWithImage(ctx, title, msg, time, notification, id, null);
                        }
                    });
        } else {
            processBeutifulNotificationWithImage(ctx, title, msg, time, notification, id, null);
        }
    }

    private void processBeutifulNotificationWithImage(Context context,
                                                      String title,
                                                      String msg,
                                                      String time,
                                                      Notification notification,
                                                      long id,
                                                      Bitmap bitmapOriginal) {
        RemoteViews contentView = null;
        // The expanded layout is built only with a bitmap; it carries the picture, title, text,
        // time and read and share controls.
        if (bitmapOriginal != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            // SHARE image
            contentView = new RemoteViews(context.getPackageName(), R.layout.big_notification);
            contentView.setTextViewText(R.id.notificationDescription, msg);
            contentView.setTextViewText(R.id.time, time);
            contentView.setTextViewText(R.id.notificationTitle, title);
            contentView.setImageViewBitmap(R.id.notificationImage, bitmapOriginal);
            contentView.setImageViewResource(R.id.logo, Utils.getResourceId(context, "push_logo_mako", "drawable"));
            // The read label here and the chooser title below are literal strings rather than
            // resources.
            contentView.setTextViewText(R.id.readText, "קרא");
            if (Build.VERSION.SDK_INT >= 21) {
                // From API 21 the share intent opens as a new document and only there is the share
                // button image set.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                contentView.setImageViewResource(R.id.readIcon, Utils.getResourceId(context, "push_icon_read_lollipop", "drawable"));
                contentView.setImageViewResource(R.id.shareBtn, Utils.getResourceId(context, "video_share", "drawable"));
            } else {
                contentView.setImageViewResource(R.id.readIcon, Utils.getResourceId(context, "push_icon_read", "drawable"));
            }

            // &quot; entities are turned back into double quotes before sharing.
            if (shareTitle != null) {
                shareTitle = shareTitle.replaceAll("&quot;", "\"");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            }
            if (shareDescription == null)
                shareDescription = "";
            shareDescription = shareDescription.replaceAll("&quot;", "\"");
            // The shared text is the description, a line break, the share URL and a trailing line
            // break.
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareDescription + System.getProperty("line.separator") + shareUrl + System.getProperty("line.separator"));

            // pushIdNum as request code keeps share intents of different pushes apart; pushes
            // without a pushId all use code 0, so FLAG_UPDATE_CURRENT gives them the latest share
            // extras.
            PendingIntent shareIntent = PendingIntent.getActivity(context, pushIdNum,
                    Intent.createChooser(sendIntent, "שתף"), PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.shareBtn, shareIntent);
            contentView.setOnClickPendingIntent(R.id.shareText, shareIntent);

            notification.bigContentView = contentView;
        }

        // SMALL image
        if (bitmapOriginal != null) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.small_notification_image);
            contentView.setImageViewBitmap(R.id.notificationImage, bitmapOriginal);
        } else {
            contentView = new RemoteViews(context.getPackageName(), R.layout.small_notification);
        }
        contentView.setTextViewText(R.id.notificationDescription, msg);
        contentView.setTextViewText(R.id.time, time);
        contentView.setTextViewText(R.id.notificationTitle, title);
        contentView.setImageViewResource(R.id.logo, Utils.getResourceId(context, "push_logo_mako", "drawable"));

        notification.contentView = contentView;

        // From API 26 the platform manager is used, otherwise the compat one; both post under the
        // id cast to int, so a repeated id replaces the earlier notification.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Send the notification
            notificationManager.notify((int) id, notification);
        } else {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(mContext);
            // Send the notification
            managerCompat.notify((int) id, notification);
        }
    }
}
