/*
 * Stand-in for the TalvoRa Display (the home server that plays phone audio), written from
 * PhoneAudioCastService's calls alone. It serves POST /api/music/cast/start, /{id}/upload and
 * /{id}/stop, checks X-TalvoRa-Token against the token it was started with, and keeps each
 * session's streamed PCM (48 kHz stereo 16-bit) as {id}.wav in its folder.
 *
 *     java stubs/DisplayServer.java PORT TOKEN [FOLDER]
 */
package com.talvora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class DisplayServer {
    private static final String PREFIX = "/api/music/cast/";
    private static final int HEADER = 44;

    private final String token;
    private final File folder;
    private final HttpServer server;
    /** Open sessions by id, each with the bytes of PCM received so far. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public DisplayServer(int port, String token, File folder) throws IOException {
        this.token = token;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // An upload streams for as long as sharing lasts, so start and stop need threads of their own.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public boolean isOpen(String session) {
        return sessions.containsKey(session);
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/DisplayServer.java PORT TOKEN [FOLDER]");
            System.exit(2);
        }
        File folder = new File(args.length > 2 ? args[2] : ".");
        DisplayServer display = new DisplayServer(Integer.parseInt(args[0]), args[1], folder);
        System.out.println("Display listening on http://127.0.0.1:" + display.port() + ", audio in " + folder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"ok\":false}");
            } else if (!token.equals(exchange.getRequestHeaders().getFirst("X-TalvoRa-Token"))) {
                reply(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
            } else if (parts.length == 1 && parts[0].equals("start")) {
                byte[] id = new byte[12];
                random.nextBytes(id);
                String session = "cast_" + HexFormat.of().formatHex(id);
                sessions.put(session, 0L);
                System.out.println("session " + session + " started");
                reply(exchange, 200, "{\"ok\":true,\"data\":{\"id\":\"" + session
                    + "\",\"format\":\"pcm-s16le\",\"sampleRate\":48000,\"channels\":2}}");
            } else if (parts.length != 2 || !sessions.containsKey(parts[0])) {
                reply(exchange, 404, "{\"ok\":false,\"error\":\"unknown session\"}");
            } else if (parts[1].equals("upload")) {
                receive(parts[0], exchange.getRequestBody());
                reply(exchange, 200, "{\"ok\":true,\"data\":{\"bytes\":" + sessions.getOrDefault(parts[0], 0L) + "}}");
            } else if (parts[1].equals("stop")) {
                Long bytes = sessions.remove(parts[0]);
                System.out.println("session " + parts[0] + " stopped after " + bytes + " bytes ("
                    + bytes / (48_000 * 4) + " s of audio)");
                reply(exchange, 200, "{\"ok\":true,\"data\":{\"bytes\":" + bytes + "}}");
            } else {
                reply(exchange, 404, "{\"ok\":false}");
            }
        }
    }

    /** Appends the streamed PCM to the session's WAV file, whose sizes follow each write. */
    private void receive(String session, InputStream body) throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(new File(folder, session + ".wav"), "rw")) {
            byte[] buffer = new byte[19_200];
            int read;
            while ((read = body.read(buffer)) != -1 && sessions.containsKey(session)) {
                wav.seek(Math.max(wav.length(), HEADER));
                wav.write(buffer, 0, read);
                long count = read;
                sessions.computeIfPresent(session, (id, bytes) -> bytes + count);
                wav.seek(0);
                wav.write(header((int) (wav.length() - HEADER)));
            }
        } catch (IOException closed) {
            // The phone ends a share by closing its upload.
        }
    }

    private static byte[] header(int dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
            .putInt(48_000).putInt(48_000 * 4).putShort((short) 4).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
