/*
 * Adds two entries to the end of the array that the sound options screen builds for every slider
 * except master. The first is the soundtrack option from SoundtrackHandler and the second is the
 * voice volume option from VoiceAudioManager, so both appear with the built-in sound options.
 */
package com.zenvavex.combatzone.mixin;

import com.zenvavex.combatzone.client.SoundtrackHandler;
import com.zenvavex.combatzone.client.audio.VoiceAudioManager;

import java.util.Arrays;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.SoundOptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundOptionsScreen.class)
public class SoundOptionsScreenMixin {

    @Inject(method = "getAllSoundOptionsExceptMaster", at = @At("RETURN"), cancellable = true)
    private void combatzone$addSoundtrackOption(CallbackInfoReturnable<OptionInstance<?>[]> cir) {
        OptionInstance<?>[] original = cir.getReturnValue();
        // A null return is passed through unchanged. Otherwise the result grows by two: a 9-entry
        // array becomes 11, with the soundtrack option at index 9 and voice volume at index 10.
        if (original != null) {
            // Append soundtrack and voice volume to the sound options list
            OptionInstance<?>[] modified = Arrays.copyOf(original, original.length + 2);
            modified[original.length] = SoundtrackHandler.getSoundOptionInstance();
            modified[original.length + 1] = VoiceAudioManager.getVoiceVolumeOptionInstance();
            cir.setReturnValue(modified);
        }
    }
}
