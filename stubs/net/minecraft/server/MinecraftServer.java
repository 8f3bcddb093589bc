// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The one server: overworld, players, scoreboard, game rules, command dispatcher and a queue of
 * work (execute) that the host runs with tick() / runQueued().
 */
public class MinecraftServer implements Executor {
    private final Path root;
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path root) {
        this.root = root;
        levels.add(new ServerLevel(this, ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"))));
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** Stand-in: one server tick (levels' time, then the queued work). */
    public void tick() {
        tickCount++;
        levels.forEach(ServerLevel::tick);
        runQueued();
    }

    /** Stand-in: run the work handed to execute(), including work queued while running. */
    public void runQueued() {
        for (Runnable r; (r = queue.poll()) != null; ) r.run();
    }

    /** getCommands (its m_82094_ is the dispatcher) */
    public Commands m_129892_() { return commands; }

    /** Stand-in: the rules every level of this server reads. */
    public GameRules getGameRules() { return gameRules; }

    @Override
    public void execute(Runnable r) { queue.add(r); }

    public ServerLevel m_129783_() { return levels.get(0); }

    public Iterable<ServerLevel> m_129785_() { return levels; }

    public Path m_129843_(LevelResource r) { return root.resolve(r.id()).normalize(); }

    public ServerScoreboard m_129896_() { return scoreboard; }

    public int m_129921_() { return tickCount; }

    public PlayerList m_6846_() { return playerList; }
}
