/*
 * Carries reference data to the client in two sections. The first is a list of mob entries, each
 * with an id and a map of string keys to integers. The second is a list of gun entries, each with
 * an nbt string and a list of arena names. encode writes the mob section and then the gun section,
 * each as a count followed by nested counts and values, using m_130130_ for numbers and m_130070_
 * for strings. decode mirrors that with m_130242_ and m_130277_. After handle queues
 * ClientPacketHandler.handleOpenAdminWikiPacket, the client reads the lists through getMobs and
 * getGuns.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenAdminWikiPacket {
    /**
     * Mutable holders whose collections exist from construction, so decode can create an instance
     * and fill it in place.
     */
    public static class WikiMobInfo {
        public String id;
        public Map<String, Integer> mapWaves = new HashMap<>();
    }

    public static class WikiGunInfo {
        public String nbt;
        public List<String> arenas = new ArrayList<>();
    }

    private final List<WikiMobInfo> vdMobs;
    private final List<WikiGunInfo> gunNbts;

    /**
     * Empty packet: both lists start empty, so encode writes two zero counts.
     */
    public OpenAdminWikiPacket() {
        vdMobs = new ArrayList<>();
        gunNbts = new ArrayList<>();
    }

    public OpenAdminWikiPacket(List<WikiMobInfo> vdMobs, List<WikiGunInfo> gunNbts) {
        this.vdMobs = vdMobs;
        this.gunNbts = gunNbts;
    }

    public static void encode(OpenAdminWikiPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vdMobs.size());
        for (WikiMobInfo mob : msg.vdMobs) {
            buf.m_130070_(mob.id);
            buf.m_130130_(mob.mapWaves.size());
            // Entries are written in the HashMap's iteration order and decoded into a new HashMap,
            // so only the key-value pairs survive, not their order.
            for (Map.Entry<String, Integer> entry : mob.mapWaves.entrySet()) {
                buf.m_130070_(entry.getKey());
                buf.m_130130_(entry.getValue());
            }
        }

        buf.m_130130_(msg.gunNbts.size());
        for (WikiGunInfo gun : msg.gunNbts) {
            buf.m_130070_(gun.nbt);
            buf.m_130130_(gun.arenas.size());
            for (String arena : gun.arenas) {
                buf.m_130070_(arena);
            }
        }
    }

    public static OpenAdminWikiPacket decode(FriendlyByteBuf buf) {
        List<WikiMobInfo> mobs = new ArrayList<>();
        int mobCount = buf.m_130242_();
        for (int i = 0; i < mobCount; i++) {
            WikiMobInfo mob = new WikiMobInfo();
            mob.id = buf.m_130277_();
            int mapCount = buf.m_130242_();
            for (int j = 0; j < mapCount; j++) {
                // put's arguments are evaluated left to right, so the key string is read before
                // its integer, matching encode.
                mob.mapWaves.put(buf.m_130277_(), buf.m_130242_());
            }
            mobs.add(mob);
        }

        List<WikiGunInfo> guns = new ArrayList<>();
        int gunCount = buf.m_130242_();
        for (int i = 0; i < gunCount; i++) {
            WikiGunInfo gun = new WikiGunInfo();
            gun.nbt = buf.m_130277_();
            int arenaCount = buf.m_130242_();
            for (int j = 0; j < arenaCount; j++) {
                gun.arenas.add(buf.m_130277_());
            }
            guns.add(gun);
        }

        return new OpenAdminWikiPacket(mobs, guns);
    }

    /**
     * Both getters return the packet's own lists, so changes made through them change the packet.
     */
    public List<WikiMobInfo> getMobs() { return vdMobs; }
    public List<WikiGunInfo> getGuns() { return gunNbts; }

    public static void handle(OpenAdminWikiPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenAdminWikiPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
