/*
 * Decides which PlayerModelPart values a player shows. The SkinManager preview dummy shows every
 * part but the cape. Other players lose the cape when shouldDisableCape holds, and have every
 * other part forced on when they have a custom client skin.
 */
package com.zenvavex.combatzone.mixin;

import com.zenvavex.combatzone.game.SkinManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerMixin {

    @Inject(method = "isModelPartShown", at = @At("HEAD"), cancellable = true)
    private void combatZone$isCapeModelPartEnabled(PlayerModelPart part, CallbackInfoReturnable<Boolean> cir) {
        Player player = (Player) (Object) this;
        
        if (SkinManager.DUMMY_PREVIEW_UUID.equals(player.m_20148_())) {
            if (part == PlayerModelPart.CAPE) {
                cir.setReturnValue(false);
            } else {
                cir.setReturnValue(true);
            }
            return;
        }
        
        if (part == PlayerModelPart.CAPE) {
            if (SkinManager.shouldDisableCape(player.m_20148_())) {
                cir.setReturnValue(false);
            }
        } else {
             // Without a custom skin the original per-player setting decides each non-cape part.
             if (SkinManager.getClientSkin(player.m_20148_()) != null) {
                 cir.setReturnValue(true);
             }
        }
    }

}
