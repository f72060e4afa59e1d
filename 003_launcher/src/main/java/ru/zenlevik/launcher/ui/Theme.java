package ru.zenlevik.launcher.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The palette and type of the SKOX client.
 *
 * <p>Fonts are resolved by family name and degrade gracefully: the first
 * installed family of each list is used, otherwise the last entry, a
 * logical Java font.
 */
public final class Theme {

    /**
     * The class holds only constants and factories.
     */
    private Theme() {
    }

    // Graphite / bone / steel
    public static final Color GRAPHITE = new Color(0x14171A);
    public static final Color DEEP = new Color(0x0F1215);       // window
    public static final Color STEEL = new Color(0x1E2227);
    public static final Color PANEL = new Color(0x2A2F36);
    public static final Color BORDER = new Color(0x3A424C);
    public static final Color ORANGE = new Color(0xFF6A1A);     // the accent
    public static final Color ORANGE_HOVER = new Color(0xFF8340);
    public static final Color TEXT = new Color(0xE6E9ED);       // bone
    public static final Color MUTED = new Color(0x9AA3AD);
    public static final Color SUCCESS = new Color(0x4CC66A);
    public static final Color DANGER = new Color(0xE5484D);
    public static final Color INFO = new Color(0x4FB6E0);

    /**
     * Families are resolved once at class initialisation. Every font created later reuses the
     * chosen name.
     */
    private static final String DISPLAY = pick(
        "Archivo Black", "Archivo", "Segoe UI Black", "Arial Black", "Segoe UI", "SansSerif");
    private static final String UI = pick(
        "Inter", "Segoe UI", "Roboto", "Arial", "SansSerif");
    private static final String MONO = pick(
        "JetBrains Mono", "Cascadia Mono", "Consolas", "DejaVu Sans Mono", "Menlo", "Monospaced");

    /** The wordmark and loud headings. */
    public static Font display(int size) {
        return new Font(DISPLAY, Font.BOLD, size);
    }

    public static Font ui(int size) {
        return new Font(UI, Font.PLAIN, size);
    }

    public static Font uiBold(int size) {
        return new Font(UI, Font.BOLD, size);
    }

    public static Font mono(int size) {
        return new Font(MONO, Font.PLAIN, size);
    }

    /** A tracking-opened variant of any font (micro-labels, wordmark). */
    public static Font tracked(Font base, double tracking) {
        Map<TextAttribute, Object> attributes = new HashMap<>();
        // TRACKING is a fraction of the point size: 0.42 at 13 pt adds about 5.5 pt per glyph.
        attributes.put(TextAttribute.TRACKING, tracking);
        return base.deriveFont(attributes);
    }

    private static String pick(String... names) {
        Set<String> available = new HashSet<>();
        for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames()) {
            available.add(family);
        }
        for (String name : names) {
            // The match is on the exact family name, case-sensitive.
            if (available.contains(name)) {
                return name;
            }
        }
        // The last entry is returned without checking, so it must be a logical font such as
        // SansSerif or Monospaced, which Java always provides. An empty list would throw.
        return names[names.length - 1];
    }
}
