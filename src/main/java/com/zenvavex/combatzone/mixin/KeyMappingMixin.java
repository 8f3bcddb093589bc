/*
 * Makes key mappings that DisabledKeybindsManager reports as disabled inert, checking each by the
 * shadowed f_90813_ string. isDown and consumeClick return false, and setDown is cancelled with
 * f_90817_ cleared. setKey and setKeyModifierAndCode write InputConstants.f_84822_ into f_90816_
 * instead of the requested key.
 */
package com.zenvavex.combatzone.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyModifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public abstract class KeyMappingMixin {

    @Shadow
    @Final
    private String f_90813_;

    @Shadow
    private InputConstants.Key f_90816_;

    @Shadow
    boolean f_90817_;

    @Inject(method = "isDown", at = @At("HEAD"), cancellable = true)
    private void combatzone$onIsDown(CallbackInfoReturnable<Boolean> cir) {
        if (DisabledKeybindsManager.isDisabled(f_90813_)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "consumeClick", at = @At("HEAD"), cancellable = true)
    private void combatzone$onConsumeClick(CallbackInfoReturnable<Boolean> cir) {
        if (DisabledKeybindsManager.isDisabled(f_90813_)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * f_90817_ is cleared rather than the call just being skipped, so a true value set before the
     * mapping was disabled does not survive.
     */
    @Inject(method = "setDown", at = @At("HEAD"), cancellable = true)
    private void combatzone$onSetDown(boolean down, CallbackInfo ci) {
        if (DisabledKeybindsManager.isDisabled(f_90813_)) {
            this.f_90817_ = false;
            ci.cancel();
        }
    }

    /**
     * Only a key other than f_84822_ is intercepted and replaced with f_84822_; a request for
     * f_84822_ itself reaches the original method.
     */
    @Inject(method = "setKey", at = @At("HEAD"), cancellable = true)
    private void combatzone$onSetKey(InputConstants.Key newKey, CallbackInfo ci) {
        if (DisabledKeybindsManager.isDisabled(f_90813_)) {
            if (newKey != InputConstants.f_84822_) {
                this.f_90816_ = InputConstants.f_84822_;
                ci.cancel();
            }
        }
    }

    /**
     * The same guard for the variant with a KeyModifier, which is ignored when intercepted. remap
     * = false makes Mixin match the literal name setKeyModifierAndCode.
     */
    @Inject(method = "setKeyModifierAndCode", at = @At("HEAD"), cancellable = true, remap = false)
    private void combatzone$onSetModifierAndCode(KeyModifier keyModifier, InputConstants.Key keyCode, CallbackInfo ci) {
        if (DisabledKeybindsManager.isDisabled(f_90813_)) {
            if (keyCode != InputConstants.f_84822_) {
                this.f_90816_ = InputConstants.f_84822_;
                ci.cancel();
            }
        }
    }
}
