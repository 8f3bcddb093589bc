/*
 * Guards the lobby area and shooting ranges through Forge event handlers. The lobby is either the
 * box between two stored corners or, when those are unset, a distance test around the global lobby
 * point, both read from CombatZoneMod.data on every check. The handlers cancel player-caused
 * damage outside arenas, cancel other damage in the lobby, and block building and explosion damage
 * in protected areas. On every tick they also top up lobby players and hand out the party item.
 * Shooting-range membership comes from ShootingRangeManager and takes precedence over the lobby
 * rules in the damage and healing checks.
 */
package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.party.PartyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class LobbyZoneManager {

    public static boolean isInLobbyZone(BlockPos pos) {
        // Tests the centre of the block rather than its corner.
        return isInLobbyZone(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    public static boolean isInLobbyZone(double x, double y, double z) {
        // CombatZoneMod.data may not be initialized yet, so guard against that
        // to avoid NPEs when event handlers run.
        GameData data = CombatZoneMod.data;
        if (data == null) return false;
        BlockPos p1 = data.lobbyZonePos1;
        BlockPos p2 = data.lobbyZonePos2;

        // The box is used only when both corners are set and neither equals BlockPos.f_121853_;
        // once it is used, the global-lobby fallback is never consulted, even for positions
        // outside the box.
        if (p1 != null && p2 != null && !p1.equals(BlockPos.f_121853_) && !p2.equals(BlockPos.f_121853_)) {
            double x1 = Math.min(p1.m_123341_(), p2.m_123341_());
            double y1 = Math.min(p1.m_123342_(), p2.m_123342_());
            double z1 = Math.min(p1.m_123343_(), p2.m_123343_());
            // One is added to each maximum so the far corner blocks are covered: corners at x 0
            // and 9 give a box from 0 to 10.
            double x2 = Math.max(p1.m_123341_(), p2.m_123341_()) + 1.0;
            double y2 = Math.max(p1.m_123342_(), p2.m_123342_()) + 1.0;
            double z2 = Math.max(p1.m_123343_(), p2.m_123343_()) + 1.0;
            AABB zone = new AABB(x1, y1, z1, x2, y2, z2);
            return zone.m_82393_(x, y, z);
        }

        if (data.globalLobby != null && !data.globalLobby.equals(BlockPos.f_121853_)) {
            double distSq = data.globalLobby.m_203198_(x, y, z);
            // Fallback test: the m_203198_ value from the global lobby point must be at most 3600
            // (60 * 60).
            return distSq <= 60.0 * 60.0;
        }

        // With neither a box nor a global lobby point, no position counts as lobby.
        return false;
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer victim) {
            Entity source = event.getSource().m_7639_();
            // When m_7639_ is null and the direct source is a Projectile, its m_19749_ stands in,
            // so a Player behind a projectile is handled like a direct attacker.
            if (source == null && event.getSource().m_7640_() instanceof Projectile proj) {
                source = proj.m_19749_();
            }

            // Check shooting ranges
            boolean victimInShootingRange = ShootingRangeManager.isInAnyShootingRange(victim);
            boolean attackerInShootingRange = source instanceof ServerPlayer attacker && ShootingRangeManager.isInAnyShootingRange(attacker);

            // Shooting Range protection logic
            if (victimInShootingRange) {
                if (attackerInShootingRange) return; // Allow training fight
                if (source instanceof Player) { // Only cancel if it's from a player, allowing other damage (like fall)
                    event.setCanceled(true);
                    return;
                }
            }

            // General Lobby/Arena protection
            if (source instanceof Player) {
                // Player-caused hits are cancelled in the lobby and anywhere the victim is in no
                // arena, so fights outside a game only go through when both players are in a
                // shooting range.
                if (isInLobbyZone(victim.m_20185_(), victim.m_20186_(), victim.m_20189_()) || GameManager.getPlayerArena(victim.m_20148_()) == null) {
                    event.setCanceled(true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer victim) {
            // This damage type is never cancelled
            if (event.getSource().m_276093_(DamageTypes.f_268724_)) {
                return;
            }

            // Damage inside a shooting range is not cancelled here
            if (ShootingRangeManager.isInAnyShootingRange(victim)) {
                return;
            }

            // Cancel all other damage inside the lobby zone
            if (isInLobbyZone(victim.m_20185_(), victim.m_20186_(), victim.m_20189_())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Players for whom m_7500_ is true bypass the protection, and breakers that are not
        // ServerPlayers are ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.m_7500_()) return;
        BlockPos pos = event.getPos();
        
        if (isInLobbyZone(pos) || ShootingRangeManager.isInAnyShootingRange(pos)) {
            event.setCanceled(true);
            player.m_213846_(Component.m_237115_("combat_zone.lobby.cannot_break"));
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only ServerPlayer placers are checked, so other entities can still place blocks in
        // protected areas.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_7500_()) return;
        BlockPos pos = event.getPos();
        
        if (isInLobbyZone(pos) || ShootingRangeManager.isInAnyShootingRange(pos)) {
            event.setCanceled(true);
            player.m_213846_(Component.m_237115_("combat_zone.lobby.cannot_place"));
        }
    }

    /**
     * Runs at highest priority so that later listeners of this event see the already trimmed
     * lists.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_5776_()) return;

        // Remove affected blocks that are in protected zones
        event.getAffectedBlocks().removeIf(ShootingRangeManager::isInAnyShootingRange);
        // The method reference resolves to the BlockPos overload, so each block is tested at its
        // centre.
        event.getAffectedBlocks().removeIf(LobbyZoneManager::isInLobbyZone);

        // Remove hanging items (Paintings, Item Frames) to prevent explosion pop
        // Mobs are NOT affected
        event.getAffectedEntities().removeIf(entity -> {
            if (entity instanceof HangingEntity) {
                // Hanging entities are tested at their block position against both zones.
                return ShootingRangeManager.isInAnyShootingRange(entity.m_20183_()) || isInLobbyZone(entity.m_20183_());
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (isInLobbyZone(player.m_20185_(), player.m_20186_(), player.m_20189_())) {
                // Refill hunger and health in the lobby, except inside a shooting range
                if (!ShootingRangeManager.isInAnyShootingRange(player)) {
                    FoodData foodData = player.m_36324_();
                    // Food is only raised to 20, never lowered, and health is set to the maximum
                    // returned by m_21233_.
                    if (foodData.m_38702_() < 20) foodData.m_38705_(20);
                    if (foodData.m_150380_() > 0) foodData.m_38703_(-foodData.m_150380_());
                    if (player.m_21223_() < player.m_21233_()) player.m_21153_(player.m_21233_());
                }
            }

            // Inject party item periodically (every 2s) if not in a game and inside lobby or shooting range
            if (player.f_19797_ % 40 == 0) {
                if (GameManager.getPlayerArena(player.m_20148_()) == null) {
                    if (isInLobbyZone(player.m_20185_(), player.m_20186_(), player.m_20189_()) || ShootingRangeManager.isInAnyShootingRange(player)) {
                        PartyManager.givePartyItem(player);
                    }
                }
            }
        }
    }
}
