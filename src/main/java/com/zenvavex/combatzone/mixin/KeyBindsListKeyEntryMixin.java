/*
 * Adds a red delete button to each key binds row; clicking it passes that row's KeyMapping to
 * DisabledKeybindsManager.disableKey. The button is built once at the constructor's tail. It is
 * placed and drawn at the end of each render and added to the entry's children and narratables so
 * it gets input and narration. Two redirected setX calls in render resize the row's existing
 * buttons to make room. Every part rechecks isWorldActiveAndAdmin() on each call, so the extra
 * layout appears and disappears with that condition.
 */
package com.zenvavex.combatzone.mixin;

import com.google.common.collect.ImmutableList;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;
import com.zenvavex.combatzone.client.keybinds.IKeyBindsScreenExtension;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.gui.screens.controls.KeyBindsList$KeyEntry")
public abstract class KeyBindsListKeyEntryMixin {

    /**
     * The row's mapping; the delete action hands it to disableKey.
     */
    @Shadow
    @Final
    private KeyMapping f_193910_;

    /**
     * This and the next shadowed button are reused to rebuild the children and narratables lists,
     * with the delete button last.
     */
    @Shadow
    @Final
    private Button f_193912_;

    @Shadow
    @Final
    private Button f_193913_;

    /**
     * Set only in the constructor injection; the render and list handlers null-check it before
     * use.
     */
    @Unique
    private Button combatzone$deleteButton;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void combatzone$initDeleteButton(CallbackInfo ci) {
        // The click handler rechecks the admin condition because the button outlives changes to
        // it. After disabling, it rebuilds the open screen's list through IKeyBindsScreenExtension
        // so the row reflects the change; any other open screen is left untouched.
        this.combatzone$deleteButton = Button.m_253074_(Component.m_237113_("\u2715").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), (btn) -> {
            if (!DisabledKeybindsManager.isWorldActiveAndAdmin()) {
                return;
            }
            DisabledKeybindsManager.disableKey(this.f_193910_);
            // Refresh the open key binds screen
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) {
                Screen screen = mc.f_91080_;
                if (screen instanceof IKeyBindsScreenExtension ext) {
                    ext.combatzone$refreshList();
                }
            }
        }).m_252987_(0, 0, 20, 20).m_257505_(Tooltip.m_257550_(Component.m_237115_("combatzone.keybinds.delete_tooltip"))).m_253136_();
    }

    /**
     * Replaces the first setX call in render. In admin mode the button gets m_93674_(46) and is
     * placed at x - 26, e.g. x = 300 gives 274. Otherwise it gets 50 and stays at x.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/Button;setX(I)V", ordinal = 0))
    private void combatzone$redirectResetSetX(Button button, int x) {
        if (DisabledKeybindsManager.isWorldActiveAndAdmin()) {
            button.m_93674_(46);
            button.m_252865_(x - 26); // Shift left to make room for delete button
        } else {
            button.m_93674_(50);
            button.m_252865_(x);
        }
    }

    /**
     * Replaces the second setX call. The button always stays at x and gets m_93674_(75) in admin
     * mode or 95 otherwise, which frees 20 units.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/Button;setX(I)V", ordinal = 1))
    private void combatzone$redirectChangeSetX(Button button, int x) {
        if (DisabledKeybindsManager.isWorldActiveAndAdmin()) {
            button.m_93674_(75);
        } else {
            button.m_93674_(95);
        }
        button.m_252865_(x);
    }

    /**
     * Runs after the original render. The button is resized to 20 by 20 and placed at left + 234
     * and the row's top each frame; when the condition is false it is neither placed nor drawn.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void combatzone$renderDeleteButton(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick, CallbackInfo ci) {
        if (DisabledKeybindsManager.isWorldActiveAndAdmin() && this.combatzone$deleteButton != null) {
            this.combatzone$deleteButton.m_93674_(20);
            this.combatzone$deleteButton.setHeight(20);
            this.combatzone$deleteButton.m_252865_(left + 234);
            this.combatzone$deleteButton.m_253211_(top);
            this.combatzone$deleteButton.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Swaps in an ImmutableList of both shadowed buttons plus the delete button, so the delete
     * button receives input only while the condition holds. Otherwise the original list is
     * returned.
     */
    @Inject(method = "children", at = @At("RETURN"), cancellable = true)
    private void combatzone$addDeleteButtonToChildren(CallbackInfoReturnable<List<? extends GuiEventListener>> cir) {
        if (DisabledKeybindsManager.isWorldActiveAndAdmin() && this.combatzone$deleteButton != null) {
            cir.setReturnValue(ImmutableList.of(this.f_193912_, this.f_193913_, this.combatzone$deleteButton));
        }
    }

    /**
     * The same swap for narration, in the same order as children.
     */
    @Inject(method = "narratables", at = @At("RETURN"), cancellable = true)
    private void combatzone$addDeleteButtonToNarratables(CallbackInfoReturnable<List<? extends NarratableEntry>> cir) {
        if (DisabledKeybindsManager.isWorldActiveAndAdmin() && this.combatzone$deleteButton != null) {
            cir.setReturnValue(ImmutableList.of(this.f_193912_, this.f_193913_, this.combatzone$deleteButton));
        }
    }
}
