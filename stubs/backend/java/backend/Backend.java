/*
 * Stand-in for the app's backend (its HTTP API), which can't be had here: a small working server on
 * 127.0.0.1 that the start (LaunchApp) and the tests run. R.string.apiUrl points the app at it.
 */
package backend;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

public class Backend {
    /** The port that the app's settings (R.string.apiUrl and the other addresses) name. */
    public static final int PORT = 18024;
    private final HttpServer server;

    private Backend(HttpServer server) {
        this.server = server;
    }

    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
        return new Backend(server);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
