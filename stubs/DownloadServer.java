/*
 * Stand-in for the download site, which can't be reached from here: for tries and tests on this
 * machine only. Start it with
 *
 *     java stubs/DownloadServer.java FOLDER PORT
 *
 * and the installer with -Dinstaller.site=http://127.0.0.1:PORT. It listens on 127.0.0.1, serves
 * the files in FOLDER (404 for what is absent) and answers /latest-linux.json and /latest.json,
 * the manifests that Release.latest() reads, from the AppImage and the setup found in FOLDER. A
 * manifest file of that name in FOLDER is served as it is.
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class DownloadServer {

    /** The file name patterns that Release.latest() accepts, with the version as group 1. */
    private static final Pattern LINUX = Pattern.compile("BSG-Launcher-([0-9A-Za-z.\\-]+)\\.AppImage");
    private static final Pattern WINDOWS = Pattern.compile("BSG-Launcher-Setup-([0-9A-Za-z.\\-]+)\\.exe");

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder, port);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Servindo " + folder.getAbsolutePath() + " em http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, File folder, int port) throws IOException {
        // Only plain names directly in the folder are served.
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (!name.contains("/") && file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }
        Pattern artifact = name.equals("latest-linux.json") ? LINUX : name.equals("latest.json") ? WINDOWS : null;
        String host = exchange.getRequestHeaders().getFirst("Host");
        byte[] manifest = artifact == null ? null
                : manifest(folder, artifact, "http://" + (host != null ? host : "127.0.0.1:" + port));
        if (manifest == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, manifest.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(manifest);
        }
    }

    /** The manifest of the last artifact (by name) that matches, or null when there is none. */
    private static byte[] manifest(File folder, Pattern artifact, String site) throws IOException {
        String[] names = folder.list();
        if (names == null) return null;
        Arrays.sort(names);
        for (int i = names.length - 1; i >= 0; i--) {
            Matcher m = artifact.matcher(names[i]);
            File file = new File(folder, names[i]);
            if (!m.matches() || !file.isFile()) continue;
            String json = "{\n"
                    + "  \"version\": \"" + m.group(1) + "\",\n"
                    + "  \"file\": \"" + names[i] + "\",\n"
                    + "  \"url\": \"" + site + "/" + names[i] + "\",\n"
                    + "  \"sha256\": \"" + sha256(file) + "\",\n"
                    + "  \"size\": " + file.length() + "\n"
                    + "}\n";
            return json.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String sha256(File file) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
