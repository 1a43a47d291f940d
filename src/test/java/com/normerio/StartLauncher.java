package com.normerio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README; not part of the test run): runs the server stand-in, launches Root as Android does and,
 * with -Dlang=XX, taps that language in Root's list and then the drawer's Home row. What the screen shows is
 * written under target/start: its visible texts (screen.txt) and a picture (screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {
    private static final String CODES = "ar de en es fr id it pl pt th tr ru vi zh";

    @Test
    public void start() throws Exception {
        // Robolectric's native graphics aborts the JVM when covers decode on several threads at once
        AppHelper.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
        StandIn.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = Robolectric.buildActivity(Root.class).setup().get();
        String lang = System.getProperty("lang", "").toLowerCase();
        if (!lang.isEmpty()) {
            int position = CODES.indexOf(lang) / 3;
            ListView list = screen.findViewById(R.id.lstAnime);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
            Intent main = StandIn.nextStarted(screen);
            if (main != null) {
                screen = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
                StandIn.tapRow(StandIn.findList(screen.findViewById(R.id.navigation_drawer)), 0);
                RecyclerView home = screen.findViewById(R.id.animeList);
                StandIn.await(() -> home != null && home.getAdapter() != null && home.getAdapter().getItemCount() > 1);
                // the drawer's closing slide and the covers' posts, as a second on the screen plays them
                StandIn.settle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        write(screen);
    }

    private static void write(Activity screen) throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        View root = screen.getWindow().getDecorView();
        StandIn.layout(root);
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            out.println(screen.getClass().getName());
            texts(root, out);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // a first frame lets a sliding drawer reach where the played second left it; the second is the picture
        root.draw(new Canvas(bitmap));
        StandIn.layout(root);
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("The screen is in " + dir.getAbsolutePath() + " (screen.txt, screen.png)");
    }

    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
