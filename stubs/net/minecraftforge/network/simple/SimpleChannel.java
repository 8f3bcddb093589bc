// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every message goes through its codec (encoded into a FriendlyByteBuf, decoded again). To a player:
 * the ServerPlayer records it (receive) and, if it is the local client player, the handler runs on the
 * client side. To the server: the handler runs with the local player's ServerPlayer as sender; while
 * the host plays an action ({@link #later} set), it waits there, as the server handles it later on its
 * own thread, and so do the replies sent while the server handles it.
 */
public class SimpleChannel {
    private record Codec<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {}

    /** Stand-in: set by the host during an action; it runs what waits here after the action. */
    public static java.util.Queue<Runnable> later;
    private static boolean serving;

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> codecs = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        codecs.put(messageType, new Codec<>(encoder, decoder, messageConsumer, null));
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, direction);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        Codec<MSG> codec = codec(message, NetworkDirection.PLAY_TO_CLIENT);
        if (codec == null) return;
        LocalPlayer local = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91074_;
        for (ServerPlayer p : target.getPlayers()) {
            MSG msg = roundTrip(codec, message);
            p.receive(msg);
            if (local == null || !local.m_20148_().equals(p.m_20148_())) continue;
            Runnable r = () -> handle(codec, msg, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
            if (serving && later != null) later.add(r); else r.run();
        }
    }

    /** Needs the local client player (not connected otherwise: nothing is sent). */
    public <MSG> void sendToServer(MSG message) {
        Codec<MSG> codec = codec(message, NetworkDirection.PLAY_TO_SERVER);
        LocalPlayer local = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().f_91074_;
        if (codec == null || local == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null ? null : server.m_6846_().m_11259_(local.m_20148_());
        MSG msg = roundTrip(codec, message);
        Runnable r = () -> {
            serving = true;
            try { handle(codec, msg, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender)); } finally { serving = false; }
        };
        if (later != null) later.add(r); else r.run();
    }

    /** Unregistered: IllegalArgumentException; registered for the other direction: dropped (null). */
    @SuppressWarnings("unchecked")
    private <MSG> Codec<MSG> codec(MSG message, NetworkDirection dir) {
        Codec<MSG> codec = (Codec<MSG>) codecs.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        if (codec.direction() == null || codec.direction() == dir) return codec;
        System.err.println("Dropped " + message.getClass().getName() + ": registered for " + codec.direction() + ", sent " + dir);
        return null;
    }

    private static <MSG> MSG roundTrip(Codec<MSG> codec, MSG message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encoder().accept(message, buf);
        return codec.decoder().apply(buf);
    }

    private static <MSG> void handle(Codec<MSG> codec, MSG msg, NetworkEvent.Context ctx) {
        codec.handler().accept(msg, () -> ctx);
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(SimpleChannel channel, Class<MSG> type, NetworkDirection direction) { this.channel = channel; this.type = type; this.direction = direction; }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) { this.decoder = decoder; return this; }
        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) { this.handler = handler; return this; }

        public void add() { channel.codecs.put(type, new Codec<>(encoder, decoder, handler, direction)); }
    }
}
