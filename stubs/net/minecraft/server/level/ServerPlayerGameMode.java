// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    GameType mode = GameType.SURVIVAL;

    /** getGameModeForPlayer */
    public GameType m_9290_() { return mode; }
}
