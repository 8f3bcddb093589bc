// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** A screen: its widgets (children; the drawable ones also renderables), size, font; input goes to the children. */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_; // title
    protected Minecraft f_96541_; // minecraft
    public int f_96543_, f_96544_; // width, height
    protected Font f_96547_; // font
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) { this.f_96539_ = title; }

    /** Stand-in getter for the host. */
    public Component getTitle() { return f_96539_; }

    /** Sets minecraft, font and size, rebuilds the widgets (m_7856_), then posts ScreenEvent.Init.Post. */
    public final void init(Minecraft mc, int width, int height) {
        f_96541_ = mc; f_96547_ = mc.f_91062_; f_96543_ = width; f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, l -> {
            if (l instanceof Renderable r) renderables.add(r);
            children.add(l);
        }, this::m_169411_));
    }

    protected void m_7856_() {}
    public void m_86600_() {}
    /** removed: called when another screen replaces this one. */
    public void removed() {}

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < renderables.size(); i++) renderables.get(i).m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Only the event is posted here, so no backdrop is drawn, unlike the real method, which first
     * draws a background over the whole screen.
     */
    public void m_280273_(GuiGraphics g) { MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(this, g)); }

    public boolean m_7043_() { return true; }
    public boolean m_6913_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Escape is checked before the focused child gets the key; the real Screen also moves
        // focus with Tab and the arrow keys.
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public List<? extends GuiEventListener> m_6702_() { return children; }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    protected void m_169411_(GuiEventListener l) {
        if (l instanceof Renderable r) renderables.remove(r);
        children.remove(l);
        if (m_7222_() == l) m_7522_(null);
    }

    protected void m_169413_() { renderables.clear(); children.clear(); }

    /**
     * Returns just the item's name, unlike the real method, which gives the stack's full tooltip
     * lines, such as enchantments and lore.
     */
    public static List<Component> m_280152_(Minecraft mc, ItemStack stack) { return new ArrayList<>(List.of(stack.m_41786_())); }
}
