/*
 * Carries one arena status snapshot through a byte buffer and passes it to
 * GameManager.setClientArenaStatus: an in-arena flag, arena name, mode, team, two block positions,
 * a soundtrack and a list of waypoints. The constructor fills in nulls, encode writes the fields
 * in a fixed order, and decode must read them back in exactly that order, because the buffer has
 * no field markers.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ArenaStatePacket {
    private final boolean isInArena;
    private final String arenaName;
    private final String mode;
    private final String team;
    private final BlockPos pos1;
    private final BlockPos pos2;
    private final String soundtrack;
    private final List<GameData.Waypoint> waypoints;

    public ArenaStatePacket(boolean isInArena, String arenaName, String mode, String team, BlockPos pos1, BlockPos pos2, String soundtrack, List<GameData.Waypoint> waypoints) {
        this.isInArena = isInArena;
        this.arenaName = arenaName;
        this.mode = mode;
        this.team = team;
        // Null positions, soundtrack and waypoints are replaced here so encode can write them
        // without checks. A null pos1, for example, becomes the BlockPos.f_121853_ constant.
        this.pos1 = pos1 != null ? pos1 : BlockPos.f_121853_;
        this.pos2 = pos2 != null ? pos2 : BlockPos.f_121853_;
        this.soundtrack = soundtrack != null ? soundtrack : "";
        this.waypoints = waypoints != null ? waypoints : new ArrayList<>();
    }

    public static void encode(ArenaStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isInArena);
        buf.m_130070_(msg.arenaName);
        // The constructor leaves mode and team as given, so a null one is sent as "" and the
        // receiver gets "" rather than null.
        buf.m_130070_(msg.mode != null ? msg.mode : "");
        buf.m_130070_(msg.team != null ? msg.team : "");
        buf.m_130064_(msg.pos1);
        buf.m_130064_(msg.pos2);
        buf.m_130070_(msg.soundtrack);

        // Each waypoint takes five values: x, y and z as doubles, then yaw and pitch as floats.
        // Decode reads them in that same order.
        buf.m_236828_(msg.waypoints, (b, w) -> {
            b.writeDouble(w.x);
            b.writeDouble(w.y);
            b.writeDouble(w.z);
            b.writeFloat(w.yaw);
            b.writeFloat(w.pitch);
        });
    }

    public static ArenaStatePacket decode(FriendlyByteBuf buf) {
        return new ArenaStatePacket(
                buf.readBoolean(),
                buf.m_130277_(),
                buf.m_130277_(),
                buf.m_130277_(),
                buf.m_130135_(),
                buf.m_130135_(),
                buf.m_130277_(),
                buf.m_236838_(ArrayList::new, b -> new GameData.Waypoint(b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat()))
        );
    }

    public static void handle(ArenaStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the state update on the main thread rather than on the network thread
        // that received the packet.
        ctx.get().enqueueWork(() -> GameManager.setClientArenaStatus(msg.isInArena, msg.arenaName, msg.mode, msg.team, msg.pos1, msg.pos2, msg.soundtrack, msg.waypoints));
        ctx.get().setPacketHandled(true);
    }
}
