package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.MatchIntroPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameManager {
    private static GameData data = CombatZoneMod.data;

    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> arenaIntroTimers = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> respawnTimers = new ConcurrentHashMap<>();
    private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();
    private static Map<String, Map<UUID, Boolean>> fireVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> killLimitVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> matchTimeVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> healthVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> gravityVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> speedVotes;
    private static Map<String, Map<UUID, Boolean>> fallDamageVotes;
    private static Map<String, Map<UUID, Boolean>> glowingVotes;
    private static Map<String, Map<UUID, Integer>> difficultyVotes;

    private static Map<String, MatchSettings> activeMatchSettings;

    private static Map<String, Map<UUID, Boolean>> vdPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdGoodPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdBadPowerupsVotes;
    private static Map<String, Map<String, Map<UUID, Boolean>>> vdSpecificPowerupVotes;

    /**
     * Value ranges as read below: healthMode 0 hardcore, 1 normal, 2 juggernaut. speedMode 0
     * normal, otherwise a speed level. difficulty 0 to 4. A killLimit of 0 or less means endless
     * in Village Defense and Kill Confirmed.
     */
    public static class MatchSettings {
        public boolean blockDamage = false;
        public boolean allowFireExtinguish = false;
        public int killLimit = -1;
        public int matchTimeSeconds = 0;

        public int healthMode = 1;
        public boolean lowGravity = false;
        public int speedMode = 0;
        public boolean noFallDamage = false;
        public boolean glowing = false;

        public int difficulty = 1;
        public boolean vdPowerupsEnabled = false;
        public boolean vdGoodPowerupsEnabled = false;
        public boolean vdBadPowerupsEnabled = false;
        public Set<String> vdDisabledPowerups = new HashSet<>();
    }

    /**
     * Starts a match from the lobby votes. It stops the arena if its map is busy elsewhere or too
     * few players are active. Votes are tallied before clearArenaVotes, since clearing first would
     * drop every setting to its default.
     */
    private static void startMatch(String arenaName) {
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null)
            return;

        if (isMapInUse(ad.mapName, arenaName)) {
            broadcast(arenaName, Component.m_237115_("combat_zone.match.map_already_running"));
            stopArena(arenaName);
            return;
        }

        List<UUID> players = arenaPlayers.get(arenaName);
        int activePlayers = 0;
        if (players != null) {
            for (UUID id : players) {
                ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                // Offline players and spectators are not counted toward minPlayers, but they stay
                // in the player list.
                if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR)
                    activePlayers++;
            }
        }

        // A null list also stops the arena, so players is non-null from here on, including in the
        // packet loops below.
        if (players == null || activePlayers < ad.minPlayers) {
            broadcast(arenaName, Component.m_237115_("combat_zone.not_enough_players"));
            stopArena(arenaName);
            return;
        }

        if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
            rebalanceTeams(arenaName);
        }

        StatsData.ArenaStats aStats = CombatZoneMod.stats.getArenaStats(arenaName);
        // Each started match counts one play, in the arena stats and the global stats, and is
        // saved before any settings are tallied.
        aStats.mapPlays.put(ad.mapName, aStats.mapPlays.getOrDefault(ad.mapName, 0) + 1);

        CombatZoneMod.stats.mapPlays.put(ad.mapName, CombatZoneMod.stats.mapPlays.getOrDefault(ad.mapName, 0) + 1);
        CombatZoneMod.stats.save();

        MatchSettings settings = new MatchSettings();

        settings.blockDamage = false;

        Map<UUID, Boolean> fVotes = fireVotes.get(arenaName);
        if (fVotes != null && !fVotes.isEmpty()) {
            int y = 0, n = 0;
            for (boolean v : fVotes.values())
                if (v)
                    y++;
                else
                    n++;
            // A tie, including one vote each way, leaves extinguishing off.
            settings.allowFireExtinguish = (y > n);
        }

        Map<UUID, Integer> klVotes = killLimitVotes.get(arenaName);
        int defaultKillLimit = GameData.getDefaultLimitForMode(ad.mode);
        Integer modeLimit = data.modeKillLimits.get(ad.mode);
        // A per-mode limit replaces the game default only when it is positive.
        if (modeLimit != null && modeLimit > 0) {
            defaultKillLimit = modeLimit;
        }
        settings.killLimit = calculateWinnerInt(klVotes, defaultKillLimit);
        // The winner is written back to the arena data, so it stays there after this match.
        ad.killLimit = settings.killLimit;

        settings.matchTimeSeconds = calculateWinnerInt(matchTimeVotes.get(arenaName), ad.playTime);
        // ad.playTime is also this vote's default, so the next match falls back to this match's
        // time when nobody votes.
        ad.playTime = settings.matchTimeSeconds;
        matchTimers.put(arenaName, settings.matchTimeSeconds);

        settings.healthMode = calculateWinnerInt(healthVotes.get(arenaName), 1);

        // Gravity is voted as an int, and only a winning value of exactly 1 gives low gravity.
        settings.lowGravity = calculateWinnerInt(gravityVotes.get(arenaName), 0) == 1;
        settings.speedMode = calculateWinnerInt(speedVotes.get(arenaName), 0);

        // The vote is "fall damage on" with a default of true, so the setting is its inverse and
        // no votes keeps fall damage.
        settings.noFallDamage = !calculateWinnerBool(fallDamageVotes.get(arenaName), true);

        settings.glowing = calculateWinnerBool(glowingVotes.get(arenaName), false);

        // The map keeps this same object, so the Arms Race and Village Defense changes below also
        // reach it.
        activeMatchSettings.put(arenaName, settings);

        broadcast(arenaName, Component.m_237115_("combat_zone.vote.results.header"));

        if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
            broadcast(arenaName, settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.vote.results.goal_max_wave", settings.killLimit)
                    : Component.m_237115_("combat_zone.vote.results.goal_infinite_waves"));
        } else if (ad != null && "KC".equals(ad.mode)) {
            broadcast(arenaName, settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.vote.results.goal_points", settings.killLimit)
                    : Component.m_237115_("combat_zone.vote.results.goal_infinite_points"));
        } else if (ad != null && "ARMS_RACE".equals(ad.mode)) {
            broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.goal_weapon_level", settings.killLimit,
                    settings.matchTimeSeconds / 60));
        } else {
            broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.goal_kills", settings.killLimit,
                    settings.matchTimeSeconds / 60));
        }

        Component hpComp = Component.m_237115_(settings.healthMode == 0 ? "combat_zone.vote.val.hp_hardcore_plain"
                : (settings.healthMode == 2 ? "combat_zone.vote.val.hp_juggernaut_plain"
                        : "combat_zone.vote.val.hp_normal_plain"));
        broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.health", hpComp));

        // Any nonzero speed is shown as its number here, but the intro only has cards for 1 and 2
        // and shows other values as normal.
        Component spdComp = (settings.speedMode == 0)
                ? Component.m_237115_("combat_zone.vote.val.normal_plain")
                : Component.m_237110_("combat_zone.vote.val.speed_n_plain", settings.speedMode);

        broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.effects", spdComp,
                Component.m_237115_(
                        settings.glowing ? "combat_zone.vote.val.on_green" : "combat_zone.vote.val.off_red")));

        broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.physics",
                Component.m_237115_(
                        settings.lowGravity ? "combat_zone.vote.val.grav_low_plain" : "combat_zone.vote.val.normal_plain"),
                Component.m_237115_(
                        settings.noFallDamage ? "combat_zone.vote.val.off_green" : "combat_zone.vote.val.on_red")));

        broadcastTabUpdate(arenaName, true);
        updateTablistVisibility(arenaName);

        broadcast(arenaName, Component.m_237115_("combat_zone.match_started"));

        if ("ARMS_RACE".equals(ad.mode)) {
            List<List<String>> allPools = getAllArmsRaceWeaponPools(ad);
            int chosenIndex = getOrSelectArmsRacePoolIndex(arenaName, ad);
            // An out-of-range index gives an empty pool, which keeps the voted kill limit and
            // still reports a total of at least 1.
            List<String> chosenPool = (chosenIndex >= 0 && chosenIndex < allPools.size()) ? allPools.get(chosenIndex)
                    : Collections.emptyList();

            if (!chosenPool.isEmpty()) {
                // The limit becomes the pool length after the goal line above was already
                // broadcast with the voted value.
                ad.killLimit = chosenPool.size();
                settings.killLimit = chosenPool.size();
            }
            broadcast(arenaName, Component.m_237110_("combat_zone.arms_race.pool_selected", chosenIndex + 1,
                    Math.max(1, allPools.size()), chosenPool.size()));
        }

        broadcastModeIntro(arenaName, ad.mode);

        if ("VILLAGE_DEFENSE".equals(ad.mode)) {
            settings.difficulty = calculateWinnerInt(difficultyVotes.get(arenaName), 1);

            // Powerup votes take the arena player list and default to off.
            settings.vdPowerupsEnabled = calculateWinnerBoolWithAbstain(vdPowerupsVotes.get(arenaName), players, false);

            if (settings.vdPowerupsEnabled) {
                settings.vdGoodPowerupsEnabled = calculateWinnerBoolWithAbstain(vdGoodPowerupsVotes.get(arenaName),
                        players, false);
                settings.vdBadPowerupsEnabled = calculateWinnerBoolWithAbstain(vdBadPowerupsVotes.get(arenaName),
                        players, false);
            } else {
                settings.vdGoodPowerupsEnabled = false;
                settings.vdBadPowerupsEnabled = false;
            }

            Map<String, Map<UUID, Boolean>> specificVotes = vdSpecificPowerupVotes.get(arenaName);
            String[] allPNames = { "NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR",
                    "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES" };

            for (String pName : allPNames) {
                // The first five names count as good and the rest as bad, so a new name needs both
                // the array and this test.
                boolean isGood = pName.equals("NUKE") || pName.equals("DOUBLE_POINTS") || pName.equals("SPEED")
                        || pName.equals("ONE_HIT") || pName.equals("BERSERKER");

                // A disabled category adds all its items without looking at their own votes.
                if (isGood && !settings.vdGoodPowerupsEnabled) {
                    settings.vdDisabledPowerups.add(pName);
                    continue;
                }
                if (!isGood && !settings.vdBadPowerupsEnabled) {
                    settings.vdDisabledPowerups.add(pName);
                    continue;
                }

                Map<UUID, Boolean> pVotes = (specificVotes != null) ? specificVotes.get(pName) : null;
                // Per-item votes default to off, like the category votes.
                boolean itemEnabled = calculateWinnerBoolWithAbstain(pVotes, players, false);

                if (!itemEnabled) {
                    settings.vdDisabledPowerups.add(pName);
                }
            }

            // Values 0 to 3 have their own text, and anything else, including negatives, shows as
            // expert.
            String diffKey = settings.difficulty == 0 ? "combat_zone.vote.val.diff_easy_plain"
                    : (settings.difficulty == 1 ? "combat_zone.vote.val.normal_plain"
                            : (settings.difficulty == 2 ? "combat_zone.vote.val.diff_hard_plain"
                                    : (settings.difficulty == 3 ? "combat_zone.vote.val.diff_hardcore_plain"
                                            : "combat_zone.vote.val.diff_expert_plain")));
            broadcast(arenaName,
                    Component.m_237110_("combat_zone.vote.results.difficulty", Component.m_237115_(diffKey)));

            broadcast(arenaName,
                    Component.m_237110_("combat_zone.vote.results.powerups", Component
                            .m_237115_(settings.vdPowerupsEnabled ? "combat_zone.vote.val.enabled"
                                    : "combat_zone.vote.val.disabled")));
            if (settings.vdPowerupsEnabled) {
                broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.good_powerups", Component
                        .m_237115_(settings.vdGoodPowerupsEnabled ? "combat_zone.vote.val.on_green"
                                : "combat_zone.vote.val.off_red")));
                broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.bad_powerups", Component
                        .m_237115_(settings.vdBadPowerupsEnabled ? "combat_zone.vote.val.on_green"
                                : "combat_zone.vote.val.off_red")));
                // The set is a HashSet, so the joined names come in no fixed order.
                if (!settings.vdDisabledPowerups.isEmpty()) {
                    broadcast(arenaName, Component.m_237110_("combat_zone.vote.results.disabled_specific",
                            String.join(", ", settings.vdDisabledPowerups)));
                }
            }

            // killLimit is passed here as the wave count.
            VillageDefenseManager.start(arenaName, getArenaLevel(arenaName), settings.killLimit, settings.difficulty,
                    settings);
        }

        clearArenaVotes(arenaName);
        SignHandler.updateArenaSigns(arenaName);

        List<MatchIntroPacket.Entry> introEntries = new ArrayList<>();
        if ("VILLAGE_DEFENSE".equals(ad.mode)) {
            Component waveTitle = settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.intro.vd.waves", settings.killLimit)
                    : Component.m_237115_("combat_zone.intro.vd.waves_infinite");
            Component waveSub = settings.killLimit > 0
                    ? Component.m_237110_("combat_zone.intro.vd.evac_wave", settings.killLimit)
                    : Component.m_237115_("combat_zone.intro.vd.endless_assault");
            introEntries.add(new MatchIntroPacket.Entry("enemy_waves", waveTitle, waveSub));

            String[] dTitleKeys = { "combat_zone.intro.diff.easy", "combat_zone.intro.diff.normal",
                    "combat_zone.intro.diff.hard", "combat_zone.intro.diff.hardcore", "combat_zone.intro.diff.expert" };
            String[] dIcons = { "diff_easy", "diff_normal", "diff_hard", "diff_hardcore", "diff_expert" };
            // Out-of-range difficulty is clamped, so a negative value shows the easy card here
            // while the chat line above shows expert.
            int dIdx = Math.max(0, Math.min(4, settings.difficulty));

            introEntries.add(new MatchIntroPacket.Entry(dIcons[dIdx], Component.m_237115_(dTitleKeys[dIdx]),
                    Component.m_237110_("combat_zone.intro.threat_lvl", dIdx + 1)));

            if (settings.vdPowerupsEnabled) {
                if (settings.vdGoodPowerupsEnabled && settings.vdBadPowerupsEnabled) {
                    introEntries.add(new MatchIntroPacket.Entry("powerups_all",
                            Component.m_237115_("combat_zone.intro.drops.all"),
                            Component.m_237115_("combat_zone.intro.drops.all_sub")));
                } else if (settings.vdGoodPowerupsEnabled) {
                    introEntries.add(new MatchIntroPacket.Entry("powerups_good",
                            Component.m_237115_("combat_zone.intro.drops.good"),
                            Component.m_237115_("combat_zone.intro.drops.good_sub")));
                } else if (settings.vdBadPowerupsEnabled) {
                    introEntries.add(new MatchIntroPacket.Entry("powerups_bad",
                            Component.m_237115_("combat_zone.intro.drops.bad"),
                            Component.m_237115_("combat_zone.intro.drops.bad_sub")));
                } else {
                    // Powerups are on but both categories were voted off.
                    introEntries.add(new MatchIntroPacket.Entry("powerup_configure",
                            Component.m_237115_("combat_zone.intro.drops.custom"),
                            Component.m_237115_("combat_zone.intro.drops.custom_sub")));
                }
            } else {
                // The none card reuses the powerups_all icon with its own text.
                introEntries.add(new MatchIntroPacket.Entry("powerups_all",
                        Component.m_237115_("combat_zone.intro.drops.none"),
                        Component.m_237115_("combat_zone.intro.drops.none_sub")));
            }
        } else {
            // Any health mode other than 0 or 2 gets the normal card.
            if (settings.healthMode == 0) {
                introEntries.add(new MatchIntroPacket.Entry("hp_1", Component.m_237115_("combat_zone.intro.hp_1"),
                        Component.m_237115_("combat_zone.intro.hp_1_sub")));
            } else if (settings.healthMode == 2) {
                introEntries.add(new MatchIntroPacket.Entry("hp_40", Component.m_237115_("combat_zone.intro.hp_40"),
                        Component.m_237115_("combat_zone.intro.hp_40_sub")));
            } else {
                introEntries.add(new MatchIntroPacket.Entry("hp_20", Component.m_237115_("combat_zone.intro.hp_20"),
                        Component.m_237115_("combat_zone.intro.hp_20_sub")));
            }

            if (settings.speedMode == 1) {
                introEntries.add(new MatchIntroPacket.Entry("speed_1",
                        Component.m_237115_("combat_zone.intro.speed_1"),
                        Component.m_237115_("combat_zone.intro.speed_1_sub")));
            } else if (settings.speedMode == 2) {
                introEntries.add(new MatchIntroPacket.Entry("speed_2",
                        Component.m_237115_("combat_zone.intro.speed_2"),
                        Component.m_237115_("combat_zone.intro.speed_2_sub")));
            } else {
                introEntries.add(new MatchIntroPacket.Entry("speed_normal",
                        Component.m_237115_("combat_zone.intro.normal"),
                        Component.m_237115_("combat_zone.intro.speed_normal_sub")));
            }

            if (settings.lowGravity) {
                introEntries.add(new MatchIntroPacket.Entry("gravity_low",
                        Component.m_237115_("combat_zone.intro.gravity_low"),
                        Component.m_237115_("combat_zone.intro.gravity_low_sub")));
            } else {
                introEntries.add(new MatchIntroPacket.Entry("gravity_normal",
                        Component.m_237115_("combat_zone.intro.normal"),
                        Component.m_237115_("combat_zone.intro.gravity_normal_sub")));
            }

            if (settings.noFallDamage) {
                introEntries
                        .add(new MatchIntroPacket.Entry("fall_damage_off",
                                Component.m_237115_("combat_zone.intro.fall_off"),
                                Component.m_237115_("combat_zone.intro.fall_off_sub")));
            } else {
                introEntries
                        .add(new MatchIntroPacket.Entry("fall_damage_on",
                                Component.m_237115_("combat_zone.intro.fall_on"),
                                Component.m_237115_("combat_zone.intro.fall_on_sub")));
            }

            if (settings.glowing) {
                introEntries
                        .add(new MatchIntroPacket.Entry("glowing_on",
                                Component.m_237115_("combat_zone.intro.glow_on"),
                                Component.m_237115_("combat_zone.intro.glow_on_sub")));
            } else {
                introEntries
                        .add(new MatchIntroPacket.Entry("glowing_off",
                                Component.m_237115_("combat_zone.intro.glow_off"),
                                Component.m_237115_("combat_zone.intro.glow_off_sub")));
            }
        }

        MatchIntroPacket introPkt = new MatchIntroPacket(arenaName, ad.mode, introEntries);
        for (UUID idx : players) {
            ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (sp != null)
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), introPkt);
        }

        // The intro timer follows the number of cards actually sent: 3 for Village Defense, 5
        // otherwise.
        int introTicks = calculateIntroDurationTicks(introEntries.size());
        arenaIntroTimers.put(arenaName, introTicks);

        // Every online player in the list is reset, spectators included, so they also enter the
        // match in survival.
        for (UUID idx : players) {
            playerKits.remove(idx);
            respawnTimers.remove(idx);
            deathPositions.remove(idx);
            ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (sp != null) {
                // Dead players are revived before their inventory is cleared and before they
                // respawn.
                if (sp.m_21224_()) {
                    sp.revive();
                }
                sp.m_150109_().m_6211_();
                // The game mode is set before applyMatchSettings and respawnPlayer run for this
                // player.
                sp.m_143403_(GameType.SURVIVAL);
                applyMatchSettings(sp, arenaName);
                respawnPlayer(sp, arenaName);
                broadcastTabUpdate(arenaName, true);
            }
        }
    }

    public static int calculateIntroDurationTicks(int cardCount) {
        // Card animation time plus the result display time and a short grace, converted to ticks (50 ms each).
        int n = Math.max(1, cardCount);
        // Each card after the first adds 500 ms. For 5 cards that is 350 + 2000 + 220 = 2570 ms,
        // plus 3950 ms is 6520 ms, or 131 ticks after rounding up.
        long animFinishedMs = 350L + ((n - 1L) * 500L) + 200L + 20L;
        long resultDisplayMs = 3500L;
        long handoffGraceMs = 450L;
        long totalMs = animFinishedMs + resultDisplayMs + handoffGraceMs;
        return (int) Math.ceil(totalMs / 50.0);
    }
}
