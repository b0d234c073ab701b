// Plays the host's part for the app under Robolectric, the way a launcher and a device do: starts
// the stand-in server (Servers), creates the manifest's content providers, launches the launcher activity of the manifest, lets the splash
// video report its end, runs the main looper while requests finish, and follows each activity the
// app starts (an activity of another app is only recorded).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class AppHost {
    public final StandInServer server = Servers.start();
    /** Every activity of the app started so far, oldest first. */
    public final List<Activity> activities = new ArrayList<>();
    /** Intents the app handed to other apps (browser, share, mail, store). */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /** When the main looper last ran: the device's clock moves on by the real time since. */
    private long lastStep = System.currentTimeMillis();

    public AppHost() {
        // the device's media player plays any stream it is given, for a minute and a half
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        // the app's process, named by the system for its package, starts with the content providers
        // of its manifest (WorkManager's initializer)
        app.getApplicationInfo().processName = app.getPackageName();
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app as its launcher icon does; a non-null url is the launch intent's data, as a link or a share hands it. */
    public static AppHost launch(String url) {
        AppHost host = new AppHost();
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        if (url != null) intent.setData(Uri.parse(url));
        return launch(host, intent);
    }

    /** Launches the app with this intent, as the system does for a notification's intent. */
    public static AppHost launchWith(Intent intent) {
        return launch(new AppHost(), intent);
    }

    private static AppHost launch(AppHost host, Intent intent) {
        endSplashVideo(host.start(intent));
        return host;
    }

    /** Starts an activity of the app with this intent, as the system does for a notification's or another app's intent. */
    public Activity start(Intent intent) {
        ComponentName c = intent.getComponent();
        try {
            Class<? extends Activity> type = Class.forName(c.getClassName()).asSubclass(Activity.class);
            Activity top = top();
            if (top != null && !top.isFinishing() && stopped.add(top)) controllerOf(top).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            activities.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Goes back to this activity, as the back key does: each activity started after it finishes. */
    public void backTo(Activity a) {
        for (int i = activities.indexOf(a) + 1; i < activities.size(); i++) activities.get(i).finish();
        settle(300);
    }

    /** The last intent with this action handed to another app, or null. */
    public Intent handedOut(String action) {
        for (int i = outside.size() - 1; i >= 0; i--) {
            if (action.equals(outside.get(i).getAction())) return outside.get(i);
        }
        return null;
    }

    /** The activity on top: the last started that hasn't finished. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }

    /** Runs the device until done holds (or 20 s pass, which fails). */
    public void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; on top: " + top());
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the device until an activity of this type is alive (started and not finishing), and returns the last one. */
    public <T extends Activity> T await(Class<T> type) {
        runUntil(() -> alive(type) != null);
        return alive(type);
    }

    private <T extends Activity> T alive(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (type.isInstance(a) && !a.isFinishing()) return type.cast(a);
        }
        return null;
    }

    /** Runs the device for a while (the main looper and its delayed tasks, and background requests). */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the run as the system ends a task: every activity still alive is destroyed; the server's answers are restored. */
    public void close() {
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed()) {
                if (!c.get().isFinishing()) c.get().finish();
                if (!stopped.contains(c.get())) c.pause().stop();
                c.destroy();
            }
        }
        server.restoreAll();
        server.clearRequests();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void step() {
        // the device's clock keeps pace with the real one that times the stand-in server's answers
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - lastStep));
        lastStep = now;
        // Robolectric hands the started intents back newest first: they are started here in the app's order
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
        for (Intent next : started) {
            ComponentName c = next.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName()) && exists(c.getClassName())) start(next);
            else outside.add(next);
        }
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity a = controller.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Activity top = top();
        if (top != null && stopped.remove(top)) controllerOf(top).restart().resume();
        // the screen's compositor gives each texture view on screen its surface
        if (top != null && top.getWindow() != null) {
            for (TextureView t : collect(top.getWindow().getDecorView(), TextureView.class, new ArrayList<>())) {
                if (t.isAttachedToWindow() && t.getSurfaceTextureListener() != null && surfaces.add(t)) {
                    SurfaceTexture texture = new SurfaceTexture(0);
                    t.setSurfaceTexture(texture);
                    t.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, Math.max(t.getWidth(), 1), Math.max(t.getHeight(), 1));
                }
            }
        }
    }

    private final Set<TextureView> surfaces = new HashSet<>();

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : controllers) if (c.get() == a) return c;
        throw new AssertionError("not started here: " + a);
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The launcher's splash video is a few frames: it is prepared and ends at once. */
    private static void endSplashVideo(Activity a) {
        for (VideoView v : collect(a.getWindow().getDecorView(), VideoView.class, new ArrayList<>())) {
            MediaPlayer player = prepare(v, 500);
            player.start();
            if (shadowOf(v).getOnCompletionListener() != null) shadowOf(v).getOnCompletionListener().onCompletion(player);
        }
    }

    /** The device has the video view's stream ready, of this length: its prepared listener hears so. */
    public static MediaPlayer prepare(VideoView v, int durationMs) {
        ShadowVideoView video = shadowOf(v);
        String path = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        video.setDuration(durationMs);
        if (video.getOnPreparedListener() != null) video.getOnPreparedListener().onPrepared(player);
        // as the platform's VideoView does once prepared: playback starts when it was asked to play
        int state = video.getCurrentVideoState();
        if (state == ShadowVideoView.START || state == ShadowVideoView.RESUME) v.start();
        return player;
    }

    /** The views of a type under a view, in drawing order. */
    public static <T extends View> List<T> collect(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, into);
        }
        return into;
    }

    /** The texts a view shows: its visible text views, top to bottom. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView t : collect(root, TextView.class, new ArrayList<>())) {
            if (t.isShown() && t.getText().length() > 0) texts.add(t.getText().toString());
        }
        return texts;
    }
}
