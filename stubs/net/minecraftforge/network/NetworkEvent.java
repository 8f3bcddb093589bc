// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) { this.direction = direction; this.sender = sender; }

        /** Runs the work at once (the host has one thread); a failure is printed, as the game's task queue logs it. */
        public CompletableFuture<Void> enqueueWork(Runnable r) {
            try {
                r.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }

        public NetworkDirection getDirection() { return direction; }
        public ServerPlayer getSender() { return sender; }
        public void setPacketHandled(boolean handled) { packetHandled = handled; }
        public boolean getPacketHandled() { return packetHandled; }
    }
}
