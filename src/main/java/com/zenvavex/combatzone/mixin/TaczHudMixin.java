/*
 * Injects around GunHudOverlay.render, so the m_280168_ object of GuiGraphics gets m_85836_ and a
 * -25 second-axis m_252880_ at entry, then m_85849_ at each return.
 */
package com.zenvavex.combatzone.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.gui.overlay.GunHudOverlay", remap = false)
public abstract class TaczHudMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void combatZone$shiftTaczHudUp(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int width, int height, CallbackInfo ci) {
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, -25.0F, 0.0F);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void combatZone$popTaczHud(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int width, int height, CallbackInfo ci) {
        // Runs at each return to balance the m_85836_ call made at entry.
        guiGraphics.m_280168_().m_85849_();
    }
}
