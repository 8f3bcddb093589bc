// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/** A scrolling column of rows (itemHeight apart) between y0 and y1; a click goes to the row under the mouse. */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    protected final Minecraft minecraft;
    protected int f_93388_; // width
    protected final int y0, y1, itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;

    public AbstractSelectionList(Minecraft mc, int width, int height, int y0, int y1, int itemHeight) {
        this.minecraft = mc; this.f_93388_ = width; this.y0 = y0; this.y1 = y1; this.itemHeight = itemHeight;
    }

    @Override public List<E> m_6702_() { return children; }
    public int m_5759_() { return 220; }
    protected int m_5756_() { return f_93388_ / 2 + 124; }
    protected void m_93516_() { children.clear(); }

    protected int m_7085_(E entry) {
        children.add(entry);
        entry.list = this;
        return children.size() - 1;
    }

    public double m_93517_() { return scrollAmount; }
    public void m_93410_(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, Math.max(0, children.size() * itemHeight + 8 - (y1 - y0))));
    }

    E entryAt(double x, double y) {
        int row = (int) Math.floor((y - y0 - 4 + scrollAmount) / itemHeight);
        boolean in = Math.abs(x - f_93388_ / 2.0) <= m_5759_() / 2.0 && y >= y0 && y <= y1;
        return in && row >= 0 && row < children.size() ? children.get(row) : null;
    }

    @Override public boolean m_5953_(double x, double y) { return y >= y0 && y <= y1 && x >= 0 && x <= f_93388_; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        E e = entryAt(mouseX, mouseY);
        if (e == null || !e.m_6375_(mouseX, mouseY, button)) return false;
        m_7522_(e);
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * itemHeight / 2.0);
        return true;
    }

    /**
     * Only the rows are drawn here, and rows that overlap y0 or y1 are not clipped, unlike
     * Minecraft, which also draws the list background and scrollbar and clips rows with a scissor.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int left = f_93388_ / 2 - m_5759_() / 2 + 2;
        E hovered = entryAt(mouseX, mouseY);
        for (int i = 0; i < children.size(); i++) {
            int top = y0 + 4 - (int) scrollAmount + i * itemHeight;
            if (top + itemHeight - 4 < y0 || top > y1) continue;
            E e = children.get(i);
            e.m_6311_(g, i, top, left, m_5759_(), itemHeight - 4, mouseX, mouseY, e == hovered, partialTick);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        public abstract void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override public boolean m_5953_(double x, double y) { return list != null && list.entryAt(x, y) == this; }
    }
}
