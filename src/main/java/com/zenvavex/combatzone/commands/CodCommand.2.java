package com.zenvavex.combatzone.commands;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class CodCommand {

    /**
     * Lookup order is exact key, then case-insensitive key, then arena name or arena map name. A
     * null or blank name reports msg_203 and returns null without touching the maps.
     */
    public static GameData.MapConfig findExistingMapConfig(String name, CommandSourceStack source) {
        if (name == null || name.trim().isEmpty()) {
            if (source != null) {
                source.m_81352_(Component.m_237115_("combat_zone.cmd.msg_203"));
            }
            return null;
        }

        GameData.MapConfig mc = GameManager.getData().maps.get(name);
        if (mc != null) {
            return mc;
        }

        // If several keys differ only in case, whichever the map iterates first wins.
        for (Map.Entry<String, GameData.MapConfig> entry : GameManager.getData().maps.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }

        // Within each arena its name is tried before its mapName. A hit stores a new MapConfig
        // under the arena's own spelling, so this lookup can add entries to maps without saving
        // them.
        for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
            if (ad.name.equalsIgnoreCase(name))
                return GameManager.getData().maps.computeIfAbsent(ad.name, k -> new GameData.MapConfig(ad.name));
            if (ad.mapName.equalsIgnoreCase(name))
                return GameManager.getData().maps.computeIfAbsent(ad.mapName, k -> new GameData.MapConfig(ad.mapName));
        }

        if (source != null) {
            source.m_81352_(Component.m_237110_("combat_zone.cmd.msg_204", name));
        }
        return null;
    }


    /**
     * Replaces, rather than appends to, the global weapon pools, the pools of every ARMS_RACE
     * arena and, if the name matches, one category. An unmatched name is ignored without a
     * message.
     */
    private static int saveArmsRaceWeaponsGlobal(CommandSourceStack src, String optionalName) {
        try {
            ServerPlayer p = src.m_81375_();
            List<String> items = getChestItems(p);
            if (items == null) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_205"));
                return 0;
            }
            if (items.isEmpty()) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_206"));
                return 0;
            }

            // Clearing happens before save(), so an exception part way through leaves memory
            // changed but unsaved.
            GameManager.getData().globalArmsRaceWeaponPools.clear();
            // Each holder gets its own copy of the chest list, so a later add or clear on one pool
            // never alters another.
            GameManager.getData().globalArmsRaceWeaponPools.add(new ArrayList<>(items));

            int updatedArenas = 0;
            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                // Mode is compared case-insensitively, so "arms_race" also counts.
                if ("ARMS_RACE".equalsIgnoreCase(ad.mode)) {
                    ad.armsRaceWeaponPools.clear();
                    ad.armsRaceWeaponPools.add(new ArrayList<>(items));
                    updatedArenas++;
                }
            }
            if (optionalName != null && !optionalName.isEmpty()) {
                GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
                if (cat != null) {
                    cat.armsRaceWeaponPools.clear();
                    cat.armsRaceWeaponPools.add(new ArrayList<>(items));
                }
            }
            GameManager.getData().save();

            // updatedArenas is reassigned in the loop, so the lambda needs an effectively final
            // copy.
            final int count = updatedArenas;
            // Argument order here is arena count, then item count. For example, 3 arenas and 5
            // items give (3, 5). msg_212 uses the reverse order.
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_207", count, items.size()),
                    true);

            // Lists start at 1 for display, so item i is shown as number i + 1.
            for (int i = 0; i < items.size(); i++) {
                final int num = i + 1;
                ItemStack st = GameData.nbtToStack(items.get(i));
                final String wName = st.m_41786_().getString();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_208", num, wName),
                        false);
            }
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_209", e.getMessage()));
            return 0;
        }
    }

    /**
     * Same replacement scope as the weapon version, but armor is one flat list copied element by
     * element into the existing lists.
     */
    private static int saveArmsRaceArmorGlobal(CommandSourceStack src, String optionalName) {
        try {
            ServerPlayer p = src.m_81375_();
            List<String> items = getChestItems(p);
            if (items == null) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_210"));
                return 0;
            }
            if (items.isEmpty()) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_211"));
                return 0;
            }

            GameManager.getData().globalArmsRaceArmor.clear();
            GameManager.getData().globalArmsRaceArmor.addAll(items);

            int updatedArenas = 0;
            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                if ("ARMS_RACE".equalsIgnoreCase(ad.mode)) {
                    ad.armsRaceArmor.clear();
                    ad.armsRaceArmor.addAll(items);
                    updatedArenas++;
                }
            }
            if (optionalName != null && !optionalName.isEmpty()) {
                GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
                if (cat != null) {
                    cat.armsRaceArmor.clear();
                    cat.armsRaceArmor.addAll(items);
                }
            }
            GameManager.getData().save();

            final int count = updatedArenas;
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_212", items.size(), count),
                    true);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_213", e.getMessage()));
            return 0;
        }
    }

    /**
     * A name is tried as an ARMS_RACE arena first, then as a category. Failing both, it reports
     * msg_218 and nothing is stored.
     */
    private static int addArmsRaceWeaponPool(CommandSourceStack src, String optionalName) {
        try {
            ServerPlayer p = src.m_81375_();
            List<String> items = getChestItems(p);
            if (items == null) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_214"));
                return 0;
            }
            if (items.isEmpty()) {
                src.m_81352_(Component.m_237115_("combat_zone.cmd.msg_215"));
                return 0;
            }

            if (optionalName != null && !optionalName.isEmpty()) {
                GameData.ArenaData ad = getArmsRaceArena(optionalName);
                if (ad != null) {
                    if (ad.armsRaceWeaponPools == null)
                        ad.armsRaceWeaponPools = new ArrayList<>();
                    ad.armsRaceWeaponPools.add(new ArrayList<>(items));
                    // The size after the add is the 1-based number of the new pool. For example, 2
                    // existing pools make this pool 3.
                    final int poolNum = ad.armsRaceWeaponPools.size();
                    GameManager.getData().save();
                    src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_216", poolNum, items.size(), ad.name, poolNum),
                            true);
                    return 1;
                }

                GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
                if (cat != null) {
                    if (cat.armsRaceWeaponPools == null) {
                        cat.armsRaceWeaponPools = new ArrayList<>();
                    }
                    cat.armsRaceWeaponPools.add(new ArrayList<>(items));
                    final int poolNum = cat.armsRaceWeaponPools.size();
                    GameManager.getData().save();
                    src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_217", poolNum, items.size(), optionalName, poolNum),
                            true);
                    return 1;
                }
                src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_218", optionalName));
                return 0;
            } else {
                // Without a name, the pool is appended to the global list and to every ARMS_RACE
                // arena but not to categories. Arenas may therefore hold a different pool count
                // than poolNum.
                if (GameManager.getData().globalArmsRaceWeaponPools == null) {
                    GameManager.getData().globalArmsRaceWeaponPools = new ArrayList<>();
                }
                GameManager.getData().globalArmsRaceWeaponPools.add(new ArrayList<>(items));
                final int poolNum = GameManager.getData().globalArmsRaceWeaponPools.size();

                int updatedArenas = 0;
                for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                    if ("ARMS_RACE".equalsIgnoreCase(ad.mode)) {
                        if (ad.armsRaceWeaponPools == null)
                            ad.armsRaceWeaponPools = new ArrayList<>();
                        ad.armsRaceWeaponPools.add(new ArrayList<>(items));
                        updatedArenas++;
                    }
                }
                GameManager.getData().save();
                final int count = updatedArenas;
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_219", poolNum, items.size(), count, poolNum),
                        true);
                return 1;

            }
        } catch (Exception e) {
            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_220", e.getMessage()));
            return 0;
        }
    }

    /**
     * A name resolves in the same order as adding, arena before category. Without a name,
     * everything is wiped, including every category, which the unnamed add never touches.
     */
    private static int clearArmsRaceWeapons(CommandSourceStack src, String optionalName) {
        if (optionalName != null && !optionalName.isEmpty()) {
            GameData.ArenaData ad = getArmsRaceArena(optionalName);
            if (ad != null) {
                // Unlike the add path, there is no null guard on the list here. There is also no
                // exception handler in this method.
                ad.armsRaceWeaponPools.clear();
                GameManager.getData().save();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_221", ad.name), true);
                return 1;
            }

            GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
            if (cat != null) {
                cat.armsRaceWeaponPools.clear();
                GameManager.getData().save();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_222", optionalName), true);
                return 1;
            }

            src.m_81352_(Component.m_237110_("combat_zone.cmd.msg_223", optionalName));
            return 0;
        } else {
            GameManager.getData().globalArmsRaceWeaponPools.clear();
            for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
                if ("ARMS_RACE".equalsIgnoreCase(ad.mode))
                    ad.armsRaceWeaponPools.clear();
            }
            for (GameData.MapPoolCategory cat : GameManager.getData().poolCategories.values()) {
                cat.armsRaceWeaponPools.clear();
            }
            GameManager.getData().save();
            src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_224"), true);
            return 1;

        }
    }

    /**
     * Always wipes armor everywhere. There is no per-name form.
     */
    private static int clearArmsRaceArmorGlobal(CommandSourceStack src) {
        GameManager.getData().globalArmsRaceArmor.clear();
        for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
            if ("ARMS_RACE".equalsIgnoreCase(ad.mode))
                ad.armsRaceArmor.clear();
        }
        for (GameData.MapPoolCategory cat : GameManager.getData().poolCategories.values()) {
            cat.armsRaceArmor.clear();
        }
        GameManager.getData().save();
        src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_225"), true);
        return 1;

    }

    /**
     * The lookup order is the reverse of add and clear: a category comes first, but only if it
     * already has pools. An empty or missing category falls through to the arena lookup.
     */
    private static int listArmsRaceWeapons(CommandSourceStack src, String optionalName) {
        List<List<String>> pools = GameManager.getData().globalArmsRaceWeaponPools;
        // If the name matches neither a category nor an arena, the global pools are listed with no
        // sign that the name was unmatched.
        String displayName = "Global";
        if (optionalName != null && !optionalName.isEmpty()) {
            GameData.MapPoolCategory cat = GameManager.getData().poolCategories.get(optionalName);
            if (cat != null && !cat.armsRaceWeaponPools.isEmpty()) {
                pools = cat.armsRaceWeaponPools;
                displayName = "Category '" + optionalName + "'";
            } else {
                GameData.ArenaData ad = getArmsRaceArena(optionalName);
                if (ad != null) {
                    // The arena view comes from getAllArmsRaceWeaponPools rather than the arena's
                    // own list, so what is shown may differ from ad.armsRaceWeaponPools.
                    pools = GameManager.getAllArmsRaceWeaponPools(ad);
                    displayName = "Arena '" + ad.name + "'";
                }
            }
        }
        final String dName = displayName;
        final List<List<String>> fPools = pools;
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_226", dName), false);
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_227", fPools.size()),
                false);
        for (int pi = 0; pi < fPools.size(); pi++) {
            List<String> pool = fPools.get(pi);
            final int pNum = pi + 1;
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_228", pNum, pool.size()),
                    false);
            for (int wi = 0; wi < pool.size(); wi++) {
                final int wNum = wi + 1;
                ItemStack st = GameData.nbtToStack(pool.get(wi));
                final String wName = st.m_41786_().getString();
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_229", wNum, wName),
                        false);
            }
        }
        // The header with count 0 is still sent before this empty-list message.
        if (fPools.isEmpty()) {
            src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_230"), false);

        }
        return 1;

    }

    /**
     * Only arenas are looked up here, not categories. Any other name silently shows the global
     * pool and armor.
     */
    private static int showArmsRaceInfo(CommandSourceStack src, String optionalName) {
        List<List<String>> pools = GameManager.getData().globalArmsRaceWeaponPools;
        List<String> armors = GameManager.getData().globalArmsRaceArmor;
        String arenaDisplay = "Global Pool";
        if (optionalName != null && !optionalName.isEmpty()) {
            GameData.ArenaData ad = getArmsRaceArena(optionalName);
            if (ad != null) {
                arenaDisplay = "Arena " + ad.name;
                pools = GameManager.getAllArmsRaceWeaponPools(ad);
                armors = GameManager.getArmsRaceArmor(ad);
            }
        }

        final String aDisp = arenaDisplay;
        final List<List<String>> fPools = pools;
        final List<String> fArmors = armors;
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_231", aDisp), false);
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_232", fPools.size()),
                false);
        for (int pi = 0; pi < fPools.size(); pi++) {
            List<String> pool = fPools.get(pi);
            final int pNum = pi + 1;
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_233", pNum, pool.size()),
                    false);
            for (int wi = 0; wi < pool.size(); wi++) {
                final int wNum = wi + 1;
                ItemStack st = GameData.nbtToStack(pool.get(wi));
                src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_234", wNum, st.m_41786_().getString()),
                        false);
            }
        }
        if (fPools.isEmpty())
            src.m_288197_(() -> Component.m_237115_("combat_zone.cmd.msg_235"), false);
        src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_236", fArmors.size()),
                false);
        for (String an : fArmors) {
            ItemStack st = GameData.nbtToStack(an);
            src.m_288197_(() -> Component.m_237110_("combat_zone.cmd.msg_237", st.m_41786_().getString()),
                    false);
        }
        return 1;

    }

    /**
     * Only exact, case-sensitive keys match here, unlike findExistingMapConfig. A new entry is
     * added to maps but not saved.
     */
    private static GameData.MapConfig getOrCreateMap(String name) {
        GameData.MapConfig mc = GameManager.getData().maps.get(name);
        if (mc == null) {
            mc = new GameData.MapConfig(name);
            GameManager.getData().maps.put(name, mc);
        }
        return mc;
    }

}
