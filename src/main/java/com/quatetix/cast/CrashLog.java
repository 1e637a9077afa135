/*
 * Records exception reports as text files for later display. install chains a default
 * uncaught-exception handler that writes a crash report before passing the exception on. write and
 * warn share writeFile, which builds the report, logs it, stores it under the app's internal
 * diagnostics folder and, when external app storage exists, copies it there too. hasCrash, read
 * and clear act only on the internal crash file, so a later launch can detect, show and discard
 * the last crash.
 */
package com.quatetix.cast;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashLog {
    private static final String TAG = "AuroraCast";
    private static final String FILE_NAME = "last_crash.txt";

    private CrashLog() {
    }

    public static void install(Context context) {
        try {
            final Context appContext = context.getApplicationContext();
            // The handler in place before this call is captured so the new one can hand the
            // exception on; calling install twice would wrap the first wrapper and write each
            // crash twice.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                write(appContext, "uncaught:" + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    // With no earlier handler to defer to, the process is killed outright so it
                    // does not keep running after an uncaught exception.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public static void write(Context context, String where, Throwable throwable) {
        writeFile(context, where, throwable, true);
    }

    public static void warn(Context context, String where, Throwable throwable) {
        writeFile(context, where, throwable, false);
    }

    /**
     * Every failure is swallowed so reporting never throws back into its caller, which matters
     * most inside the uncaught handler; a null context or throwable writes nothing at all.
     */
    private static void writeFile(Context context, String where, Throwable throwable, boolean crash) {
        if (context == null || throwable == null) {
            return;
        }
        try {
            String text = buildText(context, where, throwable);
            Log.e(TAG, text);
            File out = file(context, crash);
            File parent = out.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // FileOutputStream without the append flag truncates, so each file keeps only the most
            // recent report of its kind.
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // getExternalFilesDir can return null when shared storage is unavailable, leaving only
            // the internal copy.
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                File copy = new File(external, crash ? "aurora-crash.txt" : "aurora-warning.txt");
                try (FileOutputStream stream = new FileOutputStream(copy)) {
                    stream.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static String buildText(Context context, String where, Throwable throwable) {
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        writer.println("投屏王 Cast King crash report");
        writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        writer.println("where: " + where);
        writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
        writer.println("android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        try {
            // A failed package lookup drops only this line, not the rest of the report.
            writer.println("app: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable ignored) {
        }
        // The thread running buildText, which for an uncaught exception is the thread that threw,
        // since the default handler runs there.
        writer.println("thread: " + Thread.currentThread().getName());
        writer.println();
        throwable.printStackTrace(writer);
        writer.flush();
        return buffer.toString();
    }

    public static boolean hasCrash(Context context) {
        try {
            File file = file(context);
            // An empty file counts as no crash; warnings are never consulted here.
            return file.isFile() && file.length() > 0L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String read(Context context) {
        try {
            File file = file(context);
            if (!file.isFile()) {
                return "";
            }
            // The buffer is capped at 512 KiB, e.g. a 600000-byte file gets a 524288-byte buffer
            // and the rest is never read.
            byte[] data = new byte[(int) Math.min(file.length(), 512 * 1024)];
            try (FileInputStream stream = new FileInputStream(file)) {
                // Only the bytes returned by this single read call are decoded.
                int count = stream.read(data);
                if (count <= 0) {
                    return "";
                }
                return new String(data, 0, count, StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void clear(Context context) {
        try {
            // Deletes only the internal crash file; the warning file and the external copies stay.
            File file = file(context);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    private static File file(Context context) {
        return file(context, true);
    }

    private static File file(Context context, boolean crash) {
        // Both kinds live in filesDir/diagnostics, and the crash flag picks last_crash.txt or
        // last_warning.txt.
        File root = new File(context.getFilesDir(), "diagnostics");
        return new File(root, crash ? FILE_NAME : "last_warning.txt");
    }
}
