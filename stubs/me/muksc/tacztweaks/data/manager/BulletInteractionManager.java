// Stand-in for the host API (TaCZ-Tweaks) (not the real class): only the members the mod uses.
package me.muksc.tacztweaks.data.manager;

import net.minecraftforge.event.entity.living.ShieldBlockEvent;

/** TaCZ-Tweaks' handler, target of the mod's mixin; TaCZ-Tweaks is not loaded here, so it does nothing. */
public final class BulletInteractionManager {
    public static void onShieldBlock(ShieldBlockEvent event) {}
}
