/*
 * Applies SkinManager's per-player skin and cape overrides to PlayerInfo entries, looking each up
 * by the UUID of the profile from the shadowed m_105312_(). Both handlers do nothing when the
 * profile or its id is null. Otherwise they set a return value only when SkinManager has an
 * override.
 */
package com.zenvavex.combatzone.mixin;

import com.mojang.authlib.GameProfile;
import com.zenvavex.combatzone.game.SkinManager;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerInfo.class)
public abstract class PlayerInfoMixin {

    @Shadow
    public abstract GameProfile m_105312_();

    @Inject(method = "getSkinLocation", at = @At("HEAD"), cancellable = true)
    private void combatZone$getCustomSkinLocation(CallbackInfoReturnable<ResourceLocation> cir) {
        GameProfile profile = this.m_105312_();
        if (profile != null && profile.getId() != null) {
            ResourceLocation customSkin = SkinManager.getClientSkin(profile.getId());
            if (customSkin != null) {
                cir.setReturnValue(customSkin);
            }
        }
    }

    /**
     * Null for flagged players matches the entity-side cape handling, so both paths report no
     * cape.
     */
    @Inject(method = "getCapeLocation", at = @At("HEAD"), cancellable = true)
    private void combatZone$getCustomCapeLocation(CallbackInfoReturnable<ResourceLocation> cir) {
        GameProfile profile = this.m_105312_();
        if (profile != null && profile.getId() != null) {
            if (SkinManager.shouldDisableCape(profile.getId())) {
                cir.setReturnValue(null);
            }
        }
    }
}
