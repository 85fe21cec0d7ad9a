/*
 * Stand-in for the stream/web server the app's track URLs point at (http://localhost:8765/...):
 * a small SHOUTCAST-style radio and file server for this machine, plain JDK, no dependencies.
 * It serves
 *   GET /files/<name>  the file <name> of its folder (audio/wav, audio/mpeg, audio/x-mpegurl or
 *                      text/html by extension); 404 when missing.
 *   GET /live          an endless live audio stream (audio/wav: a header with a huge length, then a
 *                      440 Hz tone, 8 kHz 8-bit mono, sent in real time), counted as a listener
 *                      while the client reads.
 *   GET /7.html        SHOUTCAST v1 statistics of /live: <html><body>CURRENTLISTENERS,STATUS,
 *                      PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>,
 *                      computed from its own listeners (unique by client address).
 * Start (from the project root; Ctrl+C stops it):
 *   java stubs/server/com/mivorio/standin/RadioServer.java [port] [folder]
 * with port 8765 and folder stubs/server/files by default. Tests use
 *   RadioServer server = RadioServer.start(port, folder); ... server.port(); ... server.stop();
 */
package com.mivorio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer {

    public static final int DEFAULT_PORT = 8765;
    /**
     * This value is only reported in /7.html; this stub never turns a listener away from /live,
     * unlike a SHOUTCAST server, which refuses new listeners once its limit is reached.
     */
    public static final int MAX_LISTENERS = 32;
    public static final String SONG_TITLE = "Stand-in Radio - Test Tone, 440 Hz";

    private static final int SAMPLE_RATE = 8000;
    /** 8 kHz, 8-bit, mono: 64 kbit/s. */
    public static final int BITRATE = SAMPLE_RATE * 8 / 1000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private volatile boolean running = true;

    // Guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();

    private RadioServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/files/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStats);
        server.createContext("/", exchange -> sendText(exchange, 404, "text/plain", "Not found"));
        server.start();
    }

    /** Starts a server on localhost; port 0 picks a free port. */
    public static RadioServer start(int port, File folder) throws IOException {
        return new RadioServer(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // A length of 0 makes the JDK server send a chunked HTTP/1.1 reply, whereas a SHOUTCAST v1
        // server answers a listener with an ICY 200 OK status line.
        exchange.sendResponseHeaders(200, 0);
        listenerJoined(address);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader());
            // One tenth of a second of 440 Hz tone per write, paced to play time.
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            long sample = 0;
            while (running) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stops.
        } finally {
            listenerLeft(address);
        }
    }

    private static byte[] wavHeader() {
        int dataLength = 0x7FFFFFF0;
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, dataLength + 36);
        putAscii(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);             // PCM
        putShort(h, 22, 1);             // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE);     // bytes per second
        putShort(h, 32, 1);             // block align
        putShort(h, 34, 8);             // bits per sample
        putAscii(h, 36, "data");
        putInt(h, 40, dataLength);
        return h;
    }

    private static void putAscii(byte[] b, int at, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, at, bytes.length);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenersByAddress.merge(address, 1, Integer::sum);
    }

    private synchronized void listenerLeft(String address) {
        currentListeners--;
        listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        String stats;
        synchronized (this) {
            // STATUS is fixed at 1 here, while a SHOUTCAST server reports 0 when no source is
            // feeding the stream.
            stats = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + BITRATE + "," + SONG_TITLE;
        }
        sendText(exchange, 200, "text/html", "<html><body>" + stats + "</body></html>");
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/files");
        RadioServer server = start(port, folder);
        System.out.println("RadioServer: http://localhost:" + server.port() + "/ serving " + folder.getAbsolutePath()
                + " (/files/<name>, /live, /7.html); Ctrl+C stops it");
    }
}
