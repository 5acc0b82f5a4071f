/*
 * Test support shared by the Robolectric tests. It provides a local HTTP server answering from the
 * files map and a launcher that sends the connectivity broadcast and waits. It also provides a
 * main-looper pump and a view-to-PNG writer. Tests call serve in setup and fill files before
 * launching, because the activity already fetches during start (Version.init asks for the IP
 * location).
 */
package coronavirus.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;

/** What Android does for the app under Robolectric, and a data server on the settings' port for the tests. */
public class Host {

    /**
     * Tests fill this after serve and before launching; the server threads read it on each
     * request.
     */
    static final Map<String, String> files = new HashMap<>();
    static long delay; // ms before each answer
    private static HttpServer server;

    /**
     * Serves files (path to body) on 127.0.0.1:8765, where the settings point; other paths answer 404. The IP
     * location, kept in static fields across tests, is forgotten so that the next launch looks it up.
     */
    static void serve() throws Exception {
        files.clear();
        delay = 0;
        Version.mLat = Version.mLon = 0;
        // The server is created once per JVM and reused; later calls only reset the state above.
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // A cached pool lets a delayed answer run without holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            String body = files.get(exchange.getRequestURI().getPath());
            // A missing path answers 404 with no body, where -1 tells HttpServer there is none. A
            // 200 carries the exact byte length; for example, "abc" gives 3.
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Starts MapActivity and hands it the connectivity broadcast that Android gives a new receiver. */
    static MapActivity launch() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        return activity;
    }

    /** Runs the main looper while background loads finish (about 3 s of clock and real time). */
    static void settle() throws InterruptedException {
        // Each of the 30 rounds advances the paused main looper by 100 ms. The real sleep lets
        // background fetch threads finish, so their posted results run in a later round.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void writePng(View root, String path) throws Exception {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
