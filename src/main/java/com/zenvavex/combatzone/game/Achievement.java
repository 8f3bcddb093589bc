/*
 * Defines the fixed catalogue of achievements. Each has an English title and description, a
 * category, a numeric goal and a trophy tier, and the tier sets its XP and coin reward. Titles,
 * descriptions, tiers and categories also give translation keys built from the lowercased constant
 * name, plus components made from those keys. Two static lists gather the PvP and Village Defense
 * kill achievements by name prefix once all constants exist.
 */
package com.zenvavex.combatzone.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum Achievement {
    // Combat
    KILLS_1("First Blood", "Eliminate 1 player in PvP", Category.COMBAT, 1, TrophyTier.BRONZE),
    /**
     * Each goal is the progress value that AchievementManager must see reached or passed before it
     * unlocks the achievement, so KILLS_10 unlocks when its stored count hits 10.
     */
    KILLS_10("Fighter", "Eliminate 10 players in PvP", Category.COMBAT, 10, TrophyTier.BRONZE),
    KILLS_25("Skilled Hunter", "Eliminate 25 players in PvP", Category.COMBAT, 25, TrophyTier.BRONZE),
    KILLS_50("Soldier", "Eliminate 50 players in PvP", Category.COMBAT, 50, TrophyTier.SILVER),
    KILLS_100("Veteran", "Eliminate 100 players in PvP", Category.COMBAT, 100, TrophyTier.SILVER),
    KILLS_250("Elite Warrior", "Eliminate 250 players in PvP", Category.COMBAT, 250, TrophyTier.GOLD),
    KILLS_500("Master Slayer", "Eliminate 500 players in PvP", Category.COMBAT, 500, TrophyTier.GOLD),
    KILLS_1000("God of War", "Eliminate 1,000 players in PvP", Category.COMBAT, 1000, TrophyTier.LEGENDARY),

    // Killstreaks
    STREAK_3("Bloodlust", "Achieve a 3 killstreak in a match", Category.COMBAT, 3, TrophyTier.BRONZE),
    /**
     * The streak achievements share Category.COMBAT with the kill totals, but they lack the KILLS_
     * prefix and so stay out of PVP_KILLS.
     */
    STREAK_5("Merciless", "Achieve a 5 killstreak in a match", Category.COMBAT, 5, TrophyTier.BRONZE),
    STREAK_10("Relentless", "Achieve a 10 killstreak in a match", Category.COMBAT, 10, TrophyTier.SILVER),
    STREAK_15("Brutal", "Achieve a 15 killstreak in a match", Category.COMBAT, 15, TrophyTier.GOLD),
    STREAK_25("Nuclear Option", "Achieve a 25 killstreak without dying", Category.COMBAT, 25, TrophyTier.LEGENDARY),

    // Modes Wins
    TDM_WIN_1("Team Player", "Win 1 round of Team Deathmatch", Category.MODES, 1, TrophyTier.BRONZE),
    TDM_WIN_5("Squad Leader", "Win 5 rounds of Team Deathmatch", Category.MODES, 5, TrophyTier.SILVER),
    TDM_WIN_25("TDM Commander", "Win 25 rounds of Team Deathmatch", Category.MODES, 25, TrophyTier.GOLD),
    DM_WIN_1("Lone Wolf", "Win 1 round of Free For All", Category.MODES, 1, TrophyTier.BRONZE),
    DM_WIN_5("Gladiator", "Win 5 rounds of Free For All", Category.MODES, 5, TrophyTier.SILVER),
    DM_WIN_25("Arena Champion", "Win 25 rounds of Free For All", Category.MODES, 25, TrophyTier.GOLD),
    GUNGAME_WIN_1("Arms Dealer", "Win 1 round of Gun Game", Category.MODES, 1, TrophyTier.BRONZE),
    GUNGAME_WIN_5("Weapon Specialist", "Win 5 rounds of Gun Game", Category.MODES, 5, TrophyTier.SILVER),
    GUNGAME_WIN_25("Weapon Master", "Win 25 rounds of Gun Game", Category.MODES, 25, TrophyTier.GOLD),
    KC_WIN_1("Kill Confirmed", "Win 1 round of Kill Confirmed", Category.MODES, 1, TrophyTier.BRONZE),
    KC_WIN_5("Tag Collector", "Win 5 rounds of Kill Confirmed", Category.MODES, 5, TrophyTier.SILVER),

    // KC Tags
    KC_TAGS_10("Tag Hunter", "Collect 10 DogTags in Kill Confirmed", Category.MODES, 10, TrophyTier.BRONZE),
    KC_TAGS_50("Tag Hoarder", "Collect 50 DogTags in Kill Confirmed", Category.MODES, 50, TrophyTier.GOLD),

    // Village Defense
    VD_KILLS_25("Village Guard", "Kill 25 enemies in Village Defense", Category.VILLAGE_DEFENSE, 25, TrophyTier.BRONZE),
    VD_KILLS_100("Village Protector", "Kill 100 enemies in Village Defense", Category.VILLAGE_DEFENSE, 100, TrophyTier.BRONZE),
    VD_KILLS_300("Village Hero", "Kill 300 enemies in Village Defense", Category.VILLAGE_DEFENSE, 300, TrophyTier.SILVER),
    VD_KILLS_1000("Immortal Sentinel", "Kill 1,000 enemies in Village Defense", Category.VILLAGE_DEFENSE, 1000, TrophyTier.GOLD),
    /**
     * Wave goals are wave numbers rather than kill counts, and the VD_WAVE_ prefix keeps them out
     * of VD_KILLS even though they share the category.
     */
    VD_WAVE_5("First Skirmish", "Survive Wave 5 in Village Defense", Category.VILLAGE_DEFENSE, 5, TrophyTier.BRONZE),
    VD_WAVE_10("Fortified Village", "Survive Wave 10 in Village Defense", Category.VILLAGE_DEFENSE, 10, TrophyTier.BRONZE),
    VD_WAVE_15("Endurance", "Survive Wave 15 in Village Defense", Category.VILLAGE_DEFENSE, 15, TrophyTier.SILVER),
    VD_WAVE_20("Iron Bastion", "Survive Wave 20 in Village Defense", Category.VILLAGE_DEFENSE, 20, TrophyTier.SILVER),
    VD_WAVE_30("Village Legend", "Survive Wave 30 in Village Defense", Category.VILLAGE_DEFENSE, 30, TrophyTier.GOLD),
    VD_WAVE_50("Unstoppable", "Survive Wave 50 in Village Defense", Category.VILLAGE_DEFENSE, 50, TrophyTier.LEGENDARY),

    // Progression
    RANK_CORPORAL("Corporal", "Reach Military Rank 3 (Corporal)", Category.PROGRESSION, 1, TrophyTier.BRONZE),
    /**
     * The rank achievements all use goal 1, so any progress of 1 or more unlocks them. The rank
     * number appears only in the description text, not in any field.
     */
    RANK_SERGEANT("Sergeant", "Reach Military Rank 5 (Sergeant)", Category.PROGRESSION, 1, TrophyTier.BRONZE),
    RANK_CAPTAIN("Company Commander", "Reach Military Rank 13 (Captain)", Category.PROGRESSION, 1, TrophyTier.SILVER),
    RANK_GENERAL("High Command", "Reach Military Rank 20 (General)", Category.PROGRESSION, 1, TrophyTier.GOLD),
    RANK_GENERAL_OF_ARMY("Supreme Commander", "Reach the maximum Military Rank 21 (General of the Army)", Category.PROGRESSION, 1, TrophyTier.LEGENDARY),

    // Misc / Matches
    PLAY_1("Recruit on Duty", "Complete 1 full match", Category.MISC, 1, TrophyTier.BRONZE),
    PLAY_10("Regular Combatant", "Complete 10 matches", Category.MISC, 10, TrophyTier.BRONZE),
    PLAY_25("Battle-Hardened", "Complete 25 matches", Category.MISC, 25, TrophyTier.SILVER),
    PLAY_50("Seasoned Veteran", "Complete 50 matches", Category.MISC, 50, TrophyTier.GOLD),
    PLAY_100("Century Warrior", "Complete 100 matches", Category.MISC, 100, TrophyTier.LEGENDARY);

    /**
     * Both lists are filled in declaration order by the static block below, so PVP_KILLS runs from
     * KILLS_1 to KILLS_1000 in ascending goal. They are public, mutable ArrayLists.
     */
    public static final List<Achievement> PVP_KILLS = new ArrayList<>();
    public static final List<Achievement> VD_KILLS = new ArrayList<>();

    static {
        // Enum static initialisers run after every constant is built, so values() is complete
        // here. startsWith("KILLS_") matches only the plain PvP constants, because VD_KILLS_ names
        // begin with "VD_".
        for (Achievement a : values()) {
            if (a.name().startsWith("KILLS_")) PVP_KILLS.add(a);
            if (a.name().startsWith("VD_KILLS_")) VD_KILLS.add(a);
        }
    }

    /**
     * A tier fixes the rewards for every achievement given that tier, and Achievement.getXpReward
     * and getCoinReward delegate here.
     */
    public enum TrophyTier {
        /**
         * Each colour is a 32-bit packed int whose top byte is 0xFF.
         */
        BRONZE("Bronze", 25, 5, 0xFFCD7F32),
        SILVER("Silber", 100, 25, 0xFFD1D5DB),
        GOLD("Gold", 250, 100, 0xFFFFD700),
        LEGENDARY("Legendary", 1000, 150, 0xFF4FC3F7);

        /**
         * PLATINUM is an alias and not a fifth constant. It is the same object as LEGENDARY, so
         * PLATINUM == LEGENDARY and values() still returns four tiers.
         */
        public static final TrophyTier PLATINUM = LEGENDARY;

        /**
         * This field is separate from Enum.name(). getName returns this display string, while
         * getNameKey uses name(), the constant's identifier.
         */
        private final String name;
        private final int xpReward;
        private final int coinReward;
        private final int color;

        TrophyTier(String name, int xpReward, int coinReward, int color) {
            this.name = name;
            this.xpReward = xpReward;
            this.coinReward = coinReward;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public String getNameKey() {
            return "combat_zone.achievement.tier." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * This passes the key from getNameKey to Component.m_237115_ and ignores the stored name
         * string.
         */
        public MutableComponent getNameComponent() {
            return Component.m_237115_(getNameKey());
        }

        public int getXpReward() {
            return xpReward;
        }

        public int getCoinReward() {
            return coinReward;
        }

        public int getColor() {
            return color;
        }
    }

    public enum Category {
        COMBAT("Combat"),
        MODES("Game Modes"),
        VILLAGE_DEFENSE("Village Defense"),
        PROGRESSION("Ranks & Progression"),
        MISC("Matches & Misc");

        private final String displayName;
        Category(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
        /**
         * For example, MISC gives the key combat_zone.achievement.category.misc and
         * VILLAGE_DEFENSE gives combat_zone.achievement.category.village_defense.
         */
        public String getDisplayNameKey() { return "combat_zone.achievement.category." + name().toLowerCase(Locale.ROOT); }
        public MutableComponent getDisplayNameComponent() { return Component.m_237115_(getDisplayNameKey()); }
    }

    private final String title;
    private final String description;
    private final Category category;
    private final int goal;
    private final TrophyTier tier;

    Achievement(String title, String description, Category category, int goal, TrophyTier tier) {
        this.title = title;
        this.description = description;
        this.category = category;
        this.goal = goal;
        this.tier = tier;
    }

    public String getTitle() { return title; }
    /**
     * For KILLS_10 the keys are combat_zone.achievement.kills_10.title and
     * combat_zone.achievement.kills_10.desc. Renaming a constant changes its keys and also its
     * entries in AchievementManager's saved maps.
     */
    public String getTitleKey() { return "combat_zone.achievement." + name().toLowerCase(Locale.ROOT) + ".title"; }
    public MutableComponent getTitleComponent() { return Component.m_237115_(getTitleKey()); }
    public String getDescription() { return description; }
    public String getDescriptionKey() { return "combat_zone.achievement." + name().toLowerCase(Locale.ROOT) + ".desc"; }
    public MutableComponent getDescriptionComponent() { return Component.m_237115_(getDescriptionKey()); }
    public Category getCategory() { return category; }
    public int getGoal() { return goal; }
    public TrophyTier getTier() { return tier; }
    /**
     * Rewards are not stored per achievement. KILLS_50 and STREAK_10 are both SILVER, so each
     * gives 100 XP and 25 coins.
     */
    public int getXpReward() { return tier.getXpReward(); }
    public int getCoinReward() { return tier.getCoinReward(); }
}
