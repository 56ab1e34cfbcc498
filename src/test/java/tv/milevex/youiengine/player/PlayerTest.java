package tv.milevex.youiengine.player;

import android.os.Looper;

import com.prinoza.DeviceTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import tv.milevex.youiengine.CYITextureView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android TV program with a player made as the engine makes it, media served from this machine
 * (example-media/ and what a test adds, by a loopback server on a free port), and the engine
 * stand-in's player lines captured.
 */
public abstract class PlayerTest extends DeviceTest {
    static final int HLS = 0, DASH = 2, OTHER = 3;

    private HttpServer server;
    private final Map<String, byte[]> media = new HashMap<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;
    protected CYIExoPlayer player;

    @Before
    public void startPlayer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            Path file = Paths.get("example-media", path);
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : media.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        out = System.out;
        System.setOut(new PrintStream(printed, true));
        player = new CYIExoPlayer(42);
        settle();
    }

    @After
    public void stopPlayer() {
        System.setOut(out);
        server.stop(0);
    }

    void serve(String path, String body) {
        media.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** The player's lines from the engine stand-in since the last call. */
    List<String> engine() {
        List<String> lines = printed.toString(StandardCharsets.UTF_8).lines()
                .filter(line -> line.startsWith("engine: CYIExoPlayer."))
                .map(line -> line.substring("engine: CYIExoPlayer.".length()))
                .collect(Collectors.toList());
        printed.reset();
        return lines;
    }

    /** The states the engine was told of since the last call, as "playWhenReady state". */
    List<String> states() {
        return engine().stream().filter(line -> line.startsWith("nativeOnPlayerStateChanged"))
                .map(line -> line.replaceAll(".*playWhenReady=(\\w+) state=(\\d+)", "$1 $2"))
                .collect(Collectors.toList());
    }

    /** Lets the main looper run for that long, then waits for the engine to run what it was given. */
    void settle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        CountDownLatch done = new CountDownLatch(1);
        CYITextureView.postToEngineQueue(done::countDown);
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void settle() {
        settle(Duration.ofMillis(20));
    }

    /** Settles until an engine line holds the text (what a thread of the player's sends comes in its time). */
    List<String> awaitEngine(String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 200 && seen.indexOf(text) < 0; i++) {
            Thread.sleep(10);
            settle();
            engine().forEach(line -> seen.append(line).append('\n'));
        }
        return seen.toString().lines().collect(Collectors.toList());
    }

    /** Prepares, and lets the player's 100 ms refresh of what the getters read run. */
    void prepare(String path, int type) {
        player._prepareVideo(url(path), type, 0);
        settle(Duration.ofMillis(100));
    }

    /** _stop waits for the main thread, so the engine calls it from its own thread. */
    void stop() throws InterruptedException {
        Thread engineThread = new Thread(player::_stop);
        engineThread.start();
        while (engineThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            engineThread.join(5);
        }
        settle();
    }
}
