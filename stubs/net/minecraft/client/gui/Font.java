// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** A fixed-width font: every char 6 px wide (formatting codes 0), lines 9 px high. */
public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
    /** Stand-in: the texts drawn into the world (m_272077_, name tags and markers), formatting codes removed. */
    public final List<String> drawnInWorld = new ArrayList<>();

    public int m_92895_(String s) { return width(s); }

    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7') i++;
            else w += 6;
        }
        return w;
    }

    public int m_92852_(FormattedText t) { return width(t.getString()); }

    public String m_92834_(String s, int width) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7') { i++; continue; }
            if ((w += 6) > width) return s.substring(0, i);
        }
        return s;
    }

    /** Word-wraps at spaces (and newlines); a word wider than the line is cut. */
    public List<FormattedCharSequence> m_92923_(FormattedText t, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : t.getString().split("\n", -1)) {
            String line = "";
            for (String w : para.split(" ", -1)) {
                String cand = line.isEmpty() ? w : line + " " + w;
                if (width(cand) <= maxWidth) { line = cand; continue; }
                if (!line.isEmpty()) lines.add(line(line));
                while (width(w) > maxWidth) {
                    String cut = m_92834_(w, maxWidth);
                    if (cut.isEmpty()) cut = w.substring(0, 1);
                    lines.add(line(cut));
                    w = w.substring(cut.length());
                }
                line = w;
            }
            lines.add(line(line));
        }
        return lines;
    }

    private static FormattedCharSequence line(String s) { return () -> s; }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int bgColor, int packedLight) {
        drawnInWorld.add(text.getString().replaceAll("\u00a7.", ""));
        return (int) x + width(text.getString());
    }
}
