// Stand-in for the Minecraft host API (not the real class): only the members the mod uses. Plays nothing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Stand-in: the last sounds asked to play, oldest first (at most 64). */
    public final List<SoundInstance> played = Collections.synchronizedList(new ArrayList<>());

    public void m_120367_(SoundInstance s) {
        played.add(s);
        if (played.size() > 64) played.remove(0);
    }
}
