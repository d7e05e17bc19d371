package com.zenritec.rave.ife.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.TermsActivity;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.server.ServerConfig;

import cabin.server.CabinServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The Android host's part, under Robolectric: launches the manifest's LAUNCHER activity, starts
 * each activity the app asks for, creates the services it starts (those it binds, Robolectric
 * creates with robolectric.bindRealServices; one instance for both), runs the main looper
 * while requests are under way, and for every screen reached writes a PNG to target/screens and
 * prints the screen's visible texts. Activities the app can't host (system settings, browser) are
 * kept in {@link #external}. As the window and activity managers do, it gives the activity in
 * front window focus and surfaces, brings back the one below when it finishes, with its result,
 * and it plays the device's decoder for android.media.MediaPlayer. As a JUnit rule it starts, for
 * each test, the replacement cabin server with rave.config pointing at it, and ends after the test
 * what it started.
 */
public class AppHost extends ExternalResource {
    public final List<Intent> external = new ArrayList<Intent>();
    public Activity current;
    /** The replacement cabin server, started for each test and stopped after it. */
    public CabinServer server;
    /** The activities of the task, the one in front first. */
    private final Deque<ActivityController<Activity>> stack = new ArrayDeque<ActivityController<Activity>>();
    private final Map<Intent.FilterComparison, Integer> requestCodes = new HashMap<Intent.FilterComparison, Integer>();
    /**
     * The services the app started, by type, as Robolectric's records of bound services
     * (robolectric.bindRealServices): the system keeps one instance of a service for its starts and
     * its binds, and a started service is held as a connection holds it.
     */
    private final Map<Class<? extends Service>, Object> services = new HashMap<Class<? extends Service>, Object>();
    private static final ServiceConnection STARTED = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private final Application app = RuntimeEnvironment.getApplication();
    private int screens;
    private long clock = System.currentTimeMillis();

    /** The downloads the host runs, by id, with the time it reports each complete. */
    private final Map<Long, Long> downloads = new HashMap<Long, Long>();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::decode);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Writes the app's settings file rave.config to external storage and makes the app read it. */
    public static void writeRaveConfig(String elements) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "rave.config");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("<RaveWirelessConfig>" + elements + "</RaveWirelessConfig>").getBytes(StandardCharsets.UTF_8));
        }
        Field config = ServerConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }

    /** Writes rave.config pointing the app at the replacement server: ServerUrl, and PairingDomain when its pairing part runs. */
    public static void pointAt(CabinServer server) throws Exception {
        writeRaveConfig("<ServerUrl>" + server.host() + "</ServerUrl>"
                + (server.pairingDomain() == null ? "" : "<PairingDomain>" + server.pairingDomain() + "</PairingDomain>"));
    }

    /** Launches the LAUNCHER activity as the home screen does, and follows the app for a while. */
    public Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return run(2000);
    }

    /** Launches the app and follows it to the main screen, agreeing to the terms where they show. */
    public Activity launchToMain(long ms) throws Exception {
        if (launch() instanceof TermsActivity) {
            current.findViewById(R.id.rw_terms_agree_button).performClick();
        }
        return runUntil(ms, () -> current instanceof MainActivity);
    }

    /**
     * Runs the main looper for up to ms milliseconds of wall time, hosting what the app asks for,
     * and returns the activity in front. The looper's clock goes with the wall clock, so the app's
     * delayed work runs when it would on a device.
     */
    public Activity run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - clock), TimeUnit.MILLISECONDS);
            clock = now;
            hostRequests();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return current;
    }

    /** Lets ms of the app's time pass at once (for its long timers), then runs a little. */
    public Activity pass(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        return run(100);
    }

    /** Runs until the check holds (or ms pass), then shows the screen; the check must hold. */
    public Activity runUntil(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds() && System.currentTimeMillis() < end) {
            run(20);
        }
        show();
        if (!check.holds()) {
            throw new AssertionError("not reached in " + ms + " ms; in front: " + current);
        }
        return current;
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Ends what this host started, as the system would: its activities are finished and destroyed,
     * the services it started destroyed, and those the activities bound are unbound and destroyed.
     */
    public void end() {
        for (ActivityController<Activity> activity : stack) {
            activity.close();
        }
        stack.clear();
        for (Class<? extends Service> type : new ArrayList<Class<? extends Service>>(services.keySet())) {
            stopped(type);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the replacement cabin server of this test and points the app at it. */
    @Override
    protected void before() throws Exception {
        server = CabinServer.start();
        pointAt(server);
    }

    @Override
    protected void after() {
        end();
        server.stop();
    }

    private void hostRequests() throws Exception {
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(app).getNextStartedActivityForResult()) != null) {
            requestCodes.put(new Intent.FilterComparison(forResult.intent), forResult.requestCode);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getAction() == null) {
                // a bindService, which Robolectric lists too; it hosts what is bound (robolectric.bindRealServices)
                continue;
            }
            Class<? extends Service> type = serviceClass(next);
            if (!services.containsKey(type)) {
                services.put(type, started(next.getComponent()));
            }
            service(type).onStartCommand(next, 0, 1);
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            stopped(serviceClass(next));
        }
        hostDownloads();
        // a stream the decoder can't read fails while it prepares, as on a device
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.PREPARING && player.getMediaInfo().getPreparationDelay() < 0) {
                player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            }
        }
        if (current != null && current.isFinishing() && stack.peek() != null && stack.peek().get() == current) {
            back();
        }
    }

    private void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        @SuppressWarnings("unchecked")
        ActivityController<Activity> next = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(component.getClassName()), intent).create();
        if (next.get().isFinishing()) {
            // as Android does, an activity that finishes in onCreate is destroyed at once
            next.destroy();
            return;
        }
        ActivityController<Activity> previous = stack.peek();
        if (previous != null) {
            previous.windowFocusChanged(false).pause();
        }
        stack.push(next);
        current = next.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
        surfaces(current, true);
        if (previous != null) {
            surfaces(previous.get(), false);
            previous.stop();
        }
        // the activities below that finished, or all of them for a new cleared task, go
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<Activity> below : new ArrayList<ActivityController<Activity>>(stack)) {
            if (below != next && (clearTask || below.get().isFinishing())) {
                below.close();
                stack.remove(below);
            }
        }
        show();
    }

    /**
     * The activity in front finished: as Android does, the one below (if any) comes back, restarted,
     * with the result if it asked for one, and resumed; the finished one is stopped and destroyed.
     */
    private void back() throws Exception {
        ActivityController<Activity> done = stack.pop();
        Activity finished = done.get();
        done.windowFocusChanged(false).pause();
        ActivityController<Activity> below = stack.peek();
        if (below != null) {
            below.restart();
            Integer requestCode = requestCodes.remove(new Intent.FilterComparison(finished.getIntent()));
            if (requestCode != null && requestCode >= 0) {
                shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            }
            current = below.resume().windowFocusChanged(true).get();
            surfaces(current, true);
        }
        surfaces(finished, false);
        done.stop().destroy();
        show();
    }

    /** The window's surfaces, as the window manager makes them for a window in front and drops them. */
    public static void surfaces(Activity activity, boolean created) {
        List<SurfaceView> views = new ArrayList<SurfaceView>();
        collect(activity.getWindow().getDecorView(), SurfaceView.class, views);
        for (SurfaceView view : views) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * The system's part of DownloadManager: it fetches each newly enqueued URL into a file and
     * reports it running with its size and file; 1.5 s later (the app's progress poll runs once)
     * it reports it successful, or failed at once, and sends ACTION_DOWNLOAD_COMPLETE with the id.
     */
    private void hostDownloads() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                DownloadManager.Request request = shadowOf(manager).getRequest(id);
                ShadowDownloadManager.ShadowRequest download = shadowOf(request);
                if (download.getStatus() == 0) {
                    fetch(request, download, id);
                } else if (download.getStatus() == DownloadManager.STATUS_RUNNING && System.currentTimeMillis() >= downloads.get(id)) {
                    download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                }
            }
        }
    }

    private void fetch(DownloadManager.Request request, ShadowDownloadManager.ShadowRequest download, long id) {
        File file = new File(app.getCacheDir(), "downloads/" + id + "-" + download.getUri().getLastPathSegment());
        file.getParentFile().mkdirs();
        download.setTotalSize(-1); // unknown, as a device reports it
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
            if (http.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            try (InputStream in = http.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            download.setTotalSize(http.getContentLengthLong());
            download.setBytesSoFar(file.length());
            request.setDestinationUri(Uri.fromFile(file));
            download.setStatus(DownloadManager.STATUS_RUNNING);
            downloads.put(id, System.currentTimeMillis() + 1500);
        } catch (IOException e) {
            download.setStatus(DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** The service of this type the host runs, or null. */
    public <T extends Service> T service(Class<T> type) {
        return services.containsKey(type) ? type.cast(ReflectionHelpers.getField(services.get(type), "service")) : null;
    }

    /** Robolectric's records of bound services, by component. */
    private static Map<ComponentName, Object> boundServices() {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        return ReflectionHelpers.getField(bound, "records");
    }

    /** The record of the bound service, or a new one with the service created, now held as started. */
    private static Object started(ComponentName component) throws ClassNotFoundException {
        Object record = boundServices().get(component);
        if (record == null) {
            record = ReflectionHelpers.callConstructor(Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord"),
                    ReflectionHelpers.ClassParameter.from(ComponentName.class, component));
            ReflectionHelpers.callInstanceMethod(record, "create");
            boundServices().put(component, record);
        }
        ReflectionHelpers.<Set<ServiceConnection>>getField(record, "connections").add(STARTED);
        return record;
    }

    /** The service is no longer started: as the system does, it is destroyed unless a connection still binds it. */
    private void stopped(Class<? extends Service> type) {
        Object record = services.remove(type);
        if (record == null) {
            return;
        }
        Set<ServiceConnection> connections = ReflectionHelpers.getField(record, "connections");
        connections.remove(STARTED);
        if (connections.isEmpty()) {
            boundServices().remove(ReflectionHelpers.<ComponentName>getField(record, "component"));
            ReflectionHelpers.callInstanceMethod(record, "unbindAndDestroy");
        }
    }

    /** Another app takes or gives back the audio focus (an AudioManager.AUDIOFOCUS_* change). */
    public void audioFocusChange(int change) throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        run(100);
    }

    /**
     * The device's decoder for android.media.MediaPlayer, as far as the app sees it: it reads the
     * source, and a stream it can read (an MP4 or a WAV) prepares with the duration its header
     * gives; one it can't read never prepares (hostRequests reports the error).
     */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        int duration = durationMs(ReflectionHelpers.<String>getField(source, "dataSource"));
        return new ShadowMediaPlayer.MediaInfo(duration, duration > 0 ? 50 : -1);
    }

    /** The duration an MP4's mvhd box or a WAV's header gives, or -1 when the source is neither. */
    private static int durationMs(String uri) {
        try (InputStream in = new URL(uri).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray());
            if (data.limit() > 44 && data.getInt(0) == 0x52494646 && data.getInt(8) == 0x57415645) { // RIFF, WAVE
                data.order(ByteOrder.LITTLE_ENDIAN);
                return (int) (data.getInt(40) * 1000L / data.getInt(28));
            }
            for (int i = 4; i + 36 < data.limit(); i++) {
                if (data.get(i) == 'm' && data.get(i + 1) == 'v' && data.get(i + 2) == 'h' && data.get(i + 3) == 'd') {
                    boolean version1 = data.get(i + 4) == 1;
                    long scale = data.getInt(i + (version1 ? 24 : 16)) & 0xffffffffL;
                    long units = version1 ? data.getLong(i + 28) : data.getInt(i + 20) & 0xffffffffL;
                    return scale == 0 ? -1 : (int) (units * 1000 / scale);
                }
            }
        } catch (IOException | RuntimeException e) {
            // not readable
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    }

    /** On the main screen, opens the side menu with its button and picks the row with this text. */
    public void openPage(String text) throws Exception {
        tap(current.findViewById(R.id.rw_action_bar_menu_button_fl));
        ListView rows = (ListView) ((FragmentActivity) current).getSupportFragmentManager()
                .findFragmentById(R.id.rw_slide_menu_fragment_holder).getView();
        for (int row = 0; row < rows.getCount(); row++) {
            if (rows.getAdapter().getItem(row) instanceof Category && text.equals(((Category) rows.getAdapter().getItem(row)).text)) {
                clickItem(rows, row);
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    /** A tap on the list's item at position, and time for what it starts. */
    public void clickItem(AdapterView<?> list, int position) throws Exception {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        run(600);
        show();
    }

    /** A finger down and up on the view, for views that act on touches rather than clicks. */
    public void tap(View view) throws Exception {
        drag(view, 1, 1, 1);
    }

    /** A finger down at (fromX, y) of the view, moved to toX, and up there. */
    public void drag(View view, float fromX, float toX, float y) throws Exception {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (toX != fromX) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
        run(200);
        show();
    }

    /**
     * A finger down and up on the screen in front, in the middle of where the view is drawn; a
     * view drawn off the screen gets nothing.
     */
    public void tapWhereDrawn(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        drag(view.getRootView(), x, x, at[1] + view.getHeight() / 2f);
    }

    /** The list of the drop-down popup that shows (a Spinner's), or null. */
    public ListView popupList() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? (ListView) popup.getContentView() : null;
    }

    /** The dialog in front, if one shows. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Writes the screen in front (and its dialog) as a PNG and prints its visible texts. */
    public void show() throws Exception {
        if (current == null) {
            return;
        }
        String name = String.format("%02d-%s", ++screens, current.getClass().getSimpleName());
        List<String> texts = texts();
        View root = current.getWindow().getDecorView();
        Dialog dialog = dialog();
        File dir = new File("target/screens");
        dir.mkdirs();
        writePng(root, new File(dir, name + ".png"));
        if (dialog != null) {
            writePng(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
        }
        System.out.println("screen " + name + ": " + texts);
    }

    /** The user leaves the app and comes back: the activity in front is stopped, then restarted and resumed. */
    public void leaveAndReturn() throws Exception {
        ActivityController<Activity> front = stack.peek();
        front.windowFocusChanged(false).pause();
        surfaces(current, false);
        front.stop();
        run(200);
        front.restart().resume().windowFocusChanged(true);
        surfaces(current, true);
        run(200);
        show();
    }

    /** The first view of this type in the dialog in front, else in the screen in front; or null. */
    public <T extends View> T viewOf(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect((dialog() != null ? dialog().getWindow() : current.getWindow()).getDecorView(), type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The visible texts of the screen in front and of its dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        collectTexts(current.getWindow().getDecorView(), texts);
        if (dialog() != null) {
            collectTexts(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
