package logging.core;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

/**
 * The app's logger: every line goes through Timber, so the planted trees decide where it ends up.
 */
public class AppLogger {

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void debug(Throwable t, String message) {
        Timber.d(t, message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void info(Throwable t, String message) {
        Timber.i(t, message);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void warn(Throwable t, String message) {
        Timber.w(t, message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void error(Throwable t, String message) {
        Timber.e(t, message);
    }

    /**
     * Appends one line to rave.log on external storage, beside rave.config.
     */
    public static void appendToFile(String line) {
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "rave.log"), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Timber.w(e, "log file not written");
        }
    }
}
