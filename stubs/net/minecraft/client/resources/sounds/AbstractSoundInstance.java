// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public abstract class AbstractSoundInstance implements SoundInstance {
    public final SoundEvent sound;
    public final float volume, pitch;

    protected AbstractSoundInstance(SoundEvent sound, float volume, float pitch) {
        this.sound = sound; this.volume = volume; this.pitch = pitch;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + sound + ", pitch " + pitch + "]"; }
}
