/*
 * Shows the names held by DisabledKeybindsManager as a list, one row per name with its own restore
 * button, plus a restore-all button and a button that closes the screen. Each button calls the
 * manager; refreshList then rebuilds every row from a fresh getDisabledKeys snapshot, and
 * updateButtons recomputes the restore-all state. Closing hands control back to the screen given
 * to the constructor. If that screen implements IKeyBindsScreenExtension, it is first asked to
 * refresh its list, so restored mappings reappear there.
 */
package com.zenvavex.combatzone.client.keybinds;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class DisabledKeybindsScreen extends Screen {

    private final Screen lastScreen;
    private DisabledKeysList list;
    private Button restoreAllButton;

    public DisabledKeybindsScreen(Screen lastScreen) {
        super(Component.m_237115_("combatzone.keybinds.screen_title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        // Non-admins are sent straight back through m_7379_ before any widget is built.
        if (!DisabledKeybindsManager.isAdmin()) {
            m_7379_();
            return;
        }

        this.list = new DisabledKeysList(this.f_96541_);
        this.m_7787_(this.list);

        // The two 150-wide buttons sit at f_96543_ / 2 - 155 and f_96543_ / 2 + 5, leaving a
        // 10-pixel gap at the centre: with f_96543_ 400 they span 45 to 195 and 205 to 355.
        this.restoreAllButton = this.m_142416_(Button.m_253074_(Component.m_237115_("combatzone.keybinds.restore_all"), button -> {
            DisabledKeybindsManager.enableAll();
            this.list.refreshList();
            updateButtons();
        }).m_252987_(this.f_96543_ / 2 - 155, this.f_96544_ - 29, 150, 20).m_253136_());

        this.m_142416_(Button.m_253074_(CommonComponents.f_130660_, button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 5, this.f_96544_ - 29, 150, 20).m_253136_());

        updateButtons();
    }

    private void updateButtons() {
        if (this.restoreAllButton != null) {
            // f_93623_ follows whether any name is still disabled; getDisabledCount returns 0
            // outside a world.
            this.restoreAllButton.f_93623_ = DisabledKeybindsManager.getDisabledCount() > 0;
        }
    }

    @Override
    public void m_7379_() {
        // The previous screen refreshes first, so it shows mappings restored here before it is
        // displayed again.
        if (this.lastScreen instanceof IKeyBindsScreenExtension ext) {
            ext.combatzone$refreshList();
        }
        this.f_96541_.m_91152_(this.lastScreen);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        this.list.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFFFFF);

        // Drawn only when nothing is disabled, over the empty list area.
        if (DisabledKeybindsManager.getDisabledCount() == 0) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("combatzone.keybinds.no_disabled").m_130940_(ChatFormatting.GRAY),
                    this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xAAAAAA);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    public class DisabledKeysList extends ContainerObjectSelectionList<DisabledKeysList.Entry> {

        public DisabledKeysList(Minecraft minecraft) {
            // The list ends at f_96544_ - 34, which keeps it above the buttons placed at f_96544_
            // - 29.
            super(minecraft, DisabledKeybindsScreen.this.f_96543_, DisabledKeybindsScreen.this.f_96544_, 24, DisabledKeybindsScreen.this.f_96544_ - 34, 24);
            this.refreshList();
        }

        public void refreshList() {
            this.m_93516_();
            for (String keyName : DisabledKeybindsManager.getDisabledKeys()) {
                this.m_7085_(new Entry(keyName));
            }
        }

        @Override
        public int m_5759_() {
            // Rows are 340 wide but shrink on narrow screens: at f_96543_ 300 the row is 280.
            return Math.min(340, DisabledKeybindsScreen.this.f_96543_ - 20);
        }

        @Override
        protected int m_5756_() {
            // Returns f_93388_ / 2 plus half the row width plus 6: with f_93388_ 400 and a 340
            // row, 200 + 170 + 6 = 376.
            return this.f_93388_ / 2 + this.m_5759_() / 2 + 6;
        }

        public class Entry extends ContainerObjectSelectionList.Entry<Entry> {
            private final String keyName;
            private final Component displayName;
            private final Button restoreButton;

            public Entry(String keyName) {
                this.keyName = keyName;
                // The name doubles as a translation key for the first line, and the raw name is
                // drawn beneath it.
                this.displayName = Component.m_237115_(keyName);
                // The callback rebuilds the whole list even when enableKey changed nothing, for
                // example when the player is not an admin.
                this.restoreButton = Button.m_253074_(Component.m_237115_("combatzone.keybinds.restore").m_130940_(ChatFormatting.GREEN), button -> {
                    DisabledKeybindsManager.enableKey(keyName);
                    DisabledKeysList.this.refreshList();
                    DisabledKeybindsScreen.this.updateButtons();
                }).m_252987_(0, 0, 90, 20).m_253136_();
            }

            @Override
            public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
                int rowWidth = DisabledKeysList.this.m_5759_();
                
                int textX = left + 4;
                int textY = top + 2;
                guiGraphics.m_280614_(DisabledKeybindsScreen.this.f_96547_, displayName, textX, textY, 0xFFFFFF, false);
                guiGraphics.m_280614_(DisabledKeybindsScreen.this.f_96547_, Component.m_237113_(keyName).m_130940_(ChatFormatting.DARK_GRAY), textX, textY + 10, 0x888888, false);

                // The 90-wide button is repositioned every frame so its right edge sits 4 pixels
                // inside the row: left 30 with a 340 row puts it at 276 to 366.
                int buttonX = left + rowWidth - 94;
                restoreButton.m_252865_(buttonX);
                restoreButton.m_253211_(top + 2);
                restoreButton.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }

            @Override
            public List<? extends GuiEventListener> m_6702_() {
                return ImmutableList.of(restoreButton);
            }

            @Override
            public List<? extends NarratableEntry> m_142437_() {
                return ImmutableList.of(restoreButton);
            }
        }
    }
}
