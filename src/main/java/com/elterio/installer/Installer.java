/*
 * Runs a graphical installer in one undecorated frame whose root panel switches between three
 * screens: welcome, progress and finished. Components added through place are tracked in screen
 * and removed by clear, while the title bar is added directly and stays across screens. When the
 * system is supported, show builds the window and then starts a background fetch of the latest
 * Release; the install button stays disabled until that fetch succeeds. progress runs the download
 * and install on a SwingWorker, which sends tagged Object[] messages to process on the event
 * thread to drive Steps, the progress bar and Log. Failures are reported through friendly, with a
 * retry path.
 */
package com.elterio.installer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Instalador grafico: detecta o sistema, baixa a versao mais nova,
 * instala e cria atalho.
 */
public final class Installer {

    /**
     * Fixed window size in pixels; root has a null layout, so every screen positions its
     * components with absolute bounds measured against these values.
     */
    private static final int W = 780;
    private static final int H = 480;

    /**
     * Platform flags copied from Release. When neither is set, no release is fetched and the
     * welcome screen disables both buttons.
     */
    private static final boolean WINDOWS = Release.WINDOWS;
    private static final boolean LINUX = Release.LINUX;

    /** Sistemas para os quais ha build publicado. */
    private static final boolean SUPPORTED = WINDOWS || LINUX;

    /**
     * The frame is undecorated, so titleBar supplies the drag strip and the minimize and close
     * buttons.
     */
    private final JFrame frame = new JFrame("Instalador do BSG Launcher");
    private final JPanel root = new Ui.Backdrop();
    /**
     * Holds only the components of the current screen; clear removes exactly these from root.
     */
    private final List<JComponent> screen = new ArrayList<>();

    /**
     * Set on the event thread when fetchRelease succeeds and null until then; progress,
     * showVersion and finished all read it, which is why install stays disabled until it is set.
     */
    private Release release;
    /**
     * Replaced only by a chooser pick that Release.invalidFolder accepts.
     */
    private File folder = Release.defaultFolder();

    /** Se a libfuse2 faltou no Linux: avisa na tela de concluido. */
    private boolean fuseMissing;

    /**
     * These fields are reassigned each time welcome runs, so later callbacks reach the labels and
     * button of the newest welcome screen.
     */
    private JLabel version;
    private JLabel status;
    private JButton install;

    /**
     * The rendering properties are set before the look and feel and the window are created. If the
     * system look and feel fails to load, the default Swing one stays. The UI itself is built on
     * the event thread.
     */
    public static void main(String[] args) {
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("sun.java2d.uiScale.enabled", "true");
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignore) {
        }
        SwingUtilities.invokeLater(() -> new Installer().show());
    }

    private void show() {
        List<Image> icons = new ArrayList<>();
        // Each icon size is loaded separately, and missing images (null) are skipped, so the list
        // can hold anywhere from zero to seven icons.
        for (int size : new int[] {16, 24, 32, 48, 64, 128, 256}) {
            BufferedImage icon = Ui.image("icon-" + size + ".png");
            if (icon != null) {
                icons.add(icon);
            }
        }

        frame.setIconImages(icons);
        // setUndecorated has to run before the frame becomes displayable; Swing rejects it
        // afterwards.
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(W, H);
        frame.setResizable(false);
        // A null reference centers the window on the screen.
        frame.setLocationRelativeTo(null);

        root.setLayout(null);
        frame.setContentPane(root);

        // The second loaded icon (the only one, when just one was found) is the title bar logo. It
        // is 24 px when every size was found, and it is scaled to 16 px anyway.
        titleBar(icons.isEmpty() ? null : icons.get(Math.min(1, icons.size() - 1)));
        welcome();

        frame.setVisible(true);

        // The fetch starts only after the frame is visible, so the window shows while the request
        // is running. On an unsupported system, the version label keeps its "not supported" text.
        if (SUPPORTED) {
            fetchRelease();
        }
    }

    /**
     * Builds a 34 px strip across the top. It is added to root rather than placed, so clear never
     * removes it.
     */
    private void titleBar(Image icon) {
        JPanel bar = new JPanel(null);
        bar.setOpaque(false);
        bar.setBounds(0, 0, W, 34);
        Ui.draggable(bar, frame);

        if (icon != null) {
            JLabel logo = new JLabel(new ImageIcon(icon.getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
            logo.setBounds(14, 9, 16, 16);
            bar.add(logo);
        }

        JLabel title = Ui.label("Instalador do BSG Launcher", Font.PLAIN, 12, Ui.MUTED);
        title.setBounds(38, 0, 300, 34);
        bar.add(title);

        JButton minimize = Ui.titleButton("–", false);
        JButton close = Ui.titleButton("×", true);
        // The buttons are right-aligned: close covers x 734 to 780 and minimize the 46 px just
        // before it.
        minimize.setBounds(W - 92, 0, 46, 34);
        close.setBounds(W - 46, 0, 46, 34);
        minimize.addActionListener(e -> frame.setState(Frame.ICONIFIED));
        // Close ends the JVM immediately, even while a worker is still installing.
        close.addActionListener(e -> System.exit(0));
        bar.add(minimize);
        bar.add(close);

        root.add(bar);
    }

    /** Adiciona componente e marca para limpeza ao trocar de tela. */
    private <T extends JComponent> T place(T component, int x, int y, int w, int h) {
        component.setBounds(x, y, w, h);
        root.add(component);
        screen.add(component);
        return component;
    }

    /**
     * Without revalidate and repaint, the removed components would stay drawn until something else
     * repainted that area.
     */
    private void clear() {
        for (JComponent component : screen) {
            root.remove(component);
        }
        screen.clear();
        root.revalidate();
        root.repaint();
    }

    /* ----------------------------------------------------------- welcome */

    private void welcome() {
        // welcome is called on the first show and from both retry paths, so it starts by clearing
        // whatever screen is showing.
        clear();

        BufferedImage logo = Ui.image("icon-128.png");
        if (logo != null) {
            place(new JLabel(new ImageIcon(logo.getScaledInstance(92, 92, Image.SCALE_SMOOTH))), 44, 62, 92, 92);
        }

        place(Ui.label("BSG LAUNCHER", Font.BOLD, 34, Ui.TEXT), 48, 160, 500, 44);
        // fetchRelease later replaces this placeholder with the version line or with an error.
        version = place(Ui.label(
                SUPPORTED ? "Buscando a versão mais nova…" : "Sistema não suportado",
                Font.BOLD, 12.5f, Ui.GOLD), 50, 202, 500, 20);
        place(Ui.label("<html>O launcher oficial do Baiano Server Game: entre no servidor com um clique,"
                + " com sua conta, capas e skins.</html>",
                Font.PLAIN, 13.5f, new Color(0xC3CBE0)), 50, 226, 520, 40);

        place(Ui.label("PASTA DE INSTALAÇÃO", Font.BOLD, 10.5f, new Color(0x8E9BB5)), 50, 292, 300, 16);
        JLabel path = place(Ui.pathField(folder.getAbsolutePath()), 48, 312, 560, 38);
        JButton change = place(Ui.button("ALTERAR", false), 618, 313, 112, 36);
        change.addActionListener(e -> {
            // The chooser opens at the parent of the current folder.
            JFileChooser chooser = new JFileChooser(folder.getParentFile());
            chooser.setDialogTitle("Escolha onde instalar o BSG Launcher");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File picked = chooser.getSelectedFile();
            // The fixed subfolder name is appended to the pick unless the picked folder already
            // has that name in any letter case, so the subfolder is never nested twice.
            File target = picked.getName().equalsIgnoreCase("BSG Launcher")
                    ? picked : new File(picked, "BSG Launcher");
            // invalidFolder returns a message or null. When it returns a message, folder and the
            // path label stay unchanged and the message shows as an error.
            String problem = Release.invalidFolder(target);
            if (problem != null) {
                setStatus(problem, true);
                return;
            }
            folder = target;
            path.setText(folder.getAbsolutePath());
            // A single space clears the message when the folder holds no existing executable.
            setStatus(new File(folder, Release.EXE).isFile()
                    ? "Já existe um BSG Launcher nesta pasta: ele será atualizado." : " ", false);
        });

        status = place(Ui.label(" ", Font.PLAIN, 12.5f, Ui.MUTED), 50, 412, 500, 40);
        // The button starts disabled; fetchRelease enables it, and its listener calls progress,
        // which needs release.
        install = place(Ui.button("INSTALAR", true), 560, 410, 170, 44);
        install.setEnabled(false);
        install.addActionListener(e -> progress());

        if (!SUPPORTED) {
            change.setEnabled(false);
            setStatus("O BSG Launcher está disponível para Windows e Linux.", true);
        } else if (new File(folder, Release.EXE).isFile()) {
            setStatus("O BSG Launcher já está instalado aqui: ele será atualizado.", false);
        }
    }

    private void setStatus(String text, boolean error) {
        status.setText(text);
        status.setForeground(error ? Ui.ERROR : Ui.MUTED);
    }

    /** Mostra a versão, o sistema e o tamanho da release buscada. */
    private void showVersion() {
        version.setText("VERSÃO " + release.version + "  ·  "
                + (WINDOWS ? "WINDOWS" : "LINUX") + "  ·  " + megabytes(release.size));
    }

    /**
     * Release.latest runs on a worker thread and done runs on the event thread. When the fetch
     * fails, get rethrows the failure wrapped in ExecutionException, which friendly unwraps.
     */
    private void fetchRelease() {
        new SwingWorker<Release, Void>() {
            @Override
            protected Release doInBackground() throws Exception {
                return Release.latest();
            }

            @Override
            protected void done() {
                try {
                    release = get();
                    showVersion();
                    install.setEnabled(true);
                } catch (Exception e) {
                    version.setText("Sem conexão com o servidor de download");
                    version.setForeground(Ui.ERROR);
                    setStatus(friendly(e), true);
                    install.setText("TENTAR DE NOVO");
                    install.setEnabled(true);
                    // Removing every listener drops the progress action, so the same button now
                    // rebuilds the welcome screen and fetches again. That new welcome screen
                    // creates a fresh install button with the normal listener.
                    for (ActionListener listener : install.getActionListeners()) {
                        install.removeActionListener(listener);
                    }
                    install.addActionListener(b -> {
                        welcome();
                        fetchRelease();
                    });
                }
            }
        }.execute();
    }

    /* ---------------------------------------------------------- progress */

    private void progress() {
        clear();

        place(Ui.label("Instalando o BSG Launcher " + release.version, Font.BOLD, 26, Ui.TEXT),
                48, 62, 680, 36);
        JLabel subtitle = place(Ui.label("Não feche esta janela. Leva só um minutinho.",
                Font.PLAIN, 13.5f, Ui.MUTED), 50, 98, 680, 20);

        // The four steps are indexes 0 to 3. After success, done calls setActive(4) so that every
        // step draws as finished.
        Steps steps = place(new Steps("Baixar o launcher", "Conferir se o arquivo veio inteiro",
                "Instalar", WINDOWS ? "Criar atalhos" : "Criar atalho no menu"), 48, 140, 330, 150);

        Ui.ProgressBar bar = place(new Ui.ProgressBar(), 48, 318, 684, 10);
        JLabel detail = place(Ui.label(" ", Font.PLAIN, 12.5f, new Color(0xC3CBE0)),
                50, 334, 680, 20);

        Log log = place(new Log(), 400, 140, 332, 150);

        JButton action = place(Ui.button("FECHAR", false), 610, 410, 120, 40);
        action.setVisible(false);

        // publish can batch messages, so one process call may receive several chunks; they are
        // handled in order.
        new SwingWorker<Void, Object[]>() {
            // Kept as a field so done can delete the downloaded file on failure. It stays null if
            // download threw before returning.
            private File setup;

            @Override
            protected Void doInBackground() throws Exception {
                publish(new Object[] {"step", 0});
                publish(new Object[] {"log", "Baixando o BSG Launcher " + release.version
                        + " (" + megabytes(release.size) + ")"});
                publish(new Object[] {"log", "Servidor: " + Release.SITE.replace("https://", "")});

                // speed is treated as bytes per second. For example, 10 MB done of 50 MB at
                // 2097152 B/s gives "10,0 MB de 50,0 MB · 2,0 MB/s · faltam 20 s", because
                // 41943040 / 2097152 = 20. 130 s would read "2 min 10 s", and 0 s is left out.
                setup = release.download((done, total, speed) -> {
                    String text = megabytes(done) + " de " + megabytes(total);
                    if (speed > 0) {
                        // Locale.ROOT always gives a dot, which is then replaced by a comma
                        // whatever the default locale is.
                        text += "  ·  " + String.format(Locale.ROOT, "%.1f", speed / (1024.0 * 1024.0))
                                .replace('.', ',') + " MB/s";
                        long left = (long) ((total - done) / speed);
                        if (left > 0) {
                            text += "  ·  faltam " + (left >= 60
                                    ? (left / 60) + " min " + (left % 60) + " s" : left + " s");
                        }
                    }
                    // Math.max(1, total) avoids dividing by zero when total is 0.
                    publish(new Object[] {"download", done / (double) Math.max(1, total), text});
                });

                // Reaching this point means download returned without throwing.
                publish(new Object[] {"step", 1});
                publish(new Object[] {"log", "Arquivo conferido: idêntico ao original"});
                publish(new Object[] {"step", 2});
                publish(new Object[] {"installing"});
                publish(new Object[] {"log", "Instalando em " + folder.getAbsolutePath()});

                if (WINDOWS) {
                    Release.install(setup, folder);
                } else {
                    // The fuse message switches the detail text to a password prompt, and the
                    // later installing message restores it. The result of installFuse only changes
                    // the log line; installation goes on either way.
                    if (!Release.hasFuse2()) {
                        // Avisa antes que o sistema peca a senha.
                        publish(new Object[] {"log", "Instalando a libfuse2 (o sistema vai pedir sua senha)"});
                        publish(new Object[] {"fuse"});
                        publish(new Object[] {"log", Release.installFuse()
                                ? "libfuse2 instalada" : "libfuse2 não instalada: o launcher abre mesmo assim"});
                        publish(new Object[] {"installing"});
                    }
                    // Written on the worker thread; finished reads it only after done's get has
                    // returned.
                    fuseMissing = Release.installLinux(setup, folder);
                }

                publish(new Object[] {"log", "Instalado: " + new File(folder, Release.EXE).getAbsolutePath()});
                publish(new Object[] {"step", 3});
                if (WINDOWS) {
                    File desktop = desktopShortcut();
                    publish(new Object[] {"log", desktop != null
                            ? "Atalho: " + desktop.getAbsolutePath() : "Atalho criado no Menu Iniciar"});
                } else {
                    publish(new Object[] {"log", "Atalho criado no menu de aplicativos"});
                }

                // Runs only on success; the result of delete is ignored.
                setup.delete();
                return null;
            }

            @Override
            protected void process(List<Object[]> chunks) {
                for (Object[] chunk : chunks) {
                    // Unknown tags fall through the switch and are ignored.
                    switch ((String) chunk[0]) {
                        case "step":
                            steps.setActive((Integer) chunk[1]);
                            break;
                        case "log":
                            log.add((String) chunk[1]);
                            break;
                        case "download":
                            bar.setValue((Double) chunk[1] * 0.85);
                            detail.setText((String) chunk[2]);
                            break;
                        case "installing":
                            bar.setIndeterminate();
                            detail.setText("Copiando os arquivos do launcher…");
                            break;
                        case "fuse":
                            bar.setIndeterminate();
                            detail.setText("Digite sua senha na janela do sistema para instalar a libfuse2…");
                            break;
                    }
                }
            }

            @Override
            protected void done() {
                try {
                    get();
                    bar.setValue(1);
                    steps.setActive(4);
                    bar.stop();
                    finished();
                } catch (Exception e) {
                    if (setup != null) {
                        setup.delete();
                    }
                    bar.stop();
                    steps.fail();
                    subtitle.setText("Não deu certo desta vez.");
                    subtitle.setForeground(Ui.ERROR);
                    detail.setText("<html>" + friendly(e) + "</html>");
                    detail.setForeground(Ui.ERROR);
                    // The detail label is made taller so the wrapped HTML error message fits.
                    detail.setBounds(50, 334, 680, 60);
                    action.setText("TENTAR DE NOVO");
                    action.setPreferredSize(null);
                    action.setBounds(560, 410, 170, 40);
                    action.setVisible(true);
                    // welcome rebuilds the fields, and showVersion can run because progress only
                    // starts after release was set, so the retry goes straight back to an enabled
                    // install button.
                    action.addActionListener(b -> {
                        welcome();
                        // The release fetched earlier is kept, so the retry goes straight back to
                        // its version line and an enabled install button.
                        showVersion();
                        install.setEnabled(release != null);
                    });
                    // Added with place, so the link is removed with the rest of the screen when
                    // welcome runs.
                    JLabel zip = place(Ui.label("<html><u>Prefere o instalador .zip? Baixar pelo site</u></html>",
                            Font.PLAIN, 12.5f, Ui.GOLD), 50, 420, 400, 20);
                    linkToSite(zip);
                }
            }
        }.execute();
    }

    /** O instalador oficial cria o atalho; so conferimos que ele existe. */
    private static File desktopShortcut() {
        for (String name : new String[] {"Desktop", "Área de Trabalho", "OneDrive\\Desktop",
                "OneDrive\\Área de Trabalho"}) {
            File link = new File(System.getProperty("user.home"), name + "\\BSG Launcher.lnk");
            if (link.isFile()) {
                return link;
            }
        }
        return null;
    }

    /* ---------------------------------------------------------- finished */

    private void finished() {
        clear();

        place(new Check(), 48, 70, 64, 64);
        place(Ui.label("Tudo pronto!", Font.BOLD, 34, Ui.TEXT), 48, 150, 600, 44);
        place(Ui.label("O BSG Launcher " + release.version + " foi instalado.",
                Font.PLAIN, 14, new Color(0xC3CBE0)), 50, 196, 600, 22);
        String where = WINDOWS ? "Atalhos na Área de Trabalho e no Menu Iniciar."
                : "Procure \"BSG Launcher\" no menu de aplicativos.";
        place(Ui.label("<html>Pasta: " + folder.getAbsolutePath() + "<br>"
                + where + " O launcher se atualiza sozinho daqui pra frente.</html>",
                Font.PLAIN, 12.5f, Ui.MUTED), 50, 226, 640, 40);

        if (fuseMissing) {
            place(Ui.label("<html>Sem a libfuse2 o launcher abre uns segundos mais devagar."
                    + " Para deixar mais rápido:<br><b>" + Release.fuseHint() + "</b></html>",
                    Font.PLAIN, 12.5f, Ui.GOLD), 50, 340, 640, 40);
        }

        JCheckBox open = place(Ui.checkBox("Abrir o BSG Launcher agora", true), 46, 300, 400, 26);

        JButton done = place(Ui.button("CONCLUIR", true), 560, 410, 170, 44);
        done.addActionListener(e -> {
            if (open.isSelected()) {
                try {
                    // Any failure to launch is ignored, and the installer exits either way.
                    Release.launch(folder);
                } catch (Exception ignore) {
                }
            }
            System.exit(0);
        });
        // Makes Enter press the finish button.
        frame.getRootPane().setDefaultButton(done);
    }

    /* ----------------------------------------------------------- helpers */

    static String megabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0)).replace('.', ',') + " MB";
    }

    /** Traduz erros tecnicos para uma frase. */
    static String friendly(Throwable error) {
        Throwable cause = error.getCause() != null && error instanceof ExecutionException
                ? error.getCause() : error;
        String message = cause.getMessage() == null ? "" : cause.getMessage();
        if (cause instanceof SSLException) {
            return "Seu Java é antigo demais para conexões seguras. Atualize o Java ou baixe"
                    + " o instalador .zip em " + Release.SITE;
        }
        if (cause instanceof UnknownHostException || cause instanceof ConnectException
                || cause instanceof SocketTimeoutException) {
            return "Sem conexão com " + Release.SITE.replace("https://", "")
                    + ". Confira sua internet e tente de novo.";
        }
        if (cause instanceof AccessDeniedException || message.contains("Access is denied")
                || message.contains("Acesso negado")) {
            return "Sem permissão para gravar nessa pasta. Escolha outra pasta.";
        }
        return message.isEmpty() ? "Erro inesperado: " + cause.getClass().getSimpleName() : message;
    }

    /**
     * Any failure, such as a platform without Desktop browsing or an invalid URI, is silently
     * ignored.
     */
    static void openSite() {
        try {
            Desktop.getDesktop().browse(new URI(Release.SITE + "/BSG-Launcher-Setup.zip"));
        } catch (Exception ignore) {
        }
    }

    /* ----------------------------------------------------------- widgets */

    private static final class Steps extends JComponent {
        private final String[] names;
        private int active = -1;
        private boolean failed;

        Steps(String... names) {
            this.names = names;
        }

        void setActive(int index) {
            active = index;
            repaint();
        }

        void fail() {
            failed = true;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawing on a copy keeps the stroke and color changes from leaking into the caller's
            // Graphics; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            Ui.smooth(g);
            for (int i = 0; i < names.length; i++) {
                // For example, index 2 has its marker at y 76 and its text baseline at y 91.
                int y = 4 + i * 36;
                boolean done = i < active;
                boolean current = i == active;

                g.setColor(done ? Ui.OK : current ? (failed ? Ui.ERROR : Ui.GOLD)
                        : new Color(255, 255, 255, 60));
                g.setStroke(new BasicStroke(2f));
                if (done) {
                    g.fillOval(0, y, 20, 20);
                    g.setColor(Ui.DEEP);
                    g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.drawPolyline(new int[] {5, 9, 15}, new int[] {y + 10, y + 14, y + 7}, 3);
                } else {
                    g.drawOval(1, y + 1, 18, 18);
                    if (current) {
                        g.fillOval(6, y + 6, 8, 8);
                    }
                }

                // A connector segment joins each item to the next one, and none is drawn after the
                // last item.
                if (i < names.length - 1) {
                    g.setColor(done ? new Color(79, 225, 147, 120) : new Color(255, 255, 255, 30));
                    g.setStroke(new BasicStroke(2f));
                    g.drawLine(10, y + 23, 10, y + 33);
                }

                g.setFont(Ui.font(current ? Font.BOLD : Font.PLAIN, 14));
                g.setColor(done || current ? Ui.TEXT : Ui.MUTED);
                g.drawString(names[i], 32, y + 15);
            }
            g.dispose();
        }
    }

    /** Log de instalacao: nao e um campo, e um registro do que aconteceu. */
    private static final class Log extends JComponent {
        private final List<String> lines = new ArrayList<>();

        void add(String line) {
            lines.add(line);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Ui.smooth(g);
            g.setColor(new Color(3, 10, 27, 190));
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
            g.setColor(Ui.LINE);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);

            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            int lineHeight = 15;
            // For a height of 150, (150 - 16) / 15 gives 8 visible rows.
            int max = (getHeight() - 16) / lineHeight;

            // Quebra por largura, preferindo cortar depois de uma barra ou espaco.
            List<String> wrapped = new ArrayList<>();
            for (String line : lines) {
                String rest = line;
                int width = getWidth() - 24;
                // Finds the longest prefix that fits by shrinking from length - 1. It then breaks
                // after the last backslash or space before that point, but only if that break lies
                // past half of the prefix; otherwise it cuts hard. Continuation rows start with
                // two spaces.
                while (g.getFontMetrics().stringWidth(rest) > width) {
                    int cut = rest.length() - 1;
                    while (cut > 1 && g.getFontMetrics().stringWidth(rest.substring(0, cut)) > width) {
                        cut--;
                    }
                    int nice = Math.max(rest.lastIndexOf('\\', cut - 1), rest.lastIndexOf(' ', cut - 1));
                    if (nice > cut / 2) {
                        cut = nice + 1;
                    }
                    wrapped.add(rest.substring(0, cut));
                    rest = "  " + rest.substring(cut);
                }
                wrapped.add(rest);
            }
            // Only the last max wrapped rows are drawn; the newest row uses TEXT and the others
            // MUTED.
            int from = Math.max(0, wrapped.size() - max);
            for (int i = from; i < wrapped.size(); i++) {
                g.setColor(i == wrapped.size() - 1 ? Ui.TEXT : Ui.MUTED);
                g.drawString(wrapped.get(i), 12, 20 + (i - from) * lineHeight);
            }
            g.dispose();
        }
    }

    /**
     * Draws the 64 px check badge shown on the finished screen.
     */
    private static final class Check extends JComponent {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Ui.smooth(g);
            g.setColor(new Color(79, 225, 147, 40));
            g.fillOval(0, 0, 64, 64);
            g.setColor(Ui.OK);
            g.fillOval(8, 8, 48, 48);
            g.setColor(Ui.DEEP);
            g.setStroke(new BasicStroke(4.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawPolyline(new int[] {21, 29, 43}, new int[] {33, 41, 25}, 3);
            g.dispose();
        }
    }

    /**
     * Shows a hand cursor, and a click opens the zip download through openSite.
     */
    static void linkToSite(JComponent component) {
        component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openSite();
            }
        });
    }
}
