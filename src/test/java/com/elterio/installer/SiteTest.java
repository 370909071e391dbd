package com.elterio.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Manifesto e download contra o site substituto (stubs/DownloadServer.java) em 127.0.0.1. */
class SiteTest {

    /**
     * The site.folder system property must be set, or class initialisation fails on new
     * File(null).
     */
    private static final File FOLDER = new File(System.getProperty("site.folder"));
    private static final File APPIMAGE = new File(FOLDER, "BSG-Launcher-2.0.1.AppImage");
    private static final File MANIFEST = new File(FOLDER, "latest-linux.json");
    private static final String UNEXPECTED = "Resposta inesperada do servidor de download.";
    private static Process server;

    private byte[] served;

    @BeforeAll
    static void startServer() throws Exception {
        FOLDER.mkdirs();
        int port = Integer.parseInt(System.getProperty("site.port"));
        // Runs the server source file with the java launcher of the JDK running the tests, and
        // shares its console output.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/DownloadServer.java", FOLDER.getPath(), String.valueOf(port)).inheritIO().start();
        // Polls the port with a 200 ms connect timeout and 200 ms pauses. It rethrows the last
        // error after attempt 150, or as soon as the server process has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException notYet) {
                if (i == 150 || !server.isAlive()) throw notYet;
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void serve() throws IOException {
        // 300000 new random bytes per test give a new SHA-256 each time, so a checksum from an
        // earlier test cannot match.
        served = new byte[300_000];
        new Random().nextBytes(served);
        Files.write(APPIMAGE.toPath(), served);
        MANIFEST.delete();
    }

    @Test
    void latestDescribesTheServedAppImage() throws Exception {
        Release release = Release.latest();
        assertEquals("2.0.1", release.version);
        assertEquals(APPIMAGE.getName(), release.file);
        assertEquals(served.length, release.size);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(served)) hex.append(String.format("%02x", b & 0xff));
        assertEquals(hex.toString(), release.sha256);
    }

    @Test
    void latestRefusesManifestsItCannotTrust() throws Exception {
        // Each bad manifest breaks one rule: a URL on another host, an upper-case checksum, a
        // sha256 only inside a nested object, or a size only inside an array. All must fail with
        // the same message. The last, valid manifest is accepted even though its size of 5 does
        // not match the file.
        String url = "\"url\": \"" + Release.SITE + "/" + APPIMAGE.getName() + "\"";
        String sha = "\"sha256\": \"" + repeat("ab", 32) + "\"";
        String head = "{\"version\": \"2.0.1\", \"file\": \"" + APPIMAGE.getName() + "\", ";
        String[] bad = {
            head + "\"url\": \"http://outro.example/" + APPIMAGE.getName() + "\", " + sha + ", \"size\": 5}",
            head + url + ", \"sha256\": \"" + repeat("AB", 32) + "\", \"size\": 5}",
            head + url + ", \"size\": 5, \"deb\": {" + sha + "}}",
            head + url + ", " + sha + ", \"history\": [{\"size\": 5}]}",
        };
        for (String json : bad) {
            Files.write(MANIFEST.toPath(), json.getBytes(StandardCharsets.UTF_8));
            IOException e = assertThrows(IOException.class, Release::latest, json);
            assertEquals(UNEXPECTED, e.getMessage());
        }
        Files.write(MANIFEST.toPath(), (head + url + ", " + sha + ", \"size\": 5}").getBytes(StandardCharsets.UTF_8));
        assertEquals(5, Release.latest().size);
    }

    @Test
    void downloadSavesTheCheckedFile() throws Exception {
        double[] lastSpeed = {-1};
        File file = Release.latest().download((done, total, speed) -> lastSpeed[0] = speed);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // The last progress call must report a speed of 0.
        assertEquals(0, lastSpeed[0]);
        assertFalse(new File(file.getPath() + ".parcial").exists());
        // The download folder must be readable only by its owner, and this check needs a POSIX
        // file system.
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(file.toPath().getParent()));
        file.delete();
        file.getParentFile().delete();
    }

    @Test
    void downloadDiscardsAFileThatChangedOnTheSite() throws Exception {
        Release release = Release.latest();
        // Changing one byte after the manifest was read makes the downloaded file's checksum
        // mismatch.
        served[0]++;
        Files.write(APPIMAGE.toPath(), served);
        IOException e = assertThrows(IOException.class, () -> release.download((done, total, speed) -> { }));
        assertTrue(e.getMessage().contains("não confere"), e.getMessage());
        // No leftover .parcial file may remain in any bsg-instalador folder under the system
        // temporary directory.
        for (File dir : new File(System.getProperty("java.io.tmpdir")).listFiles((d, name) -> name.startsWith("bsg-instalador"))) {
            assertFalse(new File(dir, release.file + ".parcial").exists());
        }
    }

    /**
     * repeat("ab", 32) yields 64 hex digits, the length of a SHA-256 checksum.
     */
    private static String repeat(String s, int times) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < times; i++) out.append(s);
        return out.toString();
    }
}
