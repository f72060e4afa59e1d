/*
 * Custom-painted Swing widgets and drawing helpers for the launcher, all using Theme colors and
 * fonts. Component paint methods draw on a copy made by graphics.create() and dispose it;
 * paintBlueprint and paintWordmark instead draw on the caller's graphics and leave its color and
 * font changed. FlatButton and Field repaint on hover, focus and error changes, and Field's border
 * reads its owner's error flag. cubeIcon reuses CubeMark.paintCube to build an image, and
 * wordmarkWidth follows paintWordmark's spacing so callers can measure the wordmark before drawing
 * it.
 */
package ru.zenlevik.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.AbstractBorder;
import javax.swing.text.JTextComponent;

/**
 * Hand-drawn Swing primitives: the SKOX wordmark, the orange isometric cube mark,
 * the blueprint grid, the hazard rule, buttons, fields and the status pill.
 */
public final class Widgets {
    private Widgets() {}

    /**
     * Turns on shape and text antialiasing and pure stroke control, so thin strokes and rounded
     * corners are not snapped to whole pixels; every paint routine here calls it except
     * HazardRule's.
     */
    static void applyHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    // ——— Buttons ————————————————————————————————————————————————————————————————

    public enum Kind { PRIMARY, SECONDARY, OUTLINE, DANGER, GHOST }

    /** Flat, uppercase, tracked action button — kinds: PRIMARY/SECONDARY/OUTLINE/DANGER/GHOST. */
    public static final class FlatButton extends JButton {
        /**
         * Fixed at construction; paintComponent picks the fill, outline and text colors from it.
         */
        private final Kind kind;
        /**
         * Set by the mouse listener below; each change calls repaint so the hover colors show at
         * once.
         */
        private boolean hover;

        public FlatButton(String text, Kind kind) {
            // The text is uppercased only here, so a later setText call is drawn exactly as given.
            super(text.toUpperCase());
            this.kind = kind;
            // Turning off Swing's own fill, border and focus painting leaves paintComponent as the
            // only painter; the empty border still pads the preferred size.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(Theme.TEXT);
            setFont(Theme.tracked(Theme.uiBold(13), 0.08));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(11, 18, 11, 18));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            applyHints(g);
            int w = getWidth();
            int h = getHeight();
            boolean on = isEnabled();
            // A color left null skips that layer, so GHOST draws only text and OUTLINE has no
            // fill.
            Color fill = null;
            Color line = null;
            Color fg;
            switch (kind) {
                case PRIMARY:
                    // PRIMARY is the only kind whose fill changes when disabled, falling back to
                    // the panel color.
                    fill = on ? (hover ? Theme.ORANGE_HOVER : Theme.ORANGE) : Theme.PANEL;
                    fg = on ? Color.BLACK : Theme.MUTED;
                    break;
                case SECONDARY:
                    fill = hover ? Theme.BORDER : Theme.PANEL;
                    line = Theme.BORDER;
                    fg = Theme.TEXT;
                    break;
                case OUTLINE:
                    line = hover ? Theme.ORANGE_HOVER : Theme.ORANGE;
                    fg = hover ? Theme.ORANGE_HOVER : Theme.ORANGE;
                    break;
                case DANGER:
                    line = Theme.DANGER;
                    if (hover) fill = Theme.DANGER;
                    fg = hover ? Color.WHITE : Theme.DANGER;
                    break;
                case GHOST:
                default:
                    fg = hover ? Theme.TEXT : Theme.MUTED;
                    break;
            }
            // Runs after the switch so a disabled button shows muted text whatever its kind.
            if (!on) fg = Theme.MUTED;
            if (fill != null) {
                g.setColor(fill);
                g.fillRoundRect(0, 0, w, h, 4, 4);
            }
            if (line != null) {
                g.setStroke(new BasicStroke(1.5f));
                g.setColor(line);
                // Drawing at w - 1, h - 1 keeps the centered 1.5 px stroke inside the bounds so
                // the right and bottom edges are not clipped.
                g.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);
            }
            g.setColor(fg);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            String t = getText();
            // Centers over the full width and height and ignores the border insets; for h = 40,
            // font height 17 and ascent 13, ty = (40 - 17) / 2 + 13 = 24.
            int tx = (w - fm.stringWidth(t)) / 2;
            int ty = (h - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(t, tx, ty);
            g.dispose();
        }
    }

    // ——— Fields —————————————————————————————————————————————————————————————————

    /** Labeled input field with a steel well and an orange focus outline. */
    public static final class Field extends JComponent {
        private final JLabel label = new JLabel();
        private final JTextComponent input;
        /**
         * Read by FieldBorder to choose the danger outline; changed only through setError.
         */
        private boolean error;

        public Field(String labelText, boolean password) {
            // No layout manager; doLayout places the label and input itself.
            setLayout(null);
            setOpaque(false);
            label.setText(labelText.toUpperCase());
            label.setFont(Theme.tracked(Theme.mono(11), 0.10));
            label.setForeground(Theme.MUTED);
            input = password ? new JPasswordField() : new JTextField();
            // The input paints no background, so the rounded steel well drawn in paintChildren
            // shows behind it.
            input.setOpaque(false);
            input.setBackground(Theme.STEEL);
            input.setForeground(Theme.TEXT);
            input.setCaretColor(Theme.ORANGE);
            input.setFont(password ? Theme.mono(15) : Theme.ui(15));
            // The border keeps a reference to this Field so it can read the error flag while
            // painting.
            input.setBorder(new FieldBorder(this));
            // Focus changes the border color and stroke width, so both the input and the field are
            // repainted.
            input.addFocusListener(new FocusAdapter() {
                @Override public void focusGained(FocusEvent e) { repaintAll(); }
                @Override public void focusLost(FocusEvent e) { repaintAll(); }
            });
            add(label);
            add(input);
        }

        public JTextComponent input() { return input; }
        public String text() { return input.getText(); }
        public void setError(boolean e) { this.error = e; repaintAll(); }

        boolean isError() { return error; }

        private void repaintAll() { input.repaint(); repaint(); }

        @Override
        public Dimension getPreferredSize() { return new Dimension(320, 58); }

        @Override
        public void doLayout() {
            int w = getWidth();
            label.setBounds(0, 0, w, 16);
            // The input fills the bottom 38 px, the same area paintChildren fills as the well.
            input.setBounds(0, 20, w, 38);
        }

        @Override
        protected void paintChildren(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            applyHints(g2);
            g2.setColor(Theme.STEEL);
            g2.fillRoundRect(0, 20, getWidth(), 38, 4, 4);
            g2.dispose();
            // The children paint with the original graphics, not the copy that carries the hints.
            super.paintChildren(g);
        }
    }

    private static final class FieldBorder extends AbstractBorder {
        private final Field owner;

        FieldBorder(Field owner) { this.owner = owner; }

        @Override
        public Insets getBorderInsets(Component c) { return new Insets(9, 12, 9, 12); }

        @Override
        public void paintBorder(Component c, Graphics graphics, int x, int y, int w, int h) {
            Graphics2D g = (Graphics2D) graphics.create();
            applyHints(g);
            // An error outranks focus: a focused field in error is still outlined in the danger
            // color.
            Color line = owner.isError() ? Theme.DANGER
                    : (c.hasFocus() ? Theme.ORANGE : Theme.BORDER);
            g.setStroke(new BasicStroke(c.hasFocus() || owner.isError() ? 1.6f : 1f));
            g.setColor(line);
            g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
            g.dispose();
        }
    }

    // ——— Pill ———————————————————————————————————————————————————————————————————

    /** Compact rounded status indicator with a colored dot and monospace text. */
    public static final class Pill extends JComponent {
        /**
         * Starts empty with a muted dot until set is called.
         */
        private String text = "";
        private Color dot = Theme.MUTED;

        public Pill() {
            setOpaque(false);
            setFont(Theme.tracked(Theme.mono(12), 0.05));
        }

        public void set(String text, Color dot) {
            this.text = text;
            this.dot = dot;
            // revalidate is needed because the preferred width depends on the text.
            revalidate();
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // 32 px covers the left padding, the dot and the gap before the text, plus 16 px on
            // the right; 50 px of text gives 98, while 20 px gives 68 and is raised to the 90
            // minimum.
            int w = 32 + fm.stringWidth(text) + 16;
            return new Dimension(Math.max(w, 90), 30);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            applyHints(g);
            int w = getWidth();
            int h = getHeight();
            g.setColor(Theme.STEEL);
            // An arc equal to the height gives fully rounded ends.
            g.fillRoundRect(0, 0, w, h, h, h);
            g.setColor(Theme.BORDER);
            g.drawRoundRect(0, 0, w - 1, h - 1, h, h);
            int cy = h / 2;
            g.setColor(dot);
            g.fillOval(15, cy - 4, 8, 8);
            g.setColor(Theme.TEXT);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            // Places the baseline half an ascent below the center, which roughly centers the text
            // with the dot.
            g.drawString(text, 31, cy + fm.getAscent() / 2 - 1);
            g.dispose();
        }
    }

    // ——— Cube mark ——————————————————————————————————————————————————————————————

    /** The isometric SKOX cube mark — orange top face and two dark side faces. */
    public static final class CubeMark extends JComponent {
        /**
         * Edge length of the drawn cube in pixels.
         */
        private final int cube;

        public CubeMark(int cubePx) {
            this.cube = cubePx;
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() { return new Dimension(cube + 4, cube + 4); }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            applyHints(g);
            paintCube(g, 2, 2, cube);
            g.dispose();
        }

        /**
         * The cube fits an s by s square: the top diamond spans y to y + s/2, and the side faces
         * drop a further s - 2 * hh = s/2. With s = 40 the top points are (20,0), (40,10),
         * (20,20), (0,10), and the left face ends at (20,40) and (0,30).
         */
        static void paintCube(Graphics2D g, int x, int y, int s) {
            double hw = s / 2.0;
            double hh = s / 4.0;
            // top face
            GeneralPath top = new GeneralPath();
            top.moveTo(x + hw, y);
            top.lineTo(x + s, y + hh);
            top.lineTo(x + hw, y + 2 * hh);
            top.lineTo(x, y + hh);
            top.closePath();
            g.setColor(Theme.ORANGE);
            g.fill(top);
            // left face
            GeneralPath left = new GeneralPath();
            left.moveTo(x, y + hh);
            left.lineTo(x + hw, y + 2 * hh);
            left.lineTo(x + hw, y + 2 * hh + (s - 2 * hh));
            left.lineTo(x, y + hh + (s - 2 * hh));
            left.closePath();
            // The side faces use fixed colors rather than Theme values, so they stay the same
            // whatever the theme sets.
            g.setColor(new Color(0x232A31));
            g.fill(left);
            // right face
            GeneralPath right = new GeneralPath();
            right.moveTo(x + s, y + hh);
            right.lineTo(x + hw, y + 2 * hh);
            right.lineTo(x + hw, y + 2 * hh + (s - 2 * hh));
            right.lineTo(x + s, y + hh + (s - 2 * hh));
            right.closePath();
            g.setColor(new Color(0x2E353D));
            g.fill(right);
        }
    }

    /** Renders the cube mark into a standalone image. */
    public static BufferedImage cubeIcon(int size) {
        // A size of zero or less makes the BufferedImage constructor throw.
        BufferedImage img = new BufferedImage(
                size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        applyHints(g);
        // x = y = 2 with width size - 4 leaves a 2 px margin on each side; the cube is as tall
        // as it is wide.
        CubeMark.paintCube(g, 2, 2, size - 4);
        // Disposes the image graphics; the image is returned fully drawn.
        g.dispose();
        return img;
    }

    // ——— Hazard rule ————————————————————————————————————————————————————————————

    /** Diagonal orange hazard stripes. */
    public static final class HazardRule extends JComponent {
        public HazardRule() { setOpaque(false); }

        @Override
        public Dimension getPreferredSize() { return new Dimension(120, 6); }

        @Override
        protected void paintComponent(Graphics graphics) {
            // No applyHints here, so the stripes are drawn without antialiasing.
            Graphics2D g = (Graphics2D) graphics.create();
            int w = getWidth();
            int h = getHeight();
            g.setColor(Theme.ORANGE);
            // The thick strokes reach past the bounds, so the clip keeps them inside the
            // component.
            g.setClip(0, 0, w, h);
            int step = 12;
            g.setStroke(new BasicStroke(7f));
            // Starting at -h lets the first slanted stripe cover the left edge; each line runs
            // from (x, h + 2) to (x + h + 4, -2), overshooting top and bottom so the ends of the 7
            // px stroke leave no gaps. With h = 6 the first stripe runs from (-6, 8) to (4, -2)
            // and the next starts at x = 6.
            for (int x = -h; x < w; x += step) {
                g.drawLine(x, h + 2, x + h + 4, -2);
            }
            g.dispose();
        }
    }

    /** Faint blueprint grid background. */
    public static void paintBlueprint(Graphics2D g, int w, int h) {
        g.setColor(Theme.GRAPHITE);
        g.fillRect(0, 0, w, h);
        // An alpha of 6 out of 255 makes the grid lines barely visible over graphite.
        g.setColor(new Color(255, 255, 255, 6));
        int grid = 28;
        // The <= draws a closing line at the far edge when w is a multiple of 28.
        for (int x = 0; x <= w; x += grid) g.drawLine(x, 0, x, h);
        for (int y = 0; y <= h; y += grid) g.drawLine(0, y, w, y);
    }

    /** Draws the SKOX wordmark letter-by-letter with orange on the O. */
    public static void paintWordmark(Graphics2D g, int x, int baseline, Font font) {
        // Changes the caller's hints, font and color without restoring them.
        applyHints(g);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        String s = "SKOX";
        // Tracking is 4% of the point size, rounded: size 40 gives 1.6, which rounds to 2 px.
        int track = Math.round(font.getSize() * 0.04f);
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            g.setColor(ch.equals("O") ? Theme.ORANGE : Theme.TEXT);
            g.drawString(ch, cx, baseline);
            // Each letter advances by its own width plus the tracking; the gap added after the
            // last letter is never used.
            cx += fm.stringWidth(ch) + track;
        }
    }

    /** Width of the wordmark with tracking. */
    public static int wordmarkWidth(FontMetrics fm, int size) {
        int track = Math.round(size * 0.04f);
        // Three gaps separate four letters, so size 40 adds 6 px; this matches paintWordmark only
        // when fm belongs to the same font and size is that font's point size.
        return fm.stringWidth("SKOX") + track * 3;
    }
}
