/*
 * Starts an HTTP server on the loopback address whose handlers run on a cached pool of daemon
 * threads, so a JVM can exit while streams are open. stop() frees the port and interrupts the
 * stream loops. The stream handler and the status page share the per-address listener counts and
 * the peak, always under the map's lock.
 */
package com.EvroFen.Femea.de.Curio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the outside servers the app talks to: a SHOUTcast v1 radio server and a podcast
 * host. It is not part of the app. It runs on this machine (loopback, port 8765 by default) so that
 * the live stream, its status page and the podcast feed can be used without the internet:
 * <ul>
 * <li>/stream - endless live audio: the first WAV file of the media folder, looped at its own pace;</li>
 * <li>/7.html - SHOUTcast v1 status computed from this server's state: current listeners (open
 * /stream connections), status, peak, max, unique listeners (distinct client addresses among them),
 * bitrate and song title (the looping file's name);</li>
 * <li>/feed.xml - podcast RSS 2.0 with one item per file of the media folder;</li>
 * <li>/media/&lt;file&gt; - a file of the media folder.</li>
 * </ul>
 * Start: {@code java -cp <classes> com.EvroFen.Femea.de.Curio.StandInServer [port [mediaDir]]}
 * (defaults 8765 and src/main/assets/audio), or {@link #start(int, File)} from a test.
 */
public class StandInServer {
    /**
     * The maximum is fixed here, whereas a real SHOUTcast server reports its configured maximum.
     */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService threads;
    private final File mediaDir;
    private final int port;
    /** Open /stream connections by client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;

    private StandInServer(int port, File mediaDir) throws IOException {
        this.port = port;
        this.mediaDir = mediaDir;
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/media/", this::media);
        server.start();
    }

    public static StandInServer start(int port, File mediaDir) throws IOException {
        return new StandInServer(port, mediaDir);
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "src/main/assets/audio");
        start(port, dir);
        System.out.println("StandInServer on http://127.0.0.1:" + port + "/ (stream, 7.html, feed.xml, media/) serving " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private File[] mediaFiles() {
        File[] files = mediaDir.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** The file the stream loops: the first WAV file of the media folder, null if there is none. */
    private File streamFile() {
        for (File f : mediaFiles()) {
            if (f.getName().toLowerCase().endsWith(".wav")) {
                return f;
            }
        }
        return null;
    }

    /** Offset of a RIFF chunk's size field, -1 if the chunk is missing. */
    private static int chunk(byte[] wav, String id) {
        for (int i = 12; i + 8 <= wav.length; ) {
            if (new String(wav, i, 4).equals(id)) {
                return i + 4;
            }
            int size = ByteBuffer.wrap(wav, i + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            i += 8 + size + (size & 1);
        }
        return -1;
    }

    private static int byteRate(byte[] wav) {
        return ByteBuffer.wrap(wav, chunk(wav, "fmt ") + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private void stream(HttpExchange ex) throws IOException {
        File file = streamFile();
        if (file == null) {
            send(ex, 404, "text/plain", "no WAV file in " + mediaDir);
            return;
        }
        byte[] wav = Files.readAllBytes(file.toPath());
        int data = chunk(wav, "data");
        int rate = byteRate(wav);
        // The header claims the longest data a WAV can hold; the data then repeats for ever.
        byte[] header = Arrays.copyOf(wav, data + 4);
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(data, Integer.MAX_VALUE);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", file.getName());
        ex.getResponseHeaders().set("icy-br", String.valueOf(rate * 8 / 1000));
        // This answers with an HTTP 200 status line and never sends in-stream title metadata. A
        // SHOUTcast v1 server, by contrast, replies ICY 200 OK and interleaves titles when the
        // client asks for them.
        ex.sendResponseHeaders(200, 0);
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.merge(client, 1, Integer::sum);
            int current = listeners.values().stream().mapToInt(Integer::intValue).sum();
            peakListeners = Math.max(peakListeners, current);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(header);
            int step = Math.max(rate / 10, 1);
            for (int pos = data + 4; !Thread.currentThread().isInterrupted(); ) {
                int n = Math.min(step, wav.length - pos);
                out.write(wav, pos, n);
                out.flush();
                pos = pos + n >= wav.length ? data + 4 : pos + n;
                Thread.sleep(100L * n / step);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (listeners) {
                listeners.merge(client, -1, Integer::sum);
                listeners.remove(client, 0);
            }
            ex.close();
        }
    }

    private void status(HttpExchange ex) throws IOException {
        File file = streamFile();
        String body;
        synchronized (listeners) {
            int current = listeners.values().stream().mapToInt(Integer::intValue).sum();
            int bitrate = file != null ? byteRate(Files.readAllBytes(file.toPath())) * 8 / 1000 : 0;
            body = current + "," + (file != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + bitrate + "," + (file != null ? file.getName() : "");
        }
        send(ex, 200, "text/html; charset=UTF-8", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>");
    }

    private void feed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/media/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in podcast</title><link>" + base + "</link><description>Files of " + xml(mediaDir.getName()) + "</description>\n");
        for (File f : mediaFiles()) {
            String name = f.getName();
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            rss.append("<item><title>").append(xml(title.replace('_', ' '))).append("</title><description>")
                    .append(xml(name + ", " + f.length() / 1024 + " KB")).append("</description><enclosure url=\"")
                    .append(xml(base + name)).append("\" length=\"").append(f.length()).append("\" type=\"")
                    .append(type(name)).append("\"/><guid>").append(xml(base + name)).append("</guid></item>\n");
        }
        send(ex, 200, "application/rss+xml; charset=UTF-8", rss.append("</channel></rss>\n").toString());
    }

    private void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        File file = new File(mediaDir, name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found: " + name);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type(name));
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String type(String name) {
        return name.toLowerCase().endsWith(".wav") ? "audio/wav" : name.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
