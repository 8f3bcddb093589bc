// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p.get()));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> new ArrayList<>(ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()));

    private final Function<Supplier<T>, List<ServerPlayer>> players;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> players) { this.players = players; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> players.apply(input)); }

    public PacketTarget noArg() { return new PacketTarget(() -> players.apply(() -> null)); }

    /** The players are resolved when the message is sent. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

        public List<ServerPlayer> getPlayers() { return players.get(); }
    }
}
