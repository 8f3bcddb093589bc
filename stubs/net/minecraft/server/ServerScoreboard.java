// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
}
