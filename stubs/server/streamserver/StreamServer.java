/*
 * Stand-in for the stream server that the app's remote track and live stream come from. It serves
 * the files of a media folder over http as a remote host would (GET /media/NAME), and a live
 * stream (GET /live/) that loops steady_tone.wav from that folder at its own bitrate for as long
 * as each listener stays. The stream's status page (GET /live/7.html) reports, in the usual
 * "current,status,peak,max,unique,bitrate,song title" line, the listeners it holds now, whether
 * the source file is there, the most it has held at once, the most it takes, how many addresses
 * have listened, the source's bitrate and the song's name.
 *
 * Run: java stubs/server/streamserver/StreamServer.java [port] [media folder]
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StreamServer {
    static final int MAX_LISTENERS = 32;
    static final String LIVE_SOURCE = "steady_tone.wav";

    private final HttpServer server;
    private final File mediaDir;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<InetAddress> listenerAddresses = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private StreamServer(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media/", this::serveFile);
        server.createContext("/live/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/7.html")) {
                serveStatus(exchange);
            } else {
                serveStream(exchange);
            }
        });
    }

    public static StreamServer start(int port, File mediaDir) throws IOException {
        StreamServer streamServer = new StreamServer(port, mediaDir);
        streamServer.server.start();
        return streamServer;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendPage(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/html; charset=utf-8",
                ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(mediaDir, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!file.isFile() || !file.getParentFile().equals(mediaDir)) {
            sendPage(exchange, 404, "Not found");
            return;
        }
        send(exchange, 200, file.getName().endsWith(".wav") ? "audio/wav" : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    /** The source's bytes per second, from its WAV header, or 0 when it is not there. */
    private int byteRate() throws IOException {
        File source = new File(mediaDir, LIVE_SOURCE);
        if (!source.isFile()) {
            return 0;
        }
        byte[] header = new byte[32];
        System.arraycopy(Files.readAllBytes(source.toPath()), 0, header, 0, header.length);
        return ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        int byteRate = byteRate();
        String song = LIVE_SOURCE.substring(0, LIVE_SOURCE.lastIndexOf('.')).replace('_', ' ');
        sendPage(exchange, 200, listeners.get() + "," + (byteRate > 0 ? 1 : 0) + "," + peakListeners.get()
                + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + byteRate * 8 / 1000 + "," + song);
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        int byteRate = byteRate();
        if (byteRate == 0 || listeners.get() >= MAX_LISTENERS) {
            sendPage(exchange, 503, "Stream unavailable");
            return;
        }
        byte[] audio = Files.readAllBytes(new File(mediaDir, LIVE_SOURCE).toPath());
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        listenerAddresses.add(exchange.getRemoteAddress().getAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // A tenth of a second of sound every tenth of a second, after the 44-byte header.
            int chunk = Math.max(byteRate / 10, 1);
            for (int offset = 44; !stopped; offset = offset + chunk >= audio.length ? 44 : offset + chunk) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            listeners.decrementAndGet();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File media = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, media);
        System.out.println("Stream server on http://localhost:" + port + "/ serving " + media.getAbsolutePath());
    }
}
