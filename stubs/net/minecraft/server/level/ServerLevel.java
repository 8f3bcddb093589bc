// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/** A server level: the server's game rules and scoreboard; particles are not sent. */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer m_7654_() { return server; }

    @Override
    public GameRules m_46469_() { return server.getGameRules(); }

    @Override
    public Scoreboard m_6188_() { return server.m_129896_(); }

    public Entity m_8791_(UUID id) {
        for (Entity e : entities()) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    public Iterable<Entity> m_8583_() { return entities(); }

    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
}
