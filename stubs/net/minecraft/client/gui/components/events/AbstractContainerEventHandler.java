// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components.events;

/** Keeps the focused child; focusing one unfocuses the previous. */
public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;

    @Override public GuiEventListener m_7222_() { return focused; }

    @Override
    public void m_7522_(GuiEventListener l) {
        if (focused == l) return;
        if (focused != null) focused.m_93692_(false);
        if (l != null) l.m_93692_(true);
        focused = l;
    }
}
