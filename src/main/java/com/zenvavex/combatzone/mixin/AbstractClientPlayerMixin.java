/*
 * Lets SkinManager override the skin, model and cape that client player entities report. Each
 * handler injects at the head of an AbstractClientPlayer method and looks the player up in
 * SkinManager by m_20148_(). It sets a return value, which cancels the original, only when
 * SkinManager has an override; otherwise the original method runs unchanged.
 */
package com.zenvavex.combatzone.mixin;

import com.zenvavex.combatzone.game.SkinManager;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    /**
     * A null from getClientSkin means there is no custom skin, so the original texture lookup
     * proceeds.
     */
    @Inject(method = "getSkinTextureLocation", at = @At("HEAD"), cancellable = true)
    private void combatZone$getSkinTextureLocation(CallbackInfoReturnable<ResourceLocation> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        ResourceLocation customSkin = SkinManager.getClientSkin(player.m_20148_());
        if (customSkin != null) {
            cir.setReturnValue(customSkin);
        }
    }

    /**
     * The preview dummy is reported loaded before any skin lookup, so it counts as ready even with
     * no custom skin. Other players are forced loaded only when a custom skin exists; otherwise
     * the original check decides.
     */
    @Inject(method = "isSkinLoaded", at = @At("HEAD"), cancellable = true)
    private void combatZone$isSkinLoaded(CallbackInfoReturnable<Boolean> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        if (SkinManager.DUMMY_PREVIEW_UUID.equals(player.m_20148_())) {
            cir.setReturnValue(true);
            return;
        }
        ResourceLocation customSkin = SkinManager.getClientSkin(player.m_20148_());
        if (customSkin != null) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Both null and an empty string fall back to the original model name, so an empty entry cannot
     * blank it out.
     */
    @Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
    private void combatZone$getModelName(CallbackInfoReturnable<String> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        String customModel = SkinManager.getClientModel(player.m_20148_());
        if (customModel != null && !customModel.isEmpty()) {
            cir.setReturnValue(customModel);
        }
    }

    /**
     * Null hides the cape texture for flagged players. isCapeLoaded below is forced false for the
     * same players, so the two answers agree.
     */
    @Inject(method = "getCloakTextureLocation", at = @At("HEAD"), cancellable = true)
    private void combatZone$getCloakTextureLocation(CallbackInfoReturnable<ResourceLocation> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        if (SkinManager.shouldDisableCape(player.m_20148_())) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "isCapeLoaded", at = @At("HEAD"), cancellable = true)
    private void combatZone$isCapeLoaded(CallbackInfoReturnable<Boolean> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        if (SkinManager.shouldDisableCape(player.m_20148_())) {
            cir.setReturnValue(false);
        }
    }
}
