// The app's start under Robolectric, its host here (README, "Start"):
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.url=<link>]
// Launches the app against the stand-in server (AppHost), and for each activity it comes to prints
// the activity and the texts it shows and saves a PNG of its screen under target/start/.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class StartApp {

    @Test
    public void start() throws IOException {
        String url = System.getProperty("start.url", "");
        AppHost host = AppHost.launch(url.isEmpty() ? null : url);
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        int shown = 0;
        Activity last = null;
        while (System.currentTimeMillis() < end && host.activities.size() > shown) {
            host.settle(3000);
            for (; shown < host.activities.size(); shown++) last = show(host.activities.get(shown), shown);
        }
        Dialog dialog = AppHost.dialog();
        if (dialog != null) System.out.println("dialog: " + AppHost.texts(dialog.getWindow().getDecorView()));
        for (android.content.Intent i : host.outside) System.out.println("handed to another app: " + i);
        if (last != null) show(last, shown++);
        // the side menu of the last screen that has one, as the header's menu button opens it
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            Activity a = host.activities.get(i);
            int menu = a.getResources().getIdentifier("btnMenu", "id", a.getPackageName());
            View button = menu == 0 || a.isFinishing() ? null : a.findViewById(menu);
            if (button != null) {
                button.performClick();
                host.settle(1500);
                System.out.println("(side menu open)");
                show(a, shown);
                break;
            }
        }
        for (StandInServer.Request r : host.server.getRequests()) {
            if (r.status >= 400 || System.getProperty("start.log") != null) System.out.println("served (" + r.status + "): " + r);
        }
    }

    private static Activity show(Activity a, int index) throws IOException {
        View root = a.getWindow().getDecorView();
        System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
        for (String text : AppHost.texts(root)) System.out.println("   " + text.replace('\n', ' '));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start/" + index + "-" + a.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen: " + file);
        }
        return a;
    }
}
