// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components.events;

import java.util.List;

/** Passes input on to its children: clicks to the child that takes them (which gets the focus), keys and chars to the focused one. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> m_6702_();
    /** getFocused / setFocused */
    GuiEventListener m_7222_();
    void m_7522_(GuiEventListener l);

    private GuiEventListener childAt(double x, double y) {
        for (GuiEventListener c : m_6702_()) if (c.m_5953_(x, y)) return c;
        return null;
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener c : m_6702_()) {
            if (c.m_6375_(mouseX, mouseY, button)) {
                m_7522_(c);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        GuiEventListener c = childAt(mouseX, mouseY);
        return c != null && c.m_6348_(mouseX, mouseY, button);
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return m_7222_() != null && button == 0 && m_7222_().m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener c = childAt(mouseX, mouseY);
        return c != null && c.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return m_7222_() != null && m_7222_().m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return m_7222_() != null && m_7222_().m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char c, int modifiers) {
        return m_7222_() != null && m_7222_().m_5534_(c, modifiers);
    }
}
