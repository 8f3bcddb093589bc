// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, float volume, float pitch) { super(sound, volume, pitch); }

    public static SimpleSoundInstance m_119752_(SoundEvent e, float pitch) { return new SimpleSoundInstance(e, 0.25F, pitch); }
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> e, float pitch) { return m_119752_(e.m_203334_(), pitch); }
}
