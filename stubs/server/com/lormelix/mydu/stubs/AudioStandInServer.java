/*
 * Stand-in for the app's remote audio servers: a file host, a playlist host and a SHOUTcast-style
 * live stream with its /7.html stats page. It listens on 127.0.0.1 only, for the tests and the
 * start. Not part of the app.
 */
package com.lormelix.mydu.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class AudioStandInServer {

    /** The folder of the served audio files, relative to the project root. */
    private static final File WWW = new File("stubs/server/www");

    private final HttpServer server;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;
    private int maxListeners = 32;
    private int bitrate = 64;
    private volatile String liveTitle = "Stand-in Live - Tone";

    public AudioStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public AudioStandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void setLiveTitle(String title) {
        liveTitle = title;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/list.m3u":
                    send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Tone One\n" + url("/tone.ogg")
                            + "\n#EXTINF:2,Tone Two\n" + url("/tone2.ogg") + "\n");
                    break;
                case "/list.pls":
                    send(exchange, 200, "audio/x-scpls", "[playlist]\nFile1=" + url("/tone.ogg")
                            + "\nTitle1=Tone One\nFile2=" + url("/tone2.ogg")
                            + "\nTitle2=Tone Two\nNumberOfEntries=2\nVersion=2\n");
                    break;
                case "/page.html":
                    send(exchange, 200, "text/html", "<html><body><p>Nothing to hear here.</p></body></html>");
                    break;
                case "/7.html":
                    send(exchange, 200, "text/html", "<html><body>" + stats() + "</body></html>");
                    break;
                case "/live":
                    live(exchange);
                    break;
                default:
                    File file = new File(WWW, path.substring(1));
                    if (path.endsWith(".ogg") && file.isFile()) {
                        send(exchange, 200, "audio/ogg", Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, "text/plain", "Not found");
                    }
            }
        } finally {
            exchange.close();
        }
    }

    /** current listeners, stream status, peak, max, unique listeners, bitrate, song title. */
    private synchronized String stats() {
        int current = 0;
        for (int n : listeners.values()) {
            current += n;
        }
        // The stream-status field is always 1, and the max and bitrate fields are fixed values; a
        // SHOUTcast v1 server reports 0 for status when no source is connected, and it reports its
        // configured maximum and the source's bitrate.
        return current + ",1," + peakListeners + "," + maxListeners + "," + listeners.size() + ","
                + bitrate + "," + liveTitle;
    }

    /** Sends the tone over and over until the listener hangs up. */
    private void live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            int current = 0;
            for (int n : listeners.values()) {
                current += n;
            }
            peakListeners = Math.max(peakListeners, current);
        }
        byte[] tone = Files.readAllBytes(new File(WWW, "tone.ogg").toPath());
        // The stub ignores an Icy-MetaData request header and never puts song titles into the
        // audio, which a SHOUTcast server does when a client asks for them; here the title reaches
        // clients only through /7.html.
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Live");
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(tone);
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                listeners.merge(address, -1, Integer::sum);
                listeners.remove(address, 0);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Runs the server on the given port (18366, the app's tracks' port, by default) until killed. */
    public static void main(String[] args) throws IOException {
        AudioStandInServer server = new AudioStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18366).start();
        System.out.println("Stand-in audio server on " + server.url("/"));
    }
}
