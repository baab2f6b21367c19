/*
 * Stand-in for a phone's launcher: starts the stub server as the HTTP proxy, launches an Activity
 * of the app (the start page unless another is named, with key=value extras, whole numbers as
 * int extras), runs its looper while the server's answers arrive, prints what the screen shows and
 * saves a picture of it under target/.
 *
 * Start: bin/run stubs.PhoneLauncher [ACTIVITY_CLASS [key=value ...]]
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.duohuo.magappx.common.view.PageDotView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PhoneLauncher {
    @Test
    public void launch() throws Exception {
        String[] args = System.getProperty("host.args", "").trim().split("\\s+");
        String name = args[0].isEmpty() ? "net.duohuo.magappx.main.HomeActivity" : args[0];
        Intent intent = new Intent();
        for (int i = 1; i < args.length; i++) {
            String key = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(args[i].indexOf('=') + 1);
            if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        StubServer server = StubServer.startAsProxy(0);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            // Unlike on a device, Robolectric's paused main looper runs posted work only when its
            // clock is advanced. Each idleFor moves it on 20 ms, and the real sleep gives the
            // server's threads time to post their answers.
            for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("screen: " + name);
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // images fade in from their first drawing: draw, let the fade run, draw again
            root.draw(new Canvas(bitmap));
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen-" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getPath());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof PageDotView && ((PageDotView) view).getChildCount() > 0) {
            System.out.println("  slides: " + ((PageDotView) view).getChildCount());
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            System.out.println("  list items: " + list.getAdapter().getItemCount() + ", on screen: " + list.getChildCount());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
