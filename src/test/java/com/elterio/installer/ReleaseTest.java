/*
 * Exercises the steps of Release that need no server: moving a downloaded AppImage into place with
 * its menu entry and icon, running a setup program silently, starting the installed launcher and
 * checking folder choices. Setup programs and launchers are shell scripts written by script(), so
 * the tests need a POSIX shell and work inside their own temporary folder. Expectations about FUSE
 * 2 follow Release.hasFuse2(), so they hold on machines with or without it.
 */
package com.elterio.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Instalação no Linux e silenciosa, início do launcher e escolha da pasta, sem servidor. */
class ReleaseTest {

    /**
     * XDG_DATA_HOME must be set for the test run; without it new File(null) throws and the class
     * cannot load.
     */
    private static final File XDG = new File(System.getenv("XDG_DATA_HOME"));

    @TempDir
    File tmp;

    /**
     * Creates the parent folders, writes a #!/bin/sh script and marks it executable; calling it
     * again on the same file replaces the body.
     */
    private static File script(File file, String body) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setExecutable(true));
        return file;
    }

    @Test
    void installLinuxMovesTheAppImageAndCreatesTheMenuEntry() throws Exception {
        File downloaded = new File(tmp, "BSG-Launcher-1.0.0.AppImage");
        Files.write(downloaded.toPath(), "appimage".getBytes(StandardCharsets.UTF_8));
        File dir = new File(tmp, "Meus Jogos/BSG Launcher");

        boolean noFuse = Release.installLinux(downloaded, dir);

        assertEquals(!Release.hasFuse2(), noFuse);
        File exe = new File(dir, Release.EXE);
        assertFalse(downloaded.exists());
        assertEquals("appimage", new String(Files.readAllBytes(exe.toPath()), StandardCharsets.UTF_8));
        assertTrue(exe.canExecute());
        assertArrayEquals(Files.readAllBytes(new File("src/main/resources/bsg/icon-256.png").toPath()),
                Files.readAllBytes(new File(XDG, "icons/hicolor/256x256/apps/bsg-launcher.png").toPath()));
        List<String> entry = Files.readAllLines(new File(XDG, "applications/bsg-launcher.desktop").toPath());
        // Without FUSE 2 the entry runs the AppImage through env APPIMAGE_EXTRACT_AND_RUN=1, and
        // the path is quoted because the folder name holds a space.
        assertTrue(entry.contains("Exec=" + (noFuse ? "env APPIMAGE_EXTRACT_AND_RUN=1 " : "")
                + "\"" + exe.getAbsolutePath() + "\" %U"), entry.toString());
    }

    @Test
    void silentInstallPassesTheFolderInPiecesAndChecksTheResult() throws Exception {
        File dir = new File(tmp, "BSG Launcher");
        // O setup substituto junta as partes de /D= como a linha de comando faria.
        File setup = script(new File(tmp, "setup.sh"), "d=\"$*\"; d=\"${d#/S /D=}\"\n"
                + "mkdir -p \"$d\" && printf '%s\\n' \"$@\" > \"$d/" + Release.EXE + "\"");
        Release.install(setup, dir);
        String path = dir.getAbsolutePath();
        // The script prints each argument on its own line, so the folder reaches setup split at
        // its first space: for /t/BSG Launcher it gets /S, /D=/t/BSG and Launcher. This assumes
        // the temporary path itself has no space.
        int space = path.indexOf(' ');
        assertEquals(Arrays.asList("/S", "/D=" + path.substring(0, space), path.substring(space + 1)),
                Files.readAllLines(new File(dir, Release.EXE).toPath()));

        script(setup, "exit 7");
        IOException failed = assertThrows(IOException.class, () -> Release.install(setup, new File(tmp, "x")));
        assertTrue(failed.getMessage().contains("código 7"), failed.getMessage());

        // Exit code 0 with no launcher file in the folder still fails.
        script(setup, "exit 0");
        IOException missing = assertThrows(IOException.class, () -> Release.install(setup, new File(tmp, "y")));
        assertTrue(missing.getMessage().contains("não apareceu"), missing.getMessage());
    }

    @Test
    void launchStartsTheInstalledLauncher() throws Exception {
        // Writing to a temporary name and then renaming makes the file appear whole, so the poll
        // below never reads it half written.
        script(new File(tmp, Release.EXE), "echo \"[$APPIMAGE_EXTRACT_AND_RUN]\" > iniciado.tmp && mv iniciado.tmp iniciado");
        Release.launch(tmp);
        File started = new File(tmp, "iniciado");
        // Waits at most 100 × 50 ms, about 5 seconds, for the launched script.
        for (int i = 0; i < 100 && !started.isFile(); i++) Thread.sleep(50);
        assertEquals(Release.hasFuse2() ? "[]" : "[1]",
                new String(Files.readAllBytes(started.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    void folderChoice() {
        // A non-null result is the reason the folder is refused: double quotes are refused, while
        // a space is accepted.
        assertNotNull(Release.invalidFolder(new File(tmp, "com \"aspas\"")));
        assertNull(Release.invalidFolder(new File(tmp, "BSG Launcher")));
        assertEquals(XDG.getAbsoluteFile(), Release.defaultFolder().getAbsoluteFile().getParentFile());
    }
}
