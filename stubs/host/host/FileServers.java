/*
 * The host's part of the servers an app reads from (the featured feed, the MVPD config): each is a
 * server on this machine, at the address the app's own string resource gives, serving the file a
 * run names.
 */
package host;

import android.content.Context;
import android.net.Uri;

import com.prinoza.common.BrandedResource;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FileServers {
    private static final Map<String, HttpServer> servers = new HashMap<>();

    /** Serves the file at the address of the app's string resource from now on; "off" stops it. */
    public static void serve(Context context, String urlResource, String file) throws IOException {
        stop(urlResource);
        if ("off".equals(file)) {
            return;
        }
        byte[] body = Files.readAllBytes(Paths.get(file));
        Uri url = Uri.parse(BrandedResource.getString(context, urlResource));
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.put(urlResource, server);
    }

    private static void stop(String urlResource) {
        HttpServer server = servers.remove(urlResource);
        if (server != null) {
            server.stop(0);
        }
    }

    public static void stopAll() {
        servers.values().forEach(server -> server.stop(0));
        servers.clear();
    }
}
