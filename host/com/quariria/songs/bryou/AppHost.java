/*
 * The app's host under Robolectric. It plays Android's part for the app's services, which
 * Robolectric runs none of: it creates, starts, binds and destroys them as the system would. It
 * also plays the device's part: mounted storage, the media store (MediaStoreStandIn) and the media
 * decoder, to which it tells what each track holds, its length read from the sound file itself.
 */
package com.quariria.songs.bryou;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

final class AppHost {
    static final File MEDIA = new File("stubs/media");
    /** What the decoder finds in the tracks' tags: address, artist, album, year. */
    static final String[][] TAGS = {
            {"audio/morning_bell.wav", "Bell Ringers", "Daybreak", "2024"},
            {"audio/evening_chime.wav", "Chime Ensemble", "Dusk", "2023"},
            {"http://localhost:8765/media/river_song.wav", "River Band", "Currents", "2022"},
    };
    private static final int LIVE_MILLIS = 3600000;

    final Application app = RuntimeEnvironment.getApplication();
    final MediaStoreStandIn mediaStore;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;
    ActivityController<Audio588017> controller;

    AppHost() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // An asset is known to the decoder by where it lies in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] files = app.getResources().getStringArray(R.array.Audio588017_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audio588017_track_types);
        for (int i = 0; i < files.length; i++) {
            DataSource source;
            int millis;
            if ("live".equals(types[i])) {
                source = DataSource.toDataSource(files[i]);
                millis = LIVE_MILLIS;
            } else if ("local".equals(types[i])) {
                AssetFileDescriptor asset = app.getAssets().openFd(files[i]);
                source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                try (InputStream in = asset.createInputStream()) {
                    millis = wavMillis(in.readNBytes(44), asset.getLength());
                }
            } else {
                byte[] file = Files.readAllBytes(new File(MEDIA, files[i].substring(files[i].lastIndexOf('/') + 1)).toPath());
                source = DataSource.toDataSource(files[i]);
                millis = wavMillis(file, file.length);
                // The same sound once it is downloaded to the cache.
                AudioCacheMap cache = new AudioCacheMap(null);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(cache.makePath(files[i]))),
                        new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
            for (String[] tags : TAGS) {
                if (tags[0].equals(files[i])) {
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[1]);
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[2]);
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[3]);
                }
            }
        }
        // Bound services are created before their first client connects.
        bind(AudioService.class, "com.quariria.songs.bryou.audio.action.START",
                "com.quariria.songs.bryou.audio.action.PLAY");
        bind(AudioCacheService.class, "com.quariria.songs.bryou.AudioCache.action.START");
    }

    /** The length of a WAV sound: its data after the 44-byte header, at the header's byte rate. */
    private static int wavMillis(byte[] header, long length) {
        int byteRate = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return (int) ((length - 44) * 1000 / byteRate);
    }

    /** Creates a bound service and connects the app's bind intents, one per action, to it. */
    private void bind(Class<? extends Service> cls, String... actions) {
        ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
        services.put(cls.getName(), service);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.get().onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = services.get(cls.getName());
        return service == null ? null : (T) service.get();
    }

    /**
     * Destroys each service that stopped itself after its last intent, then hands each intent the
     * app started to its service, creating the service first if needed.
     */
    private void deliverStartedServices() throws ClassNotFoundException {
        for (String name : services.keySet().toArray(new String[0])) {
            Service service = services.get(name).get();
            Integer lastStartId = lastStartIds.get(name);
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf() && lastStartId != null
                    && (shadowOf(service).getStopSelfId() == lastStartId
                    || shadowOf(service).getStopSelfResultId() == lastStartId)) {
                services.remove(name).destroy();
            }
        }
        // Robolectric lists the intents the app binds with among the started ones; the app binds
        // with START actions, which its services take as no-ops.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            lastStartIds.put(name, ++startId);
            service.get().onStartCommand(intent, 0, startId);
        }
    }

    /** Runs the main thread and the services until done says so; false if timeoutMillis passes first. */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
    }

    /**
     * Closes the screen through its pause and stop, as Android does, lets the services end the
     * work they were given, and destroys them, so that none of them still runs or answers
     * broadcasts after the test.
     */
    void shutdown() throws Exception {
        if (controller != null) {
            controller.close();
        }
        runUntil(() -> shadowOf(app).peekNextStartedService() == null
                && services.values().stream().noneMatch(service -> service.get() instanceof IntentService), 10000);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** Starts the screen as the launcher does and waits until its track list shows. */
    Audio588017 launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio588017.class);
        controller = Robolectric.buildActivity(Audio588017.class, launcher).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        runUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount()
                && list.getChildCount() > 0, 10000);
        return controller.get();
    }

    private static String text(View screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private String drawn(ImageView view) {
        String drawable = app.getResources().getResourceEntryName(
                shadowOf(view.getDrawable()).getCreatedFromResId());
        PorterDuffColorFilter filter = (PorterDuffColorFilter) view.getColorFilter();
        return drawable + (filter == null ? "" : String.format(" #%08X", filter.getColor()));
    }

    /** What the screen shows, one line a thing. */
    String describeScreen(Audio588017 activity) {
        View screen = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        out.append("track: ").append(text(screen, R.id.track_title)).append('\n');
        out.append("time: ").append(text(screen, R.id.time_current)).append(" / ")
                .append(text(screen, R.id.time_total)).append('\n');
        out.append("play: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                .append(", pause: ").append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                .append('\n');
        out.append("shuffle: ").append(drawn(screen.findViewById(R.id.indicator_shuffle))).append('\n');
        out.append("repeat: ").append(drawn(screen.findViewById(R.id.indicator_repeat))).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("row ").append(i).append(": ").append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Draws the screen into a PNG file. */
    void screenshot(Audio588017 activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
