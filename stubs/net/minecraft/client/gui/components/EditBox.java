// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: keeps its value (filtered, at most max length) and a cursor; takes keys and chars while focused and visible. */
public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, textColor = 0xE0E0E0;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public void m_94144_(String s) {
        if (!filter.test(s)) return;
        value = s.length() > maxLength ? s.substring(0, maxLength) : s;
        cursor = value.length();
    }

    public String m_94155_() { return value; }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    public void m_94199_(int max) {
        maxLength = max;
        if (value.length() > max) m_94144_(value.substring(0, max));
    }

    public void m_94194_(boolean visible) { f_93624_ = visible; }
    public void m_94202_(int color) { textColor = color; }
    /** tick: only blinks the cursor, which is not drawn here. */
    public void m_94120_() {}
    public void m_257771_(Component hint) { this.hint = hint; }

    private boolean canConsumeInput() { return f_93624_ && m_93696_(); }

    private void insert(String text) {
        String s = value.substring(0, cursor) + text + value.substring(cursor);
        // Text that would exceed the max length is rejected whole here, unlike Minecraft, which
        // cuts the inserted text to fit.
        if (s.length() > maxLength || !filter.test(s)) return;
        value = s;
        cursor += text.length();
    }

    private void delete(int from, int to) {
        String s = value.substring(0, from) + value.substring(to);
        if (!filter.test(s)) return;
        value = s;
        cursor = from;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(String.valueOf(c));
        return true;
    }

    /**
     * Only single-character deletion and cursor moves are handled here, unlike Minecraft, which
     * also handles selection, word jumps and the Ctrl+A/C/V/X shortcuts.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case 259 -> { if (cursor > 0) delete(cursor - 1, cursor); } // backspace
            case 261 -> { if (cursor < value.length()) delete(cursor, cursor + 1); } // delete
            case 263 -> cursor = Math.max(0, cursor - 1); // left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // right
            case 268 -> cursor = 0; // home
            case 269 -> cursor = value.length(); // end
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        cursor = font.m_92834_(value, (int) mouseX - m_252754_() - 4).length();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int ty = m_252907_() + (f_93619_ - 8) / 2;
        if (value.isEmpty() && hint != null && !m_93696_()) g.m_280430_(font, hint, m_252754_() + 4, ty, 0x808080);
        else g.m_280056_(font, value, m_252754_() + 4, ty, textColor, true);
    }
}
