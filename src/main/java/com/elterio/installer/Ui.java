/*
 * Builds the installer's custom-painted Swing pieces: shared palette constants, a font helper
 * whose family is picked once at class load from the installed fonts, classpath image loading, and
 * factories for labels, buttons, title-bar buttons, checkboxes and a path field. Each painter
 * works on a copy of the Graphics, applies the same rendering hints through smooth, and disposes
 * the copy, so the caller's Graphics keeps its state. Backdrop and ProgressBar are component
 * subclasses. ProgressBar runs its own repaint timer from construction until stop is called.
 * draggable lets a frameless window be moved by dragging a chosen component.
 */
package com.elterio.installer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/** Small showcase toolkit: deep navy surfaces, restrained crimson-gold accent, soft glow. */
final class Ui {
    static final Color NAVY = new Color(0x071838);
    static final Color DEEP = new Color(0x030a1a);
    static final Color RED = new Color(0xef3028);
    static final Color RED2 = new Color(0xff4637);
    static final Color GOLD = new Color(0xffc329);
    static final Color TEXT = new Color(0xf5f7ff);
    static final Color MUTED = new Color(0x91a0ba);
    /**
     * White at alpha 34 of 255: a faint translucent stroke, used here for the path field outline.
     */
    static final Color LINE = new Color(255, 255, 255, 34);
    static final Color OK = new Color(0x4fe193);
    static final Color ERROR = new Color(0xff8b79);
    static final Color FIELD = new Color(0x050e22);

    /**
     * Resolved once during class initialization, so later font calls don't query the
     * GraphicsEnvironment again.
     */
    private static final String FAMILY = pickFamily();

    private Ui() {
    }

    /**
     * Builds the font at size 1 and then derives the float size, because the Font constructor only
     * takes integer sizes; 12.5f keeps its half point this way.
     */
    static Font font(int style, float size) {
        return new Font(FAMILY, style, 1).deriveFont(size);
    }

    /**
     * Walks the preference list in order and returns the first family that is installed; if none
     * is present it falls back to the logical SansSerif family.
     */
    private static String pickFamily() {
        List<String> available = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames());
        for (String name : new String[] {"Segoe UI Variable Text", "Segoe UI", "Inter", "Noto Sans", "DejaVu Sans"}) {
            if (available.contains(name)) {
                return name;
            }
        }
        return "SansSerif";
    }

    static BufferedImage image(String name) {
        // A null resource is allowed in try-with-resources and is simply not closed. A missing
        // file, a read error or a format ImageIO cannot decode all yield null, so callers must
        // accept null, as Backdrop and scaled do.
        try (InputStream in = Ui.class.getResourceAsStream("/bsg/" + name)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Turns on antialiasing for shapes, LCD subpixel text, bicubic interpolation for scaled images
     * and quality rendering.
     */
    static void smooth(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    static JLabel label(String text, int style, float size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(font(style, size));
        label.setForeground(color);
        return label;
    }

    /** Painted window background: the art is covered by a dark overlay so text stays legible. */
    static final class Backdrop extends JPanel {
        /**
         * Loaded once per Backdrop; when it is null only the flat fill and the overlays are
         * painted.
         */
        private final BufferedImage art = image("background.jpg");

        Backdrop() {
            // Opaque is correct because paintComponent fills every pixel with DEEP first, so Swing
            // need not paint what lies behind.
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            smooth(g);
            g.setColor(DEEP);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (art != null) {
                // Cover scaling: the larger ratio makes the art fill both axes and crops the
                // overflow equally on each side. For example, 1000x500 art in an 800x600 panel
                // gives max(0.8, 1.2) = 1.2, so it is drawn at 1200x600 with x = -200.
                double scale = Math.max(getWidth() / (double) art.getWidth(), getHeight() / (double) art.getHeight());
                int w = (int) (art.getWidth() * scale);
                int h = (int) (art.getHeight() * scale);
                g.drawImage(art, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            }
            // Strong left-to-right scrim: darkest behind the text column, art breathes out rightwards.
            g.setPaint(new GradientPaint(0, 0, new Color(3, 10, 26, 235),
                    getWidth() * 0.62f, 0, new Color(3, 10, 26, 120)));
            g.fillRect(0, 0, getWidth(), getHeight());
            // A second overlay fades from transparent to nearly opaque over the bottom 120 pixels,
            // darkening the strip along the lower edge.
            g.setPaint(new GradientPaint(0, getHeight() - 120, new Color(3, 10, 26, 0),
                    0, getHeight(), new Color(3, 10, 26, 230)));
            g.fillRect(0, getHeight() - 120, getWidth(), 120);
            g.setColor(new Color(134, 168, 236, 60));
            // Subtracting 1 keeps the one-pixel outline inside the component bounds.
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.dispose();
        }
    }

    static JButton button(String text, boolean primary) {
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                smooth(g);
                // Hover only counts while the button is enabled, so a disabled button never takes
                // the brighter hover colours.
                boolean hover = getModel().isRollover() && isEnabled();
                boolean down = getModel().isPressed();
                if (!isEnabled()) {
                    // The composite set here also applies to the later fills and the text, so the
                    // whole disabled button is drawn at 45% opacity.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
                }
                if (primary) {
                    g.setPaint(new GradientPaint(0, 0, hover ? RED2 : RED, getWidth(), 0,
                            hover ? new Color(0xff6a55) : RED2));
                    // A pressed primary button shifts its fill down one pixel, and the text is
                    // shifted to match below. The height minus 1 keeps the shifted shape inside
                    // the bounds.
                    g.fillRoundRect(0, down ? 1 : 0, getWidth(), getHeight() - 1, 6, 6);
                } else {
                    // Secondary buttons are outline-only: a faint gold tint on hover and a fully
                    // transparent fill otherwise, with a gold border whose alpha rises from 110 to
                    // 200 on hover.
                    g.setColor(hover ? new Color(255, 195, 41, 26) : new Color(0, 0, 0, 0));
                    g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                    g.setColor(new Color(255, 195, 41, hover ? 200 : 110));
                    g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                }
                g.setFont(getFont());
                g.setColor(primary ? Color.WHITE : GOLD);
                FontMetrics metrics = g.getFontMetrics();
                // Centres the text: x comes from the string width, and y places the line box in
                // the middle and then adds the ascent to reach the baseline. For example, height
                // 44, font height 20 and ascent 15 give a baseline at 12 + 15 = 27.
                g.drawString(getText(), (getWidth() - metrics.stringWidth(getText())) / 2,
                        (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent() + (down ? 1 : 0));
                g.dispose();
            }
        };
        button.setFont(font(Font.BOLD, primary ? 14f : 12.5f));
        // These calls switch off the look-and-feel's own background, border and focus ring, so
        // only the custom paint shows. Opaque false lets the backdrop show through the rounded
        // corners.
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        button.setRolloverEnabled(true);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setPreferredSize(new Dimension(primary ? 170 : 110, primary ? 44 : 36));
        return button;
    }

    /**
     * symbol is set as the button text but is never drawn. The painter draws a cross when close is
     * true and a horizontal dash otherwise, each spanning 10 pixels around the centre.
     */
    static JButton titleButton(String symbol, boolean close) {
        JButton button = new JButton(symbol) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                smooth(g);
                if (getModel().isRollover()) {
                    // On hover, close buttons turn solid red with a white glyph; the other buttons
                    // get a faint white wash and keep the grey glyph.
                    g.setColor(close ? new Color(0xe81123) : new Color(255, 255, 255, 28));
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                g.setColor(getModel().isRollover() && close ? Color.WHITE : new Color(0xc3cbe0));
                g.setStroke(new BasicStroke(1.2f));
                int cx = getWidth() / 2, cy = getHeight() / 2;
                if (close) {
                    g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
                    g.drawLine(cx - 5, cy + 5, cx + 5, cy - 5);
                } else {
                    g.drawLine(cx - 5, cy, cx + 5, cy);
                }
                g.dispose();
            }
        };
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        button.setRolloverEnabled(true);
        button.setPreferredSize(new Dimension(46, 34));
        return button;
    }

    static JCheckBox checkBox(String text, boolean selected) {
        JCheckBox box = new JCheckBox(text, selected);
        box.setOpaque(false);
        box.setForeground(new Color(0xc3cbe0));
        box.setFont(font(Font.PLAIN, 13f));
        box.setFocusPainted(false);
        box.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Supplying both icons replaces the look-and-feel box entirely: the selected icon draws
        // the tick and the plain one an empty box.
        box.setIcon(new CheckIcon(false));
        box.setSelectedIcon(new CheckIcon(true));
        box.setIconTextGap(9);
        return box;
    }

    private static final class CheckIcon implements Icon {
        private final boolean on;

        CheckIcon(boolean on) {
            this.on = on;
        }

        @Override
        public int getIconWidth() {
            return 18;
        }

        @Override
        public int getIconHeight() {
            return 18;
        }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            smooth(g);
            g.setColor(on ? RED : FIELD);
            // The box is 17 pixels plus a one-pixel outline, which fits the 18-pixel size reported
            // above.
            g.fillRoundRect(x, y, 17, 17, 5, 5);
            g.setColor(on ? RED2 : new Color(255, 255, 255, 70));
            g.drawRoundRect(x, y, 17, 17, 5, 5);
            if (on) {
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawPolyline(new int[] {x + 4, x + 7, x + 13}, new int[] {y + 9, y + 12, y + 5}, 3);
            }
            g.dispose();
        }
    }

    /** Slim animated progress bar: smooth glow fill, or an indeterminate sweep. */
    static final class ProgressBar extends JComponent {
        private double value = 0;
        private boolean indeterminate;
        private float phase;
        /**
         * Fires every 30 ms on the event dispatch thread. Phase grows by 0.012 per tick and wraps
         * at 1, so one sweep takes about 84 ticks, roughly 2.5 seconds. It repaints in both modes
         * because the determinate shine also uses phase.
         */
        private final Timer timer = new Timer(30, e -> {
            phase = (phase + 0.012f) % 1f;
            repaint();
        });

        ProgressBar() {
            setPreferredSize(new Dimension(100, 10));
            // The timer keeps repainting from here until stop is called, so the owner should call
            // stop once the bar is no longer needed.
            timer.start();
        }

        void setValue(double value) {
            // Clamped to the range 0 to 1, so 1.3 becomes 1 and -0.2 becomes 0. Setting a value
            // also leaves indeterminate mode.
            this.value = Math.max(0, Math.min(1, value));
            indeterminate = false;
            repaint();
        }

        void setIndeterminate() {
            // Does not call repaint itself; the running timer picks up the change on its next
            // tick, and nothing redraws after stop.
            indeterminate = true;
        }

        void stop() {
            timer.stop();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(new Color(255, 255, 255, 22));
            // An arc equal to the height gives fully rounded pill ends.
            g.fillRoundRect(0, 0, w, h, h, h);
            if (indeterminate) {
                int bar = w / 3;
                // x runs from -bar at phase 0 to nearly w as phase nears 1, so the segment enters
                // past the left edge and leaves past the right. For example, w = 300 gives bar =
                // 100, and phase 0.5 gives x = 200 - 100 = 100.
                int x = (int) ((w + bar) * phase) - bar;
                g.setClip(0, 0, w, h);
                // The cyclic gradient repeats transparent-to-RED2 every half bar, so the sweeping
                // segment fades at its ends.
                g.setPaint(new GradientPaint(x, 0, new Color(239, 48, 40, 0), x + bar / 2f, 0, RED2, true));
                g.fillRoundRect(x, 0, bar, h, h, h);
            } else if (value > 0) {
                // At least h wide, so a tiny fraction still draws a whole round cap. For example,
                // w = 300, h = 10 and value 0.02 give 6, which is raised to 10.
                int fill = Math.max(h, (int) (w * value));
                g.setPaint(new GradientPaint(0, 0, RED, fill, 0, GOLD));
                g.fillRoundRect(0, 0, fill, h, h, h);
                // The highlight travels across the filled part with the same phase, and the clip
                // keeps it from spilling onto the empty track.
                int shine = (int) (fill * phase);
                g.setClip(0, 0, fill, h);
                g.setPaint(new GradientPaint(shine - 60, 0, new Color(255, 255, 255, 0),
                        shine, 0, new Color(255, 255, 255, 70), true));
                g.fillRect(shine - 60, 0, 120, h);
            }
            g.dispose();
        }
    }

    /** Read-only path field styled like the rest of the panel. */
    static JLabel pathField(String text) {
        // Paints the rounded field on a copy first, then lets super draw the text on top of it.
        // JLabel is non-opaque by default, so super does not clear the field.
        JLabel field = new JLabel(text) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                smooth(g);
                g.setColor(FIELD);
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                g.setColor(LINE);
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                g.dispose();
                super.paintComponent(graphics);
            }
        };
        field.setFont(font(Font.PLAIN, 13f));
        field.setForeground(TEXT);
        // 12 pixels of horizontal padding keep the text off the rounded edges.
        field.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        field.setPreferredSize(new Dimension(100, 36));
        return field;
    }

    /**
     * Stores the pointer's offset from the window corner on press and keeps that offset on every
     * drag, so the window follows the pointer without jumping. Only area receives the listeners.
     */
    static void draggable(JComponent area, Window window) {
        MouseAdapter drag = new MouseAdapter() {
            private int dx;
            private int dy;

            @Override
            public void mousePressed(MouseEvent e) {
                dx = e.getXOnScreen() - window.getX();
                dy = e.getYOnScreen() - window.getY();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                window.setLocation(e.getXOnScreen() - dx, e.getYOnScreen() - dy);
            }
        };
        area.addMouseListener(drag);
        area.addMouseMotionListener(drag);
    }

    /**
     * getScaledInstance is given a square size, so non-square images are stretched to fit. A null
     * image passes through as null.
     */
    static Image scaled(BufferedImage image, int size) {
        return image == null ? null : image.getScaledInstance(size, size, Image.SCALE_SMOOTH);
    }
}
