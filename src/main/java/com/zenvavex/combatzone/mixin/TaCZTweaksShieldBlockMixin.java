/*
 * Cancels BulletInteractionManager's shield-block handler as soon as it is entered, so none of its
 * body runs for any ShieldBlockEvent. With remap = false, the target is matched by its literal
 * name and descriptor, not through game mappings.
 */
package com.zenvavex.combatzone.mixin;

import me.muksc.tacztweaks.data.manager.BulletInteractionManager;

import net.minecraftforge.event.entity.living.ShieldBlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BulletInteractionManager.class, priority = 1000)
public abstract class TaCZTweaksShieldBlockMixin {

    @Inject(
            method = "onShieldBlock(Lnet/minecraftforge/event/entity/living/ShieldBlockEvent;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void combatZone$disableShieldBlockHandling(ShieldBlockEvent event, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method, and since it returns void there is no return
        // value to supply.
        ci.cancel();
    }
}
