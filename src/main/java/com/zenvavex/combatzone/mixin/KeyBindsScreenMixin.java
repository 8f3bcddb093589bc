/*
 * Adds a button to the key binds screen that shows DisabledKeybindsManager.getDisabledCount() and
 * opens a DisabledKeybindsScreen. The class also implements IKeyBindsScreenExtension so a row's
 * delete action can rebuild the list. The button is created at init's tail only when the admin
 * condition holds. Its label and f_93624_ are refreshed at the head of every render, and
 * combatzone$refreshList swaps in a new KeyBindsList at the same scroll offset.
 */
package com.zenvavex.combatzone.mixin;

import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsScreen;
import com.zenvavex.combatzone.client.keybinds.IKeyBindsScreenExtension;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.controls.KeyBindsList;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyBindsScreen.class)
public abstract class KeyBindsScreenMixin extends OptionsSubScreen implements IKeyBindsScreenExtension {

    @Shadow
    private KeyBindsList f_193977_;

    /**
     * Null whenever init ran without the admin condition, and every handler then skips it. The
     * button only appears after init runs again with the condition true.
     */
    @Unique
    private Button combatzone$disabledButton;

    protected KeyBindsScreenMixin(Screen lastScreen, Options options, Component title) {
        super(lastScreen, options, title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void combatzone$addDisabledButton(CallbackInfo ci) {
        if (!DisabledKeybindsManager.isWorldActiveAndAdmin()) {
            this.combatzone$disabledButton = null;
            return;
        }

        // btnX = f_96543_ - 145 - 8, so a value of 427 gives 274.
        int btnWidth = 145;
        int btnX = this.f_96543_ - btnWidth - 8;
        int btnY = 3; // 3px from top of the screen

        // The click lambda passes this screen into the new DisabledKeybindsScreen.
        this.combatzone$disabledButton = this.m_142416_(Button.m_253074_(
                Component.m_237110_("combatzone.keybinds.disabled_button", DisabledKeybindsManager.getDisabledCount()),
                (btn) -> this.f_96541_.m_91152_(new DisabledKeybindsScreen((KeyBindsScreen) (Object) this))
        ).m_252987_(btnX, btnY, btnWidth, 18).m_257505_(Tooltip.m_257550_(Component.m_237115_("combatzone.keybinds.disabled_button_tooltip"))).m_253136_());
    }

    /**
     * Runs before each frame so the label's count follows disables made elsewhere. It also sets
     * f_93624_ false if the condition has lapsed since init.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void combatzone$updateDisabledButtonText(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (this.combatzone$disabledButton != null) {
            if (!DisabledKeybindsManager.isWorldActiveAndAdmin()) {
                this.combatzone$disabledButton.f_93624_ = false;
            } else {
                this.combatzone$disabledButton.f_93624_ = true;
                this.combatzone$disabledButton.m_93666_(Component.m_237110_("combatzone.keybinds.disabled_button", DisabledKeybindsManager.getDisabledCount()));
            }
        }
    }

    /**
     * The scroll value is read before the old list goes to m_169411_. The new list is added with
     * m_7787_, and that value is then applied to it so the view keeps its place.
     */
    @Override
    public void combatzone$refreshList() {
        if (this.f_193977_ != null) {
            double scroll = this.f_193977_.m_93517_();
            this.m_169411_(this.f_193977_);
            this.f_193977_ = new KeyBindsList((KeyBindsScreen) (Object) this, this.f_96541_);
            this.m_7787_(this.f_193977_);
            this.f_193977_.m_93410_(scroll);
        }
        // Updates the label at once instead of waiting for the next render, or sets f_93624_ false
        // if the condition no longer holds.
        if (this.combatzone$disabledButton != null) {
            if (DisabledKeybindsManager.isWorldActiveAndAdmin()) {
                this.combatzone$disabledButton.m_93666_(Component.m_237110_("combatzone.keybinds.disabled_button", DisabledKeybindsManager.getDisabledCount()));
            } else {
                this.combatzone$disabledButton.f_93624_ = false;
            }
        }
    }
}
