/*
 * Manages markers that drop where a player is handed to spawnDogTag, and the points earned for
 * picking them up. Each spawned display entity is tracked in activeTags by its UUID together with
 * its arena, team and tick age. tick, called with a level, ages each tracked display. From the
 * 11th tick, the first non-spectator player of the same arena inside the expanded bounding box
 * picks it up, and handlePickup awards a point when that player's team differs from the tag's
 * team. Tags expire after 1200 ticks. cleanupArena and clearTagsInRadius remove tags early.
 * activeTags is static and in memory only, so tracking does not survive a restart.
 */
package com.zenvavex.combatzone.game;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public class DogTagManager {
    /**
     * A concurrent map lets the iterators below remove entries while other calls use the map,
     * without a ConcurrentModificationException.
     */
    private static final Map<UUID, TagInfo> activeTags = new ConcurrentHashMap<>();

    public static class TagInfo {
        public final UUID entityUuid;
        public final String arenaName;
        public final String team;
        /**
         * Incremented once per tick call in which the display is found, then used for the grace
         * period, the timeout and the value passed to the display.
         */
        public int ticks;

        public TagInfo(UUID entityUuid, String arenaName, String team) {
            this.entityUuid = entityUuid;
            this.arenaName = arenaName;
            this.team = team;
            this.ticks = 0;
        }
    }

    public static void spawnDogTag(ServerPlayer victim, String arenaName) {
        ServerLevel level = (ServerLevel) victim.m_9236_();
        Display.ItemDisplay display = new Display.ItemDisplay(EntityType.f_268643_, level);
        
        String team = GameManager.getPlayerTeam(victim.m_20148_());
        // A missing team defaults to "RED". RED tags get 0xFF5555, and any other team gets
        // 0x5555FF.
        if (team == null || team.isEmpty()) team = "RED";
        int color = team.equals("RED") ? 0xFF5555 : 0x5555FF;

        CompoundTag tag = new CompoundTag();
        CompoundTag itemTag = new CompoundTag();
        // The item stack is saved into its own compound under "item". clearTagsInRadius reads that
        // entry back to find untracked displays.
        new ItemStack(Items.f_42656_).m_41739_(itemTag);
        tag.m_128365_("item", itemTag);
        tag.m_128359_("billboard", "center");
        tag.m_128379_("Glowing", true);
        tag.m_128405_("glow_color_override", color);
        
        CompoundTag trans = new CompoundTag();
        ListTag scale = new ListTag();
        // The scale list holds three equal values, one per axis.
        scale.add(FloatTag.m_128566_(1.2F));
        scale.add(FloatTag.m_128566_(1.2F));
        scale.add(FloatTag.m_128566_(1.2F));
        trans.m_128365_("scale", scale);
        tag.m_128365_("transformation", trans);
        
        display.m_20258_(tag);
        // The display is placed at the player's position, 0.5 blocks higher.
        display.m_6034_(victim.m_20185_(), victim.m_20186_() + 0.5, victim.m_20189_());
        display.m_20242_(true);
        display.m_20331_(true);
        // clearTagsInRadius matches on the "cz_dogtag" marker. The arena-specific marker holds the
        // arena name.
        display.m_20049_("cz_dogtag");
        display.m_20049_("cz_dogtag_" + arenaName);
        
        // The tag is tracked only when the level call returns true. Otherwise the display is not
        // added to activeTags.
        if (level.m_7967_(display)) {
            activeTags.put(display.m_20148_(), new TagInfo(display.m_20148_(), arenaName, team));
        }
    }

    public static void tick(ServerLevel level) {
        if (activeTags.isEmpty()) return;

        Iterator<Map.Entry<UUID, TagInfo>> it = activeTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TagInfo> entry = it.next();
            TagInfo info = entry.getValue();
            
            Entity entity = level.m_8791_(info.entityUuid);
            // A null lookup, or a failing check on the entity, drops the entry. Any other
            // non-display entity under that UUID is kept and skipped.
            if (!(entity instanceof Display.ItemDisplay)) {
                if (entity == null || !entity.m_6084_()) {
                    it.remove();
                }
                continue;
            }
            
            Display.ItemDisplay display = (Display.ItemDisplay) entity;
            info.ticks++;
            
            // The value rises by 10 per tick, so after 36 ticks it is 360.
            display.m_146922_(info.ticks * 10.0F);
            
            if (info.ticks > 10) { // 0.5s grace period
                // The display's bounding box is grown by 0.7 on every side.
                AABB box = display.m_20191_().m_82400_(0.7);
                List<ServerPlayer> nearby = level.m_45976_(ServerPlayer.class, box);
                for (ServerPlayer player : nearby) {
                    // Spectators and players failing the second check cannot pick up. Only the
                    // first qualifying player in the tag's arena takes it, then the loop stops.
                    if (player.f_8941_.m_9290_() == GameType.SPECTATOR || player.m_21224_()) continue;
                    String playerArena = GameManager.getPlayerArena(player.m_20148_());
                    if (info.arenaName.equals(playerArena)) {
                        handlePickup(player, info, display);
                        display.m_146870_();
                        it.remove();
                        break;
                    }
                }
            }
            
            // The containsKey check skips entries the pickup above already removed, which prevents
            // a second iterator removal on the same element.
            if (info.ticks > 1200 && activeTags.containsKey(entry.getKey())) { // 60s timeout
                display.m_146870_();
                it.remove();
            }
        }
    }

    private static void handlePickup(ServerPlayer player, TagInfo info, Display.ItemDisplay display) {
        String playerTeam = GameManager.getPlayerTeam(player.m_20148_());
        // Only an enemy pickup scores. For example, a RED tag taken by a BLUE player gives BLUE a
        // point, while a RED player picking it up just clears it.
        boolean isConfirmed = !playerTeam.equals(info.team);
        
        if (isConfirmed) {
            GameManager.addKCPoint(player, info.arenaName);
        }
    }

    public static void cleanupArena(String arenaName) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Iterator<Map.Entry<UUID, TagInfo>> it = activeTags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TagInfo> entry = it.next();
            if (entry.getValue().arenaName.equals(arenaName)) {
                if (server != null) {
                    // The entry does not record its level, so every server level is searched for
                    // the UUID. When there is no server, only the tracking entry is dropped.
                    for (ServerLevel lvl : server.m_129785_()) {
                        Entity e = lvl.m_8791_(entry.getKey());
                        if (e != null) e.m_146870_();
                    }
                }
                it.remove();
            }
        }
    }

    public static int clearTagsInRadius(ServerLevel level, Vec3 center, double radius) {
        // The search area is a cube with side 2 × radius around the center, not a sphere.
        AABB box = new AABB(
            center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
            center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius
        );
        // Displays are matched by the "cz_dogtag" marker or by a saved item id of
        // "minecraft:name_tag". This also catches displays that activeTags does not track.
        List<Display.ItemDisplay> displays = level.m_6443_(Display.ItemDisplay.class, box, candidate -> {
            if (candidate.m_19880_().contains("cz_dogtag")) return true;
            CompoundTag nbt = new CompoundTag();
            candidate.m_20240_(nbt);
            return nbt.m_128441_("item") && "minecraft:name_tag".equals(nbt.m_128469_("item").m_128461_("id"));
        });
        int removed = 0;
        for (Display.ItemDisplay d : displays) {
            d.m_146870_();
            // Removing an untracked UUID leaves the map unchanged. The count still includes every
            // matched display.
            activeTags.remove(d.m_20148_());
            removed++;
        }
        return removed;
    }
}
