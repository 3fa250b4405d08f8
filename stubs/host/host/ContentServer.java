package host;

import com.sun.net.httpserver.HttpServer;
import com.video.editor.util.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's content server (the fixed 203.0.113.x addresses in the code): a small HTTP
 * file server over the folder stubs/host/content, answering GET /path with the file at that path
 * (the sticker packs: video_editor/dynamic_sticker/*.zip, placeholder frames; the net font list
 * posterMake/fonts_cfg/fonts_cfg.txt with its fonts and previews). start() points the
 * app at it through the system property HttpUtil.SERVER_PROPERTY.
 */
public class ContentServer {

    private final HttpServer server;

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    public static ContentServer start() throws IOException {
        final File root = new File("stubs/host/content").getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty(HttpUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return new ContentServer(server);
    }

    /** Requests to the address it had fail from now on. */
    public void stop() {
        server.stop(0);
    }
}
