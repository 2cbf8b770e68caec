package com.mivorio.dev850235.app1033414;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (GUIDE decision 7): opens one page under Robolectric from its launcher
 * intent, prints what the screen shows and writes a screenshot to target/PAGE.png.
 *
 *   mvn -q test -Dtest=StartPage -Dpage=Audio594036
 *
 * The page defaults to Audio593685. Robolectric stands in for the device, and its media
 * shadows answer only for data sources registered beforehand (GUIDE decision 9), so this
 * registers every track of the page's resource arrays first. Robolectric also only records
 * startService and bindService, so a small host here runs the app's services as a device would.
 * Left out of the plain test run (surefire excludes it in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartPage {

    /** Length given to every registered track, in milliseconds. */
    static final int TRACK_MILLIS = 180000;
    /** Folder of the bundled audio under the assets folder (Playlist.folder's default). */
    static final String ASSET_FOLDER = "audio";

    @Test
    public void start() throws Exception {
        String page = System.getProperty("page", "Audio593685");
        Activity activity = PageDriver.open(page).activity;

        ActionBar bar = activity.getActionBar();
        System.out.println("== " + page);
        System.out.println("title: " + (bar != null && bar.getTitle() != null ? bar.getTitle() : activity.getTitle()));
        View decor = activity.getWindow().getDecorView();
        printTree(decor, activity.getResources());

        File out = new File(System.getProperty("basedir", "."), "target/" + page + ".png");
        writeScreenshot(decor, out);
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Registers media info (and tags for bundled assets) for each track of the page's arrays
     * PAGE_track_files / PAGE_track_types (Audio594037 and Audio594038 use Audio594036's).
     * Assets are keyed by their offset in the resource package, so that a data source set from
     * getAssets().openFd(...) matches, whichever setDataSource form the app calls.
     */
    static void registerTracks(Context context, String page) {
        String arrays = page.equals("Audio594037") || page.equals("Audio594038") ? "Audio594036" : page;
        Resources res = context.getResources();
        int filesId = res.getIdentifier(arrays + "_track_files", "array", context.getPackageName());
        int typesId = res.getIdentifier(arrays + "_track_types", "array", context.getPackageName());
        if (filesId == 0 || typesId == 0) {
            System.out.println("(no track arrays for " + arrays + ")");
            return;
        }
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "apk@" + offset;
            }
        });
        String[] files = res.getStringArray(filesId);
        String[] types = res.getStringArray(typesId);
        for (int i = 0; i < files.length; i++) {
            String type = i < types.length ? types[i] : "";
            if (type.equals("asset")) {
                registerAsset(context, ASSET_FOLDER + "/" + files[i]);
            } else if (type.equals("folder")) {
                String folder = ASSET_FOLDER + "/" + files[i];
                try {
                    String[] names = context.getAssets().list(folder);
                    for (String name : names != null ? names : new String[0]) {
                        registerAsset(context, folder + "/" + name);
                    }
                } catch (IOException e) {
                    System.out.println("(cannot list assets " + folder + ": " + e + ")");
                }
            } else {
                // a remote file or a live stream: the player streams the uri
                register(DataSource.toDataSource(files[i]), files[i]);
            }
        }
    }

    private static void registerAsset(Context context, String path) {
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(path);
            register(DataSource.toDataSource(afd), path);
            register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), path);
            afd.close();
        } catch (IOException e) {
            System.out.println("(cannot open asset " + path + ": " + e + ")");
        }
    }

    private static void register(DataSource source, String name) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        String title = name.substring(name.lastIndexOf('/') + 1);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(TRACK_MILLIS));
    }

    /**
     * Runs the app's services: each declared service that implements onBind is created up front
     * and its binder handed to Robolectric for bindService; started services are created when
     * first started and get each start intent through onStartCommand. As on a device, a started
     * service that stops itself (stopSelf(), or stopSelf(id) with its latest start id) is
     * destroyed and created afresh at its next start; the bound ones stay, as this host keeps
     * them bound.
     */
    static final class ServiceHost {
        /** The actions a page binds with: none, or one of AudioService's (the play intent doubles as the bind intent). */
        private static final String[] BIND_ACTIONS = {null,
            "com.mivorio.dev850235.app1033414.audio.action.START", "com.mivorio.dev850235.app1033414.audio.action.PLAY",
            "com.mivorio.dev850235.app1033414.audio.action.PAUSE", "com.mivorio.dev850235.app1033414.audio.action.STOP",
            "com.mivorio.dev850235.app1033414.audio.action.PREV", "com.mivorio.dev850235.app1033414.audio.action.NEXT"};
        private final Application app;
        private final Map<String, Service> running = new HashMap<String, Service>();
        private final Set<String> bound = new HashSet<String>();
        private final Map<String, Integer> lastStartId = new HashMap<String, Integer>();
        private int startId;
        private int bindsSeen;

        ServiceHost(Application app) throws Exception {
            this.app = app;
            // The app's statics outlive a test in Robolectric's class loader: a broadcast manager
            // made for an earlier test's application is dropped, and the cache-map registry
            // starts empty, as in a new process.
            Class<?> broadcasts = Class.forName("android.support.v4.content.LocalBroadcastManager");
            Object manager = staticField(broadcasts, "mInstance").get(null);
            if (manager != null && staticField(broadcasts, "mAppContext").get(manager) != app) {
                staticField(broadcasts, "mInstance").set(null, null);
            }
            staticField(AudioCacheService.class, "cacheMaps").set(null, null);
            bindsSeen = bindsMade();
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared != null ? declared : new ServiceInfo[0]) {
                Class<?> type = Class.forName(info.name);
                if (type.getMethod("onBind", Intent.class).getDeclaringClass().getName().startsWith("android.")) {
                    continue;
                }
                ComponentName component = new ComponentName(info.packageName, info.name);
                bound.add(info.name);
                IBinder binder = service(component).onBind(new Intent().setComponent(component));
                // Robolectric matches a bind by action and component (extras aside)
                for (String action : BIND_ACTIONS) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action).setComponent(component), component, binder);
                }
            }
        }

        private Service service(ComponentName component) throws Exception {
            Service service = running.get(component.getClassName());
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(type).create().get();
                running.put(component.getClassName(), service);
            }
            return service;
        }

        /**
         * Delivers start intents and lets the loopers run until nothing happens for a while.
         * Robolectric records each bindService intent among the started ones too; a device
         * would not start the service for a bind, so one recorded intent per new bind is left
         * out (a bind intent without action first, else the last one of its kind).
         */
        void settle() throws Exception {
            int quiet = 0;
            for (int round = 0; round < 100 && quiet < 5; round++) {
                List<Intent> starts = new ArrayList<Intent>();
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    starts.add(next);
                }
                int binds = bindsMade();
                for (int k = bindsSeen; k < binds; k++) {
                    int drop = -1;
                    for (int i = starts.size() - 1; i >= 0; i--) {
                        if (isBindIntent(starts.get(i))) {
                            if (starts.get(i).getAction() == null) {
                                drop = i;
                                break;
                            }
                            drop = drop < 0 ? i : drop;
                        }
                    }
                    if (drop >= 0) {
                        starts.remove(drop);
                    }
                }
                bindsSeen = binds;
                boolean busy = !starts.isEmpty();
                for (Intent start : starts) {
                    ComponentName component = start.getComponent();
                    if (component == null) {
                        ResolveInfo info = app.getPackageManager().resolveService(start, 0);
                        if (info == null) {
                            continue;
                        }
                        component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                    }
                    deliver(component.getClassName(), service(component), start);
                }
                destroyStopped();
                if (!shadowOf(Looper.getMainLooper()).isIdle() || backgroundBusy()) {
                    busy = true;
                }
                shadowOf(Looper.getMainLooper()).idle();
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(20);
            }
        }

        /** A stopSelf() without an id, made while handling the start, stops the service at once. */
        private void deliver(String name, Service service, Intent start) throws Exception {
            ShadowService shadow = shadowOf(service);
            int stopSelfId = shadow.getStopSelfId();
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            lastStartId.put(name, ++startId);
            service.onStartCommand(start, 0, startId);
            if (!bound.contains(name) && shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
                destroy(name);
            }
        }

        /** Destroys each started service that called stopSelf(id) with its latest start id. */
        private void destroyStopped() {
            for (String name : new ArrayList<String>(running.keySet())) {
                ShadowService shadow = shadowOf(running.get(name));
                if (!bound.contains(name) && shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.get(name)) {
                    destroy(name);
                }
            }
        }

        private void destroy(String name) {
            running.remove(name).onDestroy();
            lastStartId.remove(name);
        }

        /** Every bind made so far: connections still bound and those unbound since. */
        private int bindsMade() {
            return shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
        }

        /** A playlist manager's worker or an AsyncTask is still at work. */
        private static boolean backgroundBusy() {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();
                if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                        && thread.getState() == Thread.State.RUNNABLE) {
                    return true;
                }
            }
            return false;
        }

        private static java.lang.reflect.Field staticField(Class<?> type, String name) throws Exception {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        private boolean isBindIntent(Intent intent) {
            return intent.getComponent() != null && bound.contains(intent.getComponent().getClassName())
                    && Arrays.asList(BIND_ACTIONS).contains(intent.getAction());
        }
    }

    /** Visible text and buttons in tree order (RecyclerView rows are children like any other). */
    private static void printTree(View view, Resources res) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ImageButton) {
            System.out.println("[image button " + idName(view, res) + "]");
        } else if (view instanceof Button) {
            System.out.println("[button " + idName(view, res) + "] " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), res);
            }
        }
    }

    private static String idName(View view, Resources res) {
        if (view.getId() == View.NO_ID) {
            return "no id";
        }
        try {
            return res.getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    private static void writeScreenshot(View decor, File out) throws IOException {
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width == 0 || height == 0) {
            width = decor.getResources().getDisplayMetrics().widthPixels;
            height = decor.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        OutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
    }
}
