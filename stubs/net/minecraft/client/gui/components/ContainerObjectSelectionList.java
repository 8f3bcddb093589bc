// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/** A list whose rows hold widgets; input reaching a row goes on to its widgets. */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft mc, int width, int height, int y0, int y1, int itemHeight) {
        super(mc, width, height, y0, y1, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> implements ContainerEventHandler {
        private GuiEventListener focused;

        public Entry() {}

        public abstract List<? extends NarratableEntry> m_142437_();

        @Override public GuiEventListener m_7222_() { return focused; }

        @Override
        public void m_7522_(GuiEventListener l) {
            if (focused != null && focused != l) focused.m_93692_(false);
            if (l != null) l.m_93692_(true);
            focused = l;
        }
    }
}
