/*
 * Serves the player over loopback. start() opens the server socket and starts an acceptor thread,
 * and each accepted connection is handled on a cached pool. handle() reads one request head, maps
 * the path back to the CDN address, classifies it as segment, playlist or other, and blocks on the
 * dispatcher's future. The answer is written back with Connection: close, and for segments the
 * written byte count goes to the events listener. getProxiedUri and getOriginalUri translate
 * between the two address forms, and the playlist tracker is built with getProxiedUri.
 */
package com.dorsaren.sdk;

import android.net.Uri;
import android.util.Log;

import com.dorsaren.sdk.dto.PlayerResponse;
import com.dorsaren.sdk.dto.PlaylistPlayerRequest;
import com.dorsaren.sdk.dto.SegmentPlayerRequest;
import com.dorsaren.sdk.dto.SimplePlayerRequest;
import com.dorsaren.sdk.dto.WebViewSegmentPlayerResponse;
import com.dorsaren.sdk.events.TeleportEvents;
import com.dorsaren.sdk.model.Segment;
import com.dorsaren.sdk.playlists.PlaylistTracker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Headers;

/**
 * Local HTTP server on the loopback interface that the player reads the stream through. Each
 * request names its CDN address in the path (http://127.0.0.1:port/scheme/host/path?query), so
 * relative addresses inside manifests resolve to proxied addresses too. Requests are handed to
 * the dispatcher, which decides where the bytes come from.
 */
public class HttpProxy {

    private static final String TAG = "HttpProxy";

    /**
     * Compared against the lowercased extension, and only when the tracker does not already know
     * the address.
     */
    private static final Set<String> PLAYLIST_EXTENSIONS = new HashSet<>(Arrays.asList("m3u8", "m3u", "mpd"));
    private static final Set<String> SEGMENT_EXTENSIONS = new HashSet<>(Arrays.asList(
            "ts", "m4s", "mp4", "m4a", "m4v", "aac", "mp3", "cmfv", "cmfa"));
    // Hop-by-hop headers and those that name the proxy rather than the CDN are not forwarded.
    private static final Set<String> SKIPPED_REQUEST_HEADERS = new HashSet<>(Arrays.asList(
            "host", "connection", "keep-alive", "proxy-connection", "proxy-authorization",
            "te", "trailer", "transfer-encoding", "upgrade"));
    /**
     * Caps the request line plus headers at 65,536 bytes, line ends included; beyond that readHead
     * throws, handle() logs it and closes the socket without a reply.
     */
    private static final int MAX_HEADER_BYTES = 64 * 1024;

    private final int port;
    private final Dispatcher dispatcher;
    private final PlaylistTracker playlistTracker;
    private final String host;

    private ServerSocket serverSocket;
    private ExecutorService connections;
    /**
     * Set from the caller's thread and read by connection threads; handle() copies it to a local
     * before the null check, so the check and the call see the same listener.
     */
    private volatile TeleportEvents teleportEvents;

    public HttpProxy(int port, Dispatcher dispatcher) {
        this.port = port;
        this.dispatcher = dispatcher;
        this.host = InetAddress.getLoopbackAddress().getHostAddress();
        // The tracker is handed getProxiedUri; isPlaylist and isSegment ask it before falling back
        // to extensions.
        this.playlistTracker = new PlaylistTracker(this::getProxiedUri);
    }

    /**
     * @throws IOException if the port is taken
     */
    public void start() throws IOException {
        // Backlog of 50 pending connections, bound to the loopback address, so only the device
        // itself can connect.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // A cached pool gives each concurrent connection its own thread, which matters because a
        // thread may wait for a whole load on the dispatcher's future.
        connections = Executors.newCachedThreadPool();
        Thread acceptor = new Thread(this::acceptLoop, TAG + ":" + port);
        // A daemon thread, so the accept loop alone does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closing the server socket makes the blocked accept() throw SocketException, which ends
     * acceptLoop; shutdownNow interrupts connection threads, and one waiting on a future ends
     * through InterruptedException.
     */
    public void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            Log.w(TAG, "stop: " + e.getMessage());
        }
        if (connections != null)
            connections.shutdownNow();
    }

    public void setTeleportEvents(TeleportEvents teleportEvents) {
        this.teleportEvents = teleportEvents;
    }

    /**
     * The proxied address of a CDN address; addresses that are not http(s) are returned as given.
     */
    public Uri getProxiedUri(Uri url) {
        String scheme = url.getScheme();
        // Addresses without a scheme, or with one such as data:, pass through unchanged.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
            return url;
        // An address already pointing at this proxy is returned as is, so mapping twice gives the
        // same result.
        if (host.equals(url.getHost()) && url.getPort() == port)
            return url;

        StringBuilder proxied = new StringBuilder("http://").append(host).append(':').append(port)
                .append('/').append(scheme.toLowerCase(Locale.ROOT))
                .append('/').append(url.getEncodedAuthority());
        String path = url.getEncodedPath();
        // An empty path becomes "/" and a path without a leading slash gets one, so the authority
        // is always followed by a slash.
        if (path == null || path.isEmpty())
            proxied.append('/');
        else
            proxied.append(path.startsWith("/") ? path : "/" + path);
        // The query is appended still encoded, so it reaches the CDN byte for byte.
        if (url.getEncodedQuery() != null)
            proxied.append('?').append(url.getEncodedQuery());
        return Uri.parse(proxied.toString());
    }

    /**
     * The CDN address of a request target of the form /scheme/authority/path?query, or null.
     */
    private static Uri getOriginalUri(String target) {
        if (target == null || !target.startsWith("/"))
            return null;
        // Splitting into at most three parts keeps the rest of the path, slashes included, in the
        // third: "/https/cdn.example.com/live/a.ts?x=1" gives "https", "cdn.example.com" and
        // "live/a.ts?x=1".
        String[] parts = target.substring(1).split("/", 3);
        if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty())
            return null;
        String rest = parts.length == 3 ? parts[2] : "";
        // The query stays inside rest and Uri.parse separates it again; a target with only scheme
        // and host maps to that host's root.
        return Uri.parse(parts[0] + "://" + parts[1] + "/" + rest);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Each connection runs on a pool thread, so a slow load does not hold up accepting
                // the next one.
                connections.execute(() -> handle(socket));
            } catch (SocketException e) {
                // closed by stop()
                return;
            } catch (IOException e) {
                // Other accept errors are logged and the loop tries again while the socket is
                // open.
                Log.w(TAG, "accept: " + e.getMessage());
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // Thrown once stop() has shut the pool down, so the loop ends as well.
                return;
            }
        }
    }

    /**
     * One request per connection: the answer always ends with Connection: close.
     */
    private void handle(Socket socket) {
        // Closing the socket here covers every path out, including the early error replies.
        try (Socket client = socket) {
            InputStream input = new java.io.BufferedInputStream(client.getInputStream());
            OutputStream output = new BufferedOutputStream(client.getOutputStream());

            List<String> head = readHead(input);
            // An empty list means the stream ended, or began with an empty line, before any
            // request line; nothing is written back.
            if (head.isEmpty())
                return;
            // Split on single spaces: "GET /https/host/a.ts HTTP/1.1" gives the method and target,
            // and the version is not used.
            String[] requestLine = head.get(0).split(" ");
            if (requestLine.length < 2) {
                writeError(output, 400, "Bad Request");
                return;
            }
            String method = requestLine[0].toUpperCase(Locale.ROOT);
            // HEAD is loaded the same way as GET; only the body is left out when writing.
            if (!method.equals("GET") && !method.equals("HEAD")) {
                writeError(output, 405, "Method Not Allowed");
                return;
            }
            Uri uri = getOriginalUri(requestLine[1]);
            if (uri == null) {
                writeError(output, 404, "Not Found");
                return;
            }

            // Keeps the client's header order; a repeated name keeps its last value, and lines
            // without a colon or starting with one are skipped.
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < head.size(); i++) {
                String line = head.get(i);
                int colon = line.indexOf(':');
                if (colon <= 0)
                    continue;
                String name = line.substring(0, colon).trim();
                if (SKIPPED_REQUEST_HEADERS.contains(name.toLowerCase(Locale.ROOT)))
                    continue;
                headers.put(name, line.substring(colon + 1).trim());
            }

            // Computed once and used both for routing and for the segment-loaded event.
            boolean segment = isSegment(uri);
            PlayerResponse response;
            try {
                // Blocks this connection's thread until the load finishes; a failed load arrives
                // as ExecutionException and becomes a 502.
                response = dispatch(uri, headers, segment).get();
            } catch (ExecutionException e) {
                Log.w(TAG, "load failed " + uri + ": " + e.getCause());
                writeError(output, 502, "Bad Gateway");
                return;
            }

            // The finally releases the response's source even when writing fails because the
            // player went away.
            try {
                long size = writeResponse(output, response, method.equals("HEAD"));
                TeleportEvents events = teleportEvents;
                // A HEAD request for a segment still raises the event, with a size of 0.
                if (segment && events != null)
                    events.onSegmentLoaded(uri.toString(), size, response instanceof WebViewSegmentPlayerResponse);
            } finally {
                response.close();
            }
        } catch (InterruptedException e) {
            // The interrupt comes from stop(); the flag is restored and no response is written.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the player closed the connection, e.g. on a seek or a quality switch
            Log.d(TAG, "connection: " + e.getMessage());
        }
    }

    /**
     * Order matters: the segment check comes first, then the playlist check, and anything else
     * goes out as a simple request.
     */
    private Future<PlayerResponse> dispatch(Uri uri, Map<String, String> headers, boolean segment) {
        if (segment)
            return dispatcher.execute(new SegmentPlayerRequest(new Segment(uri), headers));
        // Playlist loads receive the same tracker instance that isPlaylist and isSegment query.
        if (isPlaylist(uri))
            return dispatcher.execute(new PlaylistPlayerRequest(uri, headers), playlistTracker);
        return dispatcher.execute(new SimplePlayerRequest(uri, headers));
    }

    private boolean isPlaylist(Uri uri) {
        return playlistTracker.isPlaylist(uri) || PLAYLIST_EXTENSIONS.contains(extension(uri));
    }

    private boolean isSegment(Uri uri) {
        // A segment the tracker knows is a segment; a playlist it knows is not, whatever its
        // extension; otherwise the extension decides.
        if (playlistTracker.isSegment(uri))
            return true;
        return !playlistTracker.isPlaylist(uri) && SEGMENT_EXTENSIONS.contains(extension(uri));
    }

    private static String extension(Uri uri) {
        // The last path segment excludes the query, so a.ts?token=x gives "ts"; no dot or no path
        // gives an empty string, which matches neither set.
        String segment = uri.getLastPathSegment();
        if (segment == null)
            return "";
        int dot = segment.lastIndexOf('.');
        return dot < 0 ? "" : segment.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * @return number of body bytes written
     */
    private static long writeResponse(OutputStream output, PlayerResponse response, boolean headOnly) throws IOException {
        // An empty or missing reason phrase becomes OK, as HTTP/2 responses carry none.
        StringBuilder head = new StringBuilder("HTTP/1.1 ")
                .append(response.getStatusCode()).append(' ')
                .append(response.getReasonPhrase() == null || response.getReasonPhrase().isEmpty()
                        ? "OK" : response.getReasonPhrase())
                .append("\r\n");
        // Headers are written as the response gives them; NativePlayerResponse removes its own
        // length and framing headers, so these lines do not repeat the ones added below.
        Headers headers = response.getHeaders();
        for (int i = 0; i < headers.size(); i++)
            head.append(headers.name(i)).append(": ").append(headers.value(i)).append("\r\n");
        long length = response.getContentLength();
        // A negative length means unknown: Content-Length is left out and the end of the body is
        // marked by closing the connection, which Connection: close announces.
        if (length >= 0)
            head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        // ISO-8859-1 turns each char into exactly one byte, as an HTTP head needs.
        output.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));

        long written = 0;
        // For HEAD the status line, headers and Content-Length are still sent, but the body is
        // never opened.
        if (!headOnly) {
            try (InputStream body = response.getBody()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Counts the bytes actually copied, which is what the segment event reports.
                    written += read;
                }
            }
        }
        // The output is buffered, so without this flush closing the socket could drop the last
        // bytes.
        output.flush();
        return written;
    }

    private static void writeError(OutputStream output, int code, String reason) throws IOException {
        // An empty body with Content-Length: 0, so the player gets the status without waiting for
        // the connection to close.
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    /**
     * Reads the request line and headers, up to the empty line.
     */
    private static List<String> readHead(InputStream input) throws IOException {
        List<String> lines = new java.util.ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        int b;
        while ((b = input.read()) != -1) {
            // The count includes CR and LF bytes, so the cap covers the raw head.
            if (++total > MAX_HEADER_BYTES)
                throw new IOException("request head too large");
            // A bare LF ends a line as well as CRLF; the trailing CR is stripped after decoding.
            if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                if (text.endsWith("\r"))
                    text = text.substring(0, text.length() - 1);
                // The empty line ends the head; if the stream ends first, the lines so far are
                // returned and an unfinished line is dropped.
                if (text.isEmpty())
                    break;
                lines.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        return lines;
    }
}
