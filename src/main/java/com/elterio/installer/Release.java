package com.elterio.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lê o apontador de release (latest.json), baixa os binários, confere o SHA-256 e executa o
 * instalador silencioso.
 */
final class Release {

    static final String SITE = System.getProperty("installer.site", "https://download.launcher.example");

    static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    static final boolean WINDOWS = OS.contains("win");
    static final boolean LINUX = OS.contains("linux");

    final String version;
    final String file;
    final String url;
    final String sha256;
    final long size;

    /** Nome do executável instalado na pasta escolhida pelo usuário. */
    static final String EXE = WINDOWS ? "BSG Launcher.exe" : "BSG-Launcher.AppImage";

    private Release(String version, String file, String url, String sha256, long size) {
        this.version = version;
        this.file = file;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
    }

    /** Lê o manifesto "latest" do apontador de release. Lança IOException com texto para o usuário. */
    static Release latest() throws IOException {
        String path = WINDOWS ? "/latest.json" : "/latest-linux.json";
        String json = new String(read(SITE + path, 64 * 1024), StandardCharsets.UTF_8);
        // O JSON traz também os artefatos DEB e o histórico, cada um com version/url/sha.
        // Lê apenas a seção dos binários que esta Release representa — antes da primeira
        // chave que não é destes.
        String sec = json;
        // Each cut keeps only the text before the first "deb" or "history" key, so the fields
        // below are read from the block of the current binaries. The keys are searched in order on
        // the already shortened text.
        for (String stop : new String[] {"\"deb\"", "\"history\""}) {
            int at = sec.indexOf(stop);
            if (at >= 0) sec = sec.substring(0, at);
        }
        String version = field(sec, "version");
        String file = field(sec, "file");
        String dl = field(sec, "url");
        String sha = field(sec, "sha256");
        String size = matchFirst(sec, "\"size\"\\s*:\\s*(\\d+)");
        // Every field must be present. The url must stay on SITE, the hash must be 64 lowercase
        // hex digits (hex() always produces lowercase), and the file name must match the expected
        // pattern because it becomes a file name in the temp folder.
        if (version == null || file == null || dl == null || sha == null || size == null
                || !dl.startsWith(SITE + "/") || !sha.matches("[0-9a-f]{64}")
                || !file.matches(WINDOWS ? "BSG-Launcher-Setup-[0-9A-Za-z.\\-]+\\.exe"
                                         : "BSG-Launcher-[0-9A-Za-z.\\-]+\\.AppImage")) {
            throw new IOException("Resposta inesperada do servidor de download.");
        }
        return new Release(version, file, dl, sha, Long.parseLong(size));
    }

    /** Baixa o artefato para a pasta temporária, conferindo o SHA-256. Devolve o arquivo baixado. */
    File download(Progress progress) throws IOException {
        // A new folder of this user alone for each download, so nobody else can swap the file.
        File dir;
        try {
            dir = Files.createTempDirectory("bsg-instalador").toFile();
        } catch (IOException e) {
            throw new IOException("Não foi possível criar a pasta temporária "
                    + System.getProperty("java.io.tmpdir"), e);
        }
        File out = new File(dir, file);
        // Data goes to the ".parcial" file and replaces the final name only after the hash
        // matches, so an interrupted or corrupt download never sits under the real name.
        File parcial = new File(dir, file + ".parcial");

        HttpURLConnection conn = open(url);
        MessageDigest sha;
        try { sha = MessageDigest.getInstance("SHA-256"); }
        catch (Exception e) { throw new IOException("SHA-256 indisponível neste Java.", e); }

        // Progress uses the server length when it is known and falls back to the manifest size.
        // The size limit below always uses the manifest.
        long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : size;
        long feito = 0, desde = System.nanoTime(), ultima = 0;
        try (InputStream in = conn.getInputStream(); OutputStream o = new FileOutputStream(parcial)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                o.write(buf, 0, n);
                sha.update(buf, 0, n);
                feito += n;
                // Não deixa o download passar muito do tamanho informado no manifesto.
                if (feito > size + 1024 * 1024) {
                    throw new IOException("O arquivo baixado está maior que o esperado.");
                }
                long agora = System.nanoTime();
                // Progress is reported at most about every 100 ms. The speed is bytes divided by
                // elapsed seconds, floored at 0.001 s so an early tick never divides by zero.
                if (agora - ultima > 100_000_000L) {
                    ultima = agora;
                    progress.update(feito, total, feito / Math.max(0.001, (agora - desde) / 1e9));
                }
            }
        } finally {
            conn.disconnect();
        }
        // The final call passes speed 0, which Progress documents as the end marker.
        progress.update(feito, total, 0);

        String got = hex(sha.digest());
        if (!got.equals(sha256)) {
            parcial.delete();
            throw new IOException("O arquivo baixado não confere com o original e foi descartado. Tente de novo.");
        }
        // The old file is removed first because File.renameTo may fail when the target exists.
        out.delete();
        if (!parcial.renameTo(out)) throw new IOException("Não foi possível salvar " + out);
        return out;
    }

    /** Roda o instalador em modo silencioso na pasta escolhida. */
    static void install(File exe, File dir) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(exe.getAbsolutePath());
        cmd.add("/S");
        // /D= exige o caminho cru, sem aspas: quebrar nos espaços evita que o Java cite o
        // argumento, e a linha de comando junta as partes de novo.
        for (String arg : ("/D=" + dir.getAbsolutePath()).split(" ", -1)) cmd.add(arg);

        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing stdin means the installer cannot wait on console input.
        p.getOutputStream().close();
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.destroy();
            throw new IOException("A instalação demorou demais e foi cancelada.");
        }
        if (p.exitValue() != 0) {
            throw new IOException("A instalação terminou com erro (código " + p.exitValue() + "). "
                    + "Feche o BSG Launcher se estiver aberto e tente de novo.");
        }
        // An exit code of 0 is not trusted alone; the launcher executable must exist in the chosen
        // folder.
        if (!new File(dir, EXE).isFile()) {
            throw new IOException("A instalação terminou, mas o BSG Launcher não apareceu em " + dir);
        }
    }

    /**
     * Instala o BSG Launcher no Linux: move o AppImage para a pasta destino, marca como
     * executável e cria atalho no menu (XDG). Devolve true quando o sistema não tem
     * FUSE 2 — nesse caso o atalho roda o AppImage com APPIMAGE_EXTRACT_AND_RUN=1.
     */
    static boolean installLinux(File downloaded, File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta " + dir);
        }
        File exe = new File(dir, EXE);
        Files.move(downloaded.toPath(), exe.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The second argument false grants execute permission to all users, not only the owner.
        if (!exe.setExecutable(true, false)) {
            throw new IOException("Não foi possível dar permissão de execução para " + exe);
        }

        // Ícone + entrada no menu.
        String xdg = System.getenv("XDG_DATA_HOME");
        File share = (xdg != null && !xdg.isEmpty()) ? new File(xdg)
                : new File(System.getProperty("user.home"), ".local/share");
        File icon = new File(share, "icons/hicolor/256x256/apps/bsg-launcher.png");
        icon.getParentFile().mkdirs();
        try (InputStream in = Release.class.getResourceAsStream("/bsg/icon-256.png")) {
            if (in != null) Files.copy(in, icon.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The menu entry is fixed at install time. If FUSE 2 appears later, the entry still sets
        // APPIMAGE_EXTRACT_AND_RUN.
        boolean noFuse = !hasFuse2();
        // The path is quoted in Exec because it may contain spaces. invalidFolder rejects double
        // quotes and newlines, which would break this line.
        String execLine = (noFuse ? "env APPIMAGE_EXTRACT_AND_RUN=1 " : "")
                + "\"" + exe.getAbsolutePath() + "\" %U";
        String entry = "[Desktop Entry]\nType=Application\nName=BSG Launcher\n"
                + "Comment=Launcher do Baiano Server Game\nExec=" + execLine + "\n"
                + "Icon=bsg-launcher\nTerminal=false\nCategories=Game;\n";
        File desktop = new File(share, "applications/bsg-launcher.desktop");
        desktop.getParentFile().mkdirs();
        Files.write(desktop.toPath(), entry.getBytes(StandardCharsets.UTF_8));
        desktop.setExecutable(true, false);
        quietly("update-desktop-database", new File(share, "applications").getAbsolutePath());
        quietly("gtk-update-icon-cache", "-q", "-t", new File(share, "icons/hicolor").getAbsolutePath());
        return noFuse;
    }

    static void launch(File dir) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(new File(dir, EXE).getAbsolutePath()).directory(dir);
        // Unlike the desktop entry, this checks for FUSE on every launch.
        if (LINUX && !hasFuse2()) pb.environment().put("APPIMAGE_EXTRACT_AND_RUN", "1");
        pb.start();
    }

    /** Tem a biblioteca FUSE 2 que o AppImage usa para montar a si mesmo. */
    static boolean hasFuse2() {
        for (String p : new String[] {"/usr/lib/libfuse.so.2", "/usr/lib64/libfuse.so.2",
                "/usr/lib/x86_64-linux-gnu/libfuse.so.2", "/lib/x86_64-linux-gnu/libfuse.so.2",
                "/usr/lib/aarch64-linux-gnu/libfuse.so.2"}) {
            if (new File(p).exists()) return true;
        }
        try {
            // This is a fallback for libraries outside the fixed paths above. It fails to false if
            // sh or ldconfig is missing or takes more than 5 seconds.
            Process p = new ProcessBuilder("sh", "-c", "ldconfig -p 2>/dev/null | grep -q 'libfuse\\.so\\.2'").start();
            // After a timeout the process is left running; a false result is still returned.
            return p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Instala o FUSE 2 com o gerenciador de pacotes da distro, via pkexec. Chamar a partir de
     * um worker: bloqueia enquanto a instalação roda (até 10 minutos).
     * Devolve true quando o FUSE 2 aparece em hasFuse2() depois da instalação.
     */
    static boolean installFuse() {
        // Without pkexec there is no graphical privilege prompt, so it gives up and the caller can
        // show fuseHint().
        if (!new File("/usr/bin/pkexec").exists()) return false;
        String[] cmd;
        if (new File("/usr/bin/apt-get").exists()) {
            // Ubuntu 24.04+ renomeou o pacote; nas releases mais antigas o nome novo não existe.
            String pkg = quietlyOk("apt-cache", "show", "libfuse2t64") ? "libfuse2t64" : "libfuse2";
            cmd = new String[] {"pkexec", "apt-get", "install", "-y", pkg};
        } else if (new File("/usr/bin/dnf").exists()) {
            cmd = new String[] {"pkexec", "dnf", "install", "-y", "fuse-libs"};
        } else if (new File("/usr/bin/pacman").exists()) {
            cmd = new String[] {"pkexec", "pacman", "-S", "--noconfirm", "--needed", "fuse2"};
        } else if (new File("/usr/bin/zypper").exists()) {
            cmd = new String[] {"pkexec", "zypper", "--non-interactive", "install", "libfuse2"};
        } else {
            return false;
        }
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            // This must start before waitFor: a package manager writing a lot of output would
            // otherwise block on a full pipe and hit the 10-minute timeout.
            drain(p.getInputStream()); // não deixa o pipe encher e travar o processo
            if (!p.waitFor(10, TimeUnit.MINUTES)) {
                p.destroy();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // The result is judged by the library actually being found, not by the exit code of the
        // package manager.
        return hasFuse2();
    }

    /** Roda um comando, engole o resto da saída e devolve se saiu com 0 (tem timeout de 30 s). */
    private static boolean quietlyOk(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            drain(p.getInputStream());
            return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Esvazia a saída de um processo em uma thread de segundo plano. */
    private static void drain(InputStream in) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[8192];
            try {
                // The loop ends at end of stream, which comes when the process exits.
                while (in.read(b) >= 0) { /* descartado */ }
            } catch (IOException ignored) { }
        }, "saida");
        t.setDaemon(true);
        t.start();
    }

    /** Comando sugerido para a distro detectada, mostrado na instrução manual. */
    static String fuseHint() {
        if (new File("/usr/bin/apt").exists())
            return "sudo apt install libfuse2   (Ubuntu 24.04+: libfuse2t64)";
        if (new File("/usr/bin/dnf").exists()) return "sudo dnf install fuse-libs";
        if (new File("/usr/bin/pacman").exists()) return "sudo pacman -S fuse2";
        if (new File("/usr/bin/zypper").exists()) return "sudo zypper install libfuse2";
        return "instale o pacote fuse2 / libfuse2 da sua distro";
    }

    /** Roda um comando auxiliar sem se preocupar com o resultado. */
    private static void quietly(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing the output instead of draining it makes a chatty tool fail on write rather
            // than block. Its result is ignored either way.
            p.getInputStream().close();
            p.waitFor(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    /** null quando o caminho serve; senão, o motivo em português para mostrar ao usuário. */
    static String invalidFolder(File dir) {
        String path = dir.getAbsolutePath();
        if (!WINDOWS) return path.contains("\"") || path.contains("\n")
                ? "Escolha uma pasta sem aspas no nome." : null;
        // These checks exist because install passes the path to /D= unquoted and split on single
        // spaces; any run of two spaces or a trailing space would be lost when the pieces are
        // rejoined.
        if (path.contains("\"") || path.contains("  ") || path.endsWith(" ") || path.contains("\t")) {
            return "Escolha uma pasta sem aspas nem espaços repetidos no nome.";
        }
        // 200 characters leaves room below the classic Windows path limit of 260 for the files the
        // installer creates inside the folder.
        if (path.length() > 200) return "O caminho da pasta é muito longo.";
        return null;
    }

    /** Pasta padrão de instalação. */
    static File defaultFolder() {
        if (!WINDOWS) {
            String xdg = System.getenv("XDG_DATA_HOME");
            File share = (xdg != null && !xdg.isEmpty()) ? new File(xdg)
                    : new File(System.getProperty("user.home"), ".local/share");
            return new File(share, "bsg-launcher");
        }
        String local = System.getenv("LOCALAPPDATA");
        // The fallback builds the usual per-user location when LOCALAPPDATA is unset.
        if (local == null) local = System.getProperty("user.home") + "\\AppData\\Local";
        return new File(local, "Programs\\BSG Launcher");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", "BSG-Instalador/1.0 (Java " + System.getProperty("java.version") + ")");
        // no-cache asks caches to revalidate, so a just-published latest.json is seen.
        c.setRequestProperty("Cache-Control", "no-cache");
        // Redirects that end in a status other than 200, including cross-protocol ones that
        // HttpURLConnection does not follow, are reported as a server error.
        int code = c.getResponseCode();
        if (code != 200) {
            c.disconnect();
            throw new IOException("O servidor de download respondeu " + code + ". Tente de novo em instantes.");
        }
        return c;
    }

    private static byte[] read(String url, int max) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[max];
            int n = 0, r;
            while ((r = in.read(buf, n, max - n)) > 0) n += r;
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } finally {
            c.disconnect();
        }
    }

    private static String field(String json, String key) {
        // This matches only string values without escaped quotes, and takes the first occurrence
        // in the text given.
        return matchFirst(json, "\"" + key + "\"\\s*:\\s*\"([^\"]*)\"");
    }

    private static String matchFirst(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // The & 0xff keeps negative bytes from sign-extending, so every byte gives exactly two hex
        // digits.
        for (byte b : d) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    interface Progress {
        /** bytesPerSecond é 0 na última chamada, quando o download terminou. */
        void update(long bytesLidos, long bytesTotais, double bytesPerSecond);
    }
}
