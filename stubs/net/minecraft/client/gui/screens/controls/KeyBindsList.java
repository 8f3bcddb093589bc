// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.screens.controls;

import com.google.common.collect.ImmutableList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** One row per key mapping (sorted by category, then name): its name, a button to rebind it and a reset button. */
public class KeyBindsList extends ContainerObjectSelectionList<KeyBindsList.Entry> {
    private final KeyBindsScreen screen;

    public KeyBindsList(KeyBindsScreen screen, Minecraft mc) {
        super(mc, screen.f_96543_ + 45, screen.f_96544_, 20, screen.f_96544_ - 32, 20);
        this.screen = screen;
        KeyMapping[] keys = mc.f_91066_.f_92059_.clone();
        Arrays.sort(keys);
        // Each mapping gets a key row; unlike the real list, no category heading rows are put
        // between the groups.
        for (KeyMapping k : keys) m_7085_(new KeyEntry(k, Component.m_237115_(k.m_90860_())));
    }

    public abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {}

    public class KeyEntry extends Entry {
        private final KeyMapping f_193910_; // key
        private final Component name;
        private final Button f_193912_; // changeButton
        private final Button f_193913_; // resetButton

        KeyEntry(KeyMapping key, Component name) {
            this.f_193910_ = key;
            this.name = name;
            this.f_193912_ = Button.m_253074_(name, b -> screen.selectedKey = key).m_252987_(0, 0, 95, 20).m_253136_();
            this.f_193913_ = Button.m_253074_(Component.m_237115_("controls.reset"), b -> {
                minecraft.f_91066_.m_92159_(key, key.m_90861_());
                KeyMapping.m_90854_();
            }).m_252987_(0, 0, 50, 20).m_253136_();
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            g.m_280430_(minecraft.f_91062_, name, left, top + height / 2 - 4, 0xFFFFFF);
            f_193913_.m_252865_(left + 190);
            f_193913_.m_253211_(top);
            // Only the key is compared; Forge's real check also needs the key modifier to be its
            // default.
            f_193913_.f_93623_ = !f_193910_.getKey().equals(f_193910_.m_90861_());
            f_193913_.m_88315_(g, mouseX, mouseY, partialTick);
            f_193912_.m_252865_(left + 105);
            f_193912_.m_253211_(top);
            Component keyName = f_193910_.m_90863_();
            // The real row also marks a key that clashes with another mapping in red and styles
            // the selected one yellow; here only the plain markers are added.
            f_193912_.m_93666_(screen.selectedKey == f_193910_ ? Component.m_237113_("> ").m_7220_(keyName).m_130946_(" <") : keyName);
            f_193912_.m_88315_(g, mouseX, mouseY, partialTick);
        }

        @Override public List<? extends GuiEventListener> m_6702_() { return ImmutableList.of(f_193912_, f_193913_); }
        @Override public List<? extends NarratableEntry> m_142437_() { return ImmutableList.of(f_193912_, f_193913_); }
    }
}
