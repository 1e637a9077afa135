package com.quatetix.cast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start (./cast start): Robolectric plays Android's part. It launches MainActivity, keeps the
 * main looper running in real time, saves a PNG of the screen at start and on "shot", and passes
 * key names read from standard input (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER,
 * BACK...) to the activity. It ends when the app closes itself or at end of input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealTimeAudioTrack.class)
public class AppLauncher {
    private static final String EOF = "\u0000eof";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHarness app = new AppHarness();
        ActivityController<MainActivity> controller = app.launch();
        MainActivity activity = controller.get();
        System.out.println("Portal: " + AppHarness.base(activity));
        AppHarness.run(1500);
        shot(activity, 0);

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) {
            }
            input.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        int shots = 1;
        while (!activity.isFinishing()) {
            AppHarness.run(30);
            String line = input.poll();
            if (line == null || line.isEmpty()) continue;
            if (line.equals(EOF)) break;
            if (line.equals("shot")) {
                shot(activity, shots++);
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + line);
            if (code == KeyEvent.KEYCODE_UNKNOWN) {
                System.out.println("unknown key " + line);
            } else {
                AppHarness.key(activity, code);
            }
        }
        System.out.println(activity.isFinishing() ? "The app closed itself." : "End of input.");
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private static void shot(MainActivity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
