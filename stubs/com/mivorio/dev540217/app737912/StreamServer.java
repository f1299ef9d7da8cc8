/*
 * Stand-in for a live stream's server (a shoutcast v1 style server, which can't be had here). It
 * streams a generated tone at /stream and serves the status page /7.html, whose numbers come
 * from its own state. Start it with: java -cp target/classes
 * com.mivorio.dev540217.app737912.StreamServer [port], port 8000 by default.
 */
package com.mivorio.dev540217.app737912;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int maxListeners;
    /** kbit/s: the stream is 8-bit mono PCM at bitrate * 125 samples a second. */
    private final int bitrate;
    volatile String songTitle;
    /** The address of each listener connected now. */
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;

    public StreamServer(int port, int maxListeners, int bitrate, String songTitle) throws IOException {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000, 32, 64, "Mivorio test tone");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void status(HttpExchange exchange) throws IOException {
        // Like the real servers, it gives the page only to a browser and the stream to others.
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains("Mozilla")) {
            stream(exchange);
            return;
        }
        String line;
        synchronized (listeners) {
            // The page is one line in the shoutcast v1 order: current listeners, stream status,
            // peak, maximum, unique listeners, bitrate and title; the status is always 1 here,
            // whereas a real server gives 0 while no source is connected.
            line = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + new HashSet<InetAddress>(listeners).size() + "," + bitrate + ","
                    + songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        int rate = bitrate * 125;
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        try {
            // A real shoutcast v1 server answers with "ICY 200 OK" and icy- headers and relays the
            // source's compressed audio; this one sends a plain HTTP 200 and a generated WAV tone.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A WAV header of unknown length, then a 440 Hz tone in real time, a tenth of a
            // second at a time, until the listener leaves or the server stops.
            out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(-1)
                    .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                    .putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(-1).array());
            byte[] tenth = new byte[rate / 10];
            for (long sample = 0; ; ) {
                for (int i = 0; i < tenth.length; i++, sample++) {
                    tenth[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sample / rate));
                }
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
