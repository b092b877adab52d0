package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs one of the four audio screens under Robolectric the way Android joins it: the screen's
 * bindService reaches a real AudioService and AudioCacheService, every service it or they start is
 * taken from the started-service list and run for real, and broadcasts reach the registered
 * receivers. Parameterised by the screen class and its file prefix ("Audio224376" names
 * Audio224376_playlist.json, Audio224376_cache.dat and the screen's asset folder). Its view helpers
 * act on the screen shown now (after a recreation, the new one) and let what they started run.
 */
final class ScreenTestSupport<A extends Activity> {
    static final String P = "com.mivorio.dev585695.app703883.";
    /** Every track "plays" for 3:05 in Robolectric's media player. */
    static final int DURATION = 185_000;

    final Application app = RuntimeEnvironment.getApplication();
    final Class<A> screenClass;
    final String prefix;
    ActivityController<A> controller;
    A screen;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private int startId;

    ScreenTestSupport(Class<A> screenClass, String prefix) {
        this.screenClass = screenClass;
        this.prefix = prefix;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), true);
        bind(new Intent(app, AudioCacheService.class), false);
    }

    /**
     * Answers the screen's bindService for the intent with the real service's binder; byDefault
     * answers any other bind intent (a screen binding AudioService with its PLAY intent) so too.
     */
    private void bind(Intent intent, boolean byDefault) {
        ComponentName name = intent.getComponent();
        IBinder binder = service(name.getClassName()).onBind(intent);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        if (byDefault) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
    }

    /** The running service of that class, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        return (S) service(serviceClass.getName());
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }).get();
    }

    AudioService audioService() {
        return service(AudioService.class);
    }

    /** The asset folder of the screen's tracks, as its builder names it. */
    String folder() {
        return prefix + "/playlist_703883_585695_" + prefix.substring("Audio".length());
    }

    /** Writes the playlist as the screen's saved playlist file, to be loaded when it opens. */
    void writePlaylist(Playlist playlist) throws IOException {
        new Playlist.PlaylistFile(playlist).write(app, prefix + "_playlist.json");
    }

    /** A playlist of the screen's folder; each track is {file, title, description, type}. */
    Playlist playlist(String[]... tracks) {
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = tracks[i][c];
            }
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = folder();
        return builder.addTracks(columns[0], columns[1], columns[2], columns[3]).build();
    }

    /** The playlist the screens are opened on: an asset, a remote file and a stream, the last two at base. */
    Playlist savedPlaylist(String base) {
        return playlist(new String[] {"sample.mp3", "Sample", "Asset tone", "asset"},
                new String[] {base + "/song.mp3", "Remote", "", "remote"},
                new String[] {base + "/stream", "Live", "On air", "stream"});
    }

    /** Creates, starts and resumes the screen, as the launcher does; nothing it started has run. */
    A launch() {
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        return screen;
    }

    /** Launches the screen and lets everything it started run. */
    A open() {
        launch();
        settle();
        return screen;
    }

    /** Starts a loopback server answering path with body; returns its base URL. */
    String serve(String path, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves a stream's status page (12 listeners, 45 at peak, 100 at most, 9 unique, 128 kbps,
     * playing "Band - Song"); returns its base URL.
     */
    String serveStreamStatus() throws IOException {
        return serve("/7.html", "<html><body>12,1,45,100,9,128,Band - Song</body></html>");
    }

    void close() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /**
     * Runs the services started so far (bind requests, which Robolectric lists too, excepted),
     * then the background loopers and the main looper; true if anything was started. What they
     * start in turn waits for the next step, even when starting one service idles the main looper
     * and hands on a result that came back early.
     */
    boolean step() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                started.add(intent);
            }
        }
        for (Intent intent : started) {
            service(intent.getComponent().getClassName());
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                drain(looper);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return !started.isEmpty();
    }

    /** Waits until the looper's own thread has handled all that was posted to it so far. */
    private static void drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        if (new Handler(looper).post(done::countDown)) {
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Steps until no service is started any more. */
    void settle() {
        while (step()) {
        }
    }

    /** Steps, waiting for work on real threads (fetch tasks), until done holds (10 s at most). */
    void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets time pass on the main looper (playback, position ticks, blinking). */
    void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** The screen shown now: after a recreation, the new one. */
    private A current() {
        return controller.get();
    }

    View row(int position) {
        return ((RecyclerView) current().findViewById(R.id.recycler)).getChildAt(position);
    }

    TextView rowTitle(int position) {
        return row(position).findViewById(R.id.row_title);
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) current().findViewById(R.id.recycler)).getChildCount(); i++) {
            titles.add(rowTitle(i).getText().toString());
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) current().findViewById(id)).getText().toString();
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int position) {
        row(position).performClick();
        settle();
    }

    void click(int id) {
        current().findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(current()).clickMenuItem(id);
        settle();
    }

    /** Long-presses the row; returns the labels of its context menu. */
    List<String> longPress(int position) {
        row(position).performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Picks the labelled entry of the row's context menu; nothing it starts has run yet. */
    void choose(int position, String label) {
        int index = longPress(position).indexOf(label);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Picks the labelled entry of the row's context menu and lets what it started run. */
    void pick(int position, String label) {
        choose(position, label);
        settle();
    }

    void clickPositive(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Clicks the positive button of the dialog shown last. */
    void clickPositive() {
        clickPositive(ShadowDialog.getLatestDialog());
    }

    /**
     * Turns Shuffle on until the list's top track has moved, then checks that the rows show the
     * list's new order and that the tapped top row plays the track written on it.
     */
    void assertShuffledRowsPlayWhatTheyShow() {
        Playlist list = audioService().getPlaylist();
        String top = rowTitle(0).getText().toString();
        click(R.id.indicator_shuffle);
        while (top.equals(list.getItem(0).title)) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        List<String> order = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            order.add(list.getItem(i).title);
        }
        assertEquals(order, rowTitles());
        tap(0);
        assertEquals(order.get(0), audioService().getCurrentItem().title);
    }

    /**
     * Asks for the track info of the row's asset and rotates the screen before the answer came.
     * Android then prepares the saved progress dialog again before the new screen's list is
     * reloaded (Robolectric leaves that to the test); returns the title the info dialog shows.
     */
    String assetInfoTitleAfterARotationWhileItLoads(int position) throws InterruptedException {
        choose(position, "Track info");
        controller.recreate();
        current().showDialog(3);
        settleUntil(() -> shadowOf(current()).getDialogById(3) == null);
        return text(shadowOf(current()).getDialogById(2), R.id.title_text);
    }

    /** The text of the share the screen started last. */
    String sharedText() {
        Intent share = shadowOf(current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The shuffle and repeat modes every screen keeps. */
    SharedPreferences modes() {
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }
}
