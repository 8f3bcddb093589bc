// Stand-in for the host program (Minecraft with Forge, not the real one): a console host that loads
// the mod as Forge does and plays the host's part of what players do, one line of input at a time.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import com.zenvavex.combatzone.CombatZoneMod;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ConsoleHost {
    public final MinecraftServer server;
    public final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    public RegisterGuiOverlaysEvent overlays;
    /** The exception the last input line ended in, or null. */
    public RuntimeException lastError;
    private final PrintStream out;

    public static void main(String[] args) throws Exception {
        // The game played from the console has the Yuushya mod's ps4 block installed, as it has the TaCZ items.
        ForgeRegistries.BLOCKS.register("yuushya:ps4", new net.minecraft.world.level.block.Block());
        ConsoleHost host = new ConsoleHost(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!host.run(line)) break;
        }
        host.stop();
        System.exit(0);
    }

    /**
     * Loads the mod the way Forge does. The working directory is the game directory: config/ holds the
     * config, world/ the world, whose blocks the last quit saved and this start loads, as the game does.
     */
    public ConsoleHost(PrintStream out) throws Exception {
        this.out = out;
        ServerPlayer.receiveListener = (p, o) -> out.println("[" + p.m_6302_() + " <- " + describe(o) + "]");
        LocalPlayer.receiveListener = (p, o) -> out.println("[" + p.m_6302_() + " (client) <- " + describe(o) + "]");
        registerSubscribers();
        new CombatZoneMod();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
        overlays = new RegisterGuiOverlaysEvent(CombatZoneMod.MODID);
        modBus.post(overlays);
        server = new MinecraftServer(Paths.get("world"));
        loadWorld();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Registers each @Mod.EventBusSubscriber class of the mod on the bus it names, as Forge's scan does. */
    private static void registerSubscribers() throws Exception {
        URI root = CombatZoneMod.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        Path base = Paths.get(root);
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(base)) {
            try (Stream<Path> s = Files.walk(base)) {
                s.map(p -> base.relativize(p).toString()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            try (java.util.zip.ZipFile jar = new java.util.zip.ZipFile(base.toFile())) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        }
        for (String n : names) {
            String cls = n.replace(File.separatorChar, '/').replace('/', '.').replaceAll("\\.class$", "");
            if (!cls.startsWith("com.zenvavex.combatzone.")) continue;
            Class<?> c = Class.forName(cls, false, ConsoleHost.class.getClassLoader());
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            // Forge also checks the annotation's modid and dist, and skips a client-only
            // subscriber on a dedicated server; here every annotated class of the mod is
            // registered on its bus.
            if (sub != null) sub.bus().bus().get().register(c);
        }
    }

    /** Runs one input line; false on quit. */
    public boolean run(String line) {
        lastError = null;
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        out.println("> " + line.trim());
        SimpleChannel.later = new java.util.ArrayDeque<>();
        try {
            switch (a[0]) {
                case "quit" -> { return false; }
                case "login" -> login(a[1], a.length > 2 && a[2].equals("op"));
                case "logout" -> logout(player(a[1]));
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "wait" -> { try { Thread.sleep(Long.parseLong(a[1]) * 1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
                case "kill" -> { LivingEntity v = living(a[1]); damage(v, a.length > 2 ? attack(entity(a[2])) : v.m_269291_().m_269264_(), v.m_21223_()); }
                case "hurt" -> damage(living(a[1]), a[3].equals("fall") || a[3].equals("explosion") ? source(a[3], null) : attack(entity(a[3])), Float.parseFloat(a[2]));
                case "respawn" -> respawn(player(a[1]));
                case "use" -> use(player(a[1]));
                case "click" -> click(player(a[1]), pos(a, 2));
                case "interact" -> cancelled(new PlayerInteractEvent.EntityInteract(player(a[1]), InteractionHand.MAIN_HAND, entity(a[2])));
                case "tp" -> { ServerPlayer p = player(a[1]); p.m_6021_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])); if (a.length > 6) { p.m_146922_(Float.parseFloat(a[5])); p.m_146926_(Float.parseFloat(a[6])); } }
                case "gamemode" -> player(a[1]).m_143403_(GameType.valueOf(a[2].toUpperCase()));
                case "hold" -> { ServerPlayer p = player(a[1]); p.m_150109_().m_6836_(p.m_150109_().f_35977_, stack(a, 2)); }
                case "give" -> player(a[1]).m_150109_().m_6836_(Integer.parseInt(a[2]), stack(a, 3));
                case "slot" -> player(a[1]).m_150109_().f_35977_ = Integer.parseInt(a[2]);
                case "fill" -> {
                    if (!(overworld().m_7702_(pos(a, 1)) instanceof Container c)) throw new IllegalArgumentException("no container at " + pos(a, 1));
                    c.m_6836_(Integer.parseInt(a[4]), stack(a, 5));
                }
                case "inv" -> printInventory(player(a[1]));
                case "state" -> printState(player(a[1]));
                case "entities" -> overworld().entities().forEach(e -> out.println("  " + e.m_19879_() + " " + e.m_6095_() + " '" + e.m_7755_().getString() + "' "
                        + e.m_20185_() + " " + e.m_20186_() + " " + e.m_20189_() + " tags=" + e.m_19880_() + (e instanceof Display || e instanceof ItemEntity ? " shows=" + (e instanceof ItemEntity i ? item(i.m_32055_()) : e.m_20240_(new CompoundTag())) : "")));
                case "block" -> { BlockEntity be = overworld().m_7702_(pos(a, 1)); out.println("  " + overworld().m_8055_(pos(a, 1)) + (be != null ? " " + be.m_187482_() : "")); }
                case "sign" -> sign(pos(a, 1), line.trim().split("\\s+", 5).length > 4 ? line.trim().split("\\s+", 5)[4] : "");
                case "pickup" -> pickup(player(a[1]), (ItemEntity) entity(a[2]));
                case "explode" -> explode(new Vec3(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])), Double.parseDouble(a[4]), a.length > 5 ? entity(a[5]) : null);
                case "shoot" -> shoot(player(a[1]), pos(a, 2));
                case "pearl" -> { ServerPlayer p = player(a[1]); if (!cancelled(new EntityTeleportEvent.EnderPearl(p))) p.m_6021_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])); }
                case "break" -> breakBlock(player(a[1]), pos(a, 2));
                case "place" -> place(player(a[1]), pos(a, 2), block(a[5]));
                case "toss" -> toss(player(a[1]));
                case "chat" -> chat(player(a[1]), line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                case "setblock" -> overworld().m_46597_(pos(a, 1), block(a[4]));
                case "screen" -> printScreen();
                case "press" -> press(widget(Integer.parseInt(a[1])));
                case "mouse" -> Minecraft.m_91087_().f_91080_.m_6375_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0);
                case "move" -> move(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "type" -> type(Integer.parseInt(a[1]), line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                case "chars" -> (line.trim().split("\\s+", 2).length > 1 ? line.trim().split("\\s+", 2)[1] : "").chars().forEach(c -> Minecraft.m_91087_().f_91080_.m_5534_((char) c, 0));
                case "key" -> key(a[1]);
                case "keydown" -> keyHeld(a[1], true);
                case "keyup" -> keyHeld(a[1], false);
                case "hud" -> hud();
                case "title" -> Minecraft.m_91087_().m_91152_(new TitleScreen());
                default -> {
                    String cmd = line.trim().substring(a[0].length()).trim();
                    if (!cmd.startsWith("/")) throw new IllegalArgumentException("unknown host command: " + a[0]);
                    ServerPlayer p = player(a[0]);
                    server.m_129892_().performPrefixedCommand(p.m_20203_(), cmd);
                }
            }
            // In the game a packet is handled only after it crosses the connection; here what the
            // channel queued runs right after the line's action, and then the client copies catch
            // up with the server.
            runLater();
            syncClient();
        } catch (RuntimeException e) {
            lastError = e;
            out.println("! " + e);
        } finally {
            SimpleChannel.later = null;
        }
        return true;
    }

    public ServerPlayer player(String name) {
        ServerPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    public ServerLevel overworld() { return server.m_129783_(); }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    public ServerPlayer login(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(server, overworld(), profile);
        // A vanilla server's default op-permission-level is 4; an op here gets level 2.
        if (op) p.setPermissionLevel(2);
        players.put(name, p);
        server.m_6846_().add(p);
        overworld().m_7967_(p);
        Minecraft mc = Minecraft.m_91087_();
        // Only the first player to log in becomes the client's own player. Those who join later,
        // and those already on, appear on this one client as other players.
        if (mc.f_91074_ == null) {
            mc.f_91073_ = new ClientLevel();
            mc.connection = new net.minecraft.client.multiplayer.ClientPacketListener();
            players.values().forEach(q -> mc.connection.addPlayer(q.m_36316_()));
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, profile);
            mc.f_91073_.m_7967_(mc.f_91074_);
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.f_91074_));
        } else mc.connection.addPlayer(profile);
        syncClient();
        out.println("* " + name + " joined" + (op ? " (op)" : ""));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    public void logout(ServerPlayer p) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.connection != null) mc.connection.removePlayer(p.m_20148_());
        if (mc.f_91073_ != null && mc.f_91073_.m_46003_(p.m_20148_()) != null) mc.f_91073_.removeEntity(mc.f_91073_.m_46003_(p.m_20148_()));
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(p.m_20148_())) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91074_));
            mc.m_91152_(null);
            mc.f_91074_ = null;
            mc.connection = null;
        }
        server.m_6846_().remove(p);
        p.m_146870_();
        players.values().remove(p);
        out.println("* " + p.m_6302_() + " left");
    }

    /** N server ticks (server, level and player ticks, START and END) each followed by a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            // In the game each player's own tick posts its PlayerTickEvent START, its
            // LivingTickEvent and its END together. Here every player's START is posted before any
            // living tick, and every END comes after all of them.
            for (ServerPlayer p : new ArrayList<>(players.values())) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            for (ServerPlayer p : new ArrayList<>(players.values())) MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(p));
            for (ServerPlayer p : new ArrayList<>(players.values())) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            server.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            syncClient();
            Minecraft mc = Minecraft.m_91087_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            mc.f_91065_.tick();
            if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            runLater();
        }
    }

    /** What the channel queued during the line (server-bound packets, then the replies they sent). */
    private static void runLater() {
        for (Runnable r; SimpleChannel.later != null && (r = SimpleChannel.later.poll()) != null; ) r.run();
    }

    /**
     * The client's copies of the players (the local player and a RemotePlayer for each other one)
     * take the position, rotation and health of their server players, as the game's entity packets do.
     */
    private void syncClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        for (ServerPlayer sp : players.values()) {
            net.minecraft.world.entity.player.Player cp = mc.f_91073_.m_46003_(sp.m_20148_());
            if (cp == null) mc.f_91073_.m_7967_(cp = new net.minecraft.client.player.RemotePlayer(mc.f_91073_, sp.m_36316_()));
            cp.m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
            cp.m_146922_(sp.m_146908_());
            cp.m_146926_(sp.m_146909_());
            cp.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(sp.m_21233_());
            cp.m_21153_(sp.m_21223_());
        }
    }

    /** Prints "cancelled" and answers true if a listener cancelled the event it posts. */
    private boolean cancelled(net.minecraftforge.eventbus.api.Event e) {
        boolean c = MinecraftForge.EVENT_BUS.post(e);
        if (c) out.println("* " + e.getClass().getSimpleName() + " cancelled");
        return c;
    }

    /** A player by name, else an entity of the overworld by id. */
    public Entity entity(String nameOrId) {
        if (players.containsKey(nameOrId) || !nameOrId.matches("\\d+")) return player(nameOrId);
        Entity e = overworld().m_6815_(Integer.parseInt(nameOrId));
        if (e == null) throw new IllegalArgumentException("no entity " + nameOrId);
        return e;
    }

    private LivingEntity living(String nameOrId) {
        if (entity(nameOrId) instanceof LivingEntity l) return l;
        throw new IllegalArgumentException(nameOrId + " is no living entity");
    }

    private static DamageSource source(String type, Entity attacker) { return new DamageSource(DamageTypes.key(type), attacker, attacker); }

    /** The hit of an attacker: a player's attack, else a mob's. */
    private static DamageSource attack(Entity attacker) { return attacker instanceof Player p ? p.m_269291_().m_269075_(p) : source("mob_attack", attacker); }

    /**
     * Damage as the game deals it: no attack reaches a player in spectator mode; attack, hurt, and at
     * no health left death, then the drops (a player's inventory; a mob's loot is not modelled) and,
     * for a mob, its experience; the dead mob leaves the level.
     */
    public void damage(LivingEntity victim, DamageSource src, float amount) {
        String name = victim.m_7755_().getString();
        if (victim.m_5833_() && !src.m_276093_(DamageTypes.f_268724_)) { out.println("* " + name + " is a spectator: no hit"); return; }
        if (cancelled(new LivingAttackEvent(victim, src))) return;
        LivingHurtEvent hurt = new LivingHurtEvent(victim, src, amount);
        if (cancelled(hurt)) return;
        if (src.m_7639_() instanceof LivingEntity attacker) victim.m_6703_(attacker);
        // The game lowers the amount for armour and effects and posts LivingDamageEvent before
        // taking health; here the LivingHurtEvent amount comes off health unchanged.
        if (hurt.getAmount() < victim.m_21223_()) {
            victim.m_21153_(victim.m_21223_() - Math.max(0, hurt.getAmount()));
            out.println("* " + name + " hurt: " + victim.m_21223_() + "/" + victim.m_21233_());
            return;
        }
        victim.m_21153_(0);
        if (cancelled(new LivingDeathEvent(victim, src))) {
            if (victim.m_21223_() <= 0) victim.m_21153_(1);
            return;
        }
        out.println("* " + name + " died" + (src.m_7639_() != null ? " (" + src.m_7639_().m_7755_().getString() + ")" : ""));
        List<ItemEntity> drops = new ArrayList<>();
        if (victim instanceof Player p) {
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                ItemStack s = p.m_150109_().m_8020_(i);
                // The game keeps the inventory under the keepInventory rule and throws each stack
                // with random motion. Here every filled slot is copied to an item entity at the
                // player's position.
                if (!s.m_41619_()) drops.add(new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), s.m_41777_()));
            }
            p.m_150109_().m_6211_();
        }
        if (!cancelled(new LivingDropsEvent(victim, drops))) drops.forEach(e -> victim.m_9236_().m_7967_(e));
        if (victim instanceof Player) return;
        // In the game the experience depends on the mob and how it died; here it is a fixed 5 when
        // a player made the kill, else 0.
        LivingExperienceDropEvent xp = new LivingExperienceDropEvent(victim, src.m_7639_() instanceof Player p ? p : null, src.m_7639_() instanceof Player ? 5 : 0);
        if (!cancelled(xp)) out.println("* " + name + " dropped " + xp.getDroppedExperience() + " xp");
        victim.m_146870_();
    }

    public void respawn(ServerPlayer p) {
        // In the game, respawning builds a new ServerPlayer; here the same object is kept, and its
        // health is refilled only if it died.
        if (p.m_21223_() <= 0) p.m_21153_(p.m_21233_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p));
    }

    /** Right-click with the held item: the event, then the item's own use, unless cancelled. */
    public void use(ServerPlayer p) {
        if (!cancelled(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND))) {
            p.m_21205_().m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
        }
    }

    /** The player breaks a block: the event, then the block turns to air unless cancelled. */
    public void breakBlock(ServerPlayer p, BlockPos pos) {
        if (!cancelled(new BlockEvent.BreakEvent(pos, p.m_9236_().m_8055_(pos), p))) p.m_9236_().m_46597_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
    }

    public void place(ServerPlayer p, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (!cancelled(new BlockEvent.EntityPlaceEvent(pos, state, p))) p.m_9236_().m_46597_(pos, state);
    }

    /** Drops the held stack (Q): the item entity joins the level unless the toss is cancelled. */
    public void toss(ServerPlayer p) {
        ItemStack s = p.m_21205_();
        p.m_150109_().m_6836_(p.m_150109_().f_35977_, ItemStack.f_41583_);
        ItemEntity e = new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20188_() - 0.3, p.m_20189_(), s);
        if (!cancelled(new net.minecraftforge.event.entity.item.ItemTossEvent(e, p))) p.m_9236_().m_7967_(e);
    }

    /** A chat line: ServerChatEvent, then (not cancelled) the vanilla broadcast to every player. */
    public void chat(ServerPlayer p, String text) {
        if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.ServerChatEvent(p, Component.m_237113_(text))))
            server.m_6846_().m_11314_().forEach(q -> q.m_213846_(Component.m_237110_("chat.type.text", p.m_6302_(), text)));
    }

    public void click(ServerPlayer p, BlockPos pos) {
        cancelled(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos));
    }

    /** The stack of words i.. (ITEM_ID [COUNT] [SNBT]; a block's id gives its item); an id the registries lack is refused. */
    private static ItemStack stack(String[] a, int i) {
        ResourceLocation id = new ResourceLocation(a[i]);
        if (!ForgeRegistries.ITEMS.containsKey(id) && !ForgeRegistries.BLOCKS.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
        ItemStack s = new ItemStack(ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : ForgeRegistries.BLOCKS.getValue(id), a.length > i + 1 ? Integer.parseInt(a[i + 1]) : 1);
        if (a.length > i + 2) {
            try {
                s.m_41751_(TagParser.m_129359_(String.join(" ", Arrays.copyOfRange(a, i + 2, a.length))));
            } catch (Exception e) {
                throw new IllegalArgumentException("bad SNBT: " + e.getMessage());
            }
        }
        return s;
    }

    private static BlockState block(String name) {
        ResourceLocation id = new ResourceLocation(name);
        if (!ForgeRegistries.BLOCKS.containsKey(id)) throw new IllegalArgumentException("unknown block " + id);
        return ForgeRegistries.BLOCKS.getValue(id).m_49966_();
    }

    private static String item(ItemStack s) {
        return ForgeRegistries.ITEMS.getKey(s.m_41720_()) + " x" + s.m_41613_() + (s.m_41783_() != null ? " " + s.m_41783_() : "");
    }

    /** Each filled slot (0-8 hotbar, * selected; 36-39 feet, legs, chest, head; 40 offhand). */
    private void printInventory(Player p) {
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (!inv.m_8020_(i).m_41619_()) out.println("  " + i + (i == inv.f_35977_ ? "*" : "") + (i >= 36 ? " " + new String[] {"feet", "legs", "chest", "head", "offhand"}[i - 36] : "") + " " + item(inv.m_8020_(i)));
        out.println("  selected " + inv.f_35977_);
    }

    private void printState(ServerPlayer p) {
        out.println("  pos " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_() + " yaw " + p.m_146908_() + " pitch " + p.m_146909_() + " mode " + p.f_8941_.m_9290_());
        out.println("  health " + p.m_21223_() + "/" + p.m_21233_() + " effects " + p.m_21220_().stream().map(e -> e.m_19544_() + " " + (e.m_19564_() + 1) + " " + e.m_19557_() + "t").toList());
    }

    /** A sign (placed if none is there) with the lines the sign editor leaves on its front. */
    private void sign(BlockPos pos, String text) {
        if (!(overworld().m_7702_(pos) instanceof SignBlockEntity)) overworld().m_46597_(pos, block("oak_sign"));
        SignBlockEntity sign = (SignBlockEntity) overworld().m_7702_(pos);
        String[] lines = text.split("\\|", -1);
        SignText t = new SignText();
        for (int i = 0; i < 4; i++) t = t.m_276913_(i, Component.m_237113_(i < lines.length ? lines[i] : ""));
        sign.m_276956_(t, true);
    }

    /** The player touches an item entity: the event, then (not cancelled) the stack into the inventory. */
    private void pickup(ServerPlayer p, ItemEntity e) {
        // The game refuses a pickup while the item's pickup delay runs, such as the 40 ticks after
        // a toss; here any item entity can be taken at once.
        if (cancelled(new EntityItemPickupEvent(p, e))) return;
        ItemStack s = e.m_32055_();
        String what = item(s);
        p.m_150109_().m_36054_(s);
        if (s.m_41619_()) e.m_146870_();
        out.println("* " + p.m_6302_() + " picked up " + what + (s.m_41619_() ? "" : ", left " + s.m_41613_()));
    }

    /**
     * A mob's explosion first posts EntityMobGriefingEvent, as the game's creeper does. Start
     * (cancelable), then Detonate with the blocks within RADIUS and entities within twice it; the
     * listed blocks go, none if the mob's griefing was denied.
     */
    private void explode(Vec3 c, double r, Entity mob) {
        EntityMobGriefingEvent grief = new EntityMobGriefingEvent(mob);
        if (mob != null) {
            MinecraftForge.EVENT_BUS.post(grief);
            out.println("* EntityMobGriefingEvent " + grief.getResult());
        }
        Explosion ex = new Explosion(mob, c);
        if (cancelled(new ExplosionEvent.Start(overworld(), ex))) return;
        List<BlockPos> blocks = new ArrayList<>();
        // The game traces rays that each block's blast resistance weakens; here every block the
        // level holds within the radius is listed, whatever it is made of.
        overworld().blocks().keySet().forEach(b -> { if (b.m_203193_(c) <= r * r) blocks.add(b); });
        int inRange = blocks.size();
        List<Entity> hit = new ArrayList<>(overworld().m_6443_(Entity.class, new AABB(c.f_82479_, c.f_82480_, c.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_).m_82400_(2 * r), e -> e.m_20182_().m_82554_(c) <= 2 * r));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(overworld(), ex, blocks, hit));
        if (grief.getResult() == Event.Result.DENY) blocks.clear();
        blocks.forEach(b -> overworld().m_46597_(b, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_()));
        out.println("* exploded: " + inRange + " blocks in range, removed " + blocks + "; entities " + hit.stream().map(Entity::m_19879_).toList());
    }

    /** An arrow of the player's hits the block (ProjectileImpactEvent). */
    private void shoot(ServerPlayer p, BlockPos pos) {
        Projectile arrow = (Projectile) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft:arrow")).m_20615_(p.m_9236_());
        arrow.m_5602_(p);
        arrow.m_6034_(p.m_20185_(), p.m_20188_(), p.m_20189_());
        // In the game an arrow flies and lands where its path takes it; here the impact on the
        // given block is posted at once, with no flight.
        if (!cancelled(new ProjectileImpactEvent(arrow, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)))) out.println("* the arrow hit " + overworld().m_8055_(pos));
    }

    /** The cursor moves to a GUI position (the window's pixels follow the GUI scale), and a frame is drawn there. */
    private void move(double x, double y) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91067_.xpos = x * mc.m_91268_().m_85441_() / mc.m_91268_().m_85445_();
        mc.f_91067_.ypos = y * mc.m_91268_().m_85442_() / mc.m_91268_().m_85446_();
        mc.renderScreen();
    }

    /**
     * A key (a mapping name or a keyboard key name) goes down or up and stays so across ticks: the
     * window's key state that the mod polls, then the open screen's key press or release, or with no
     * screen the mappings bound to it.
     */
    private void keyHeld(String name, boolean down) {
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.KeyMapping k = net.minecraft.client.KeyMapping.byName(name);
        InputConstants.Key key = k != null ? k.getKey() : InputConstants.getKey("key.keyboard." + name.toLowerCase());
        if (key == InputConstants.f_84822_) throw new IllegalArgumentException("unknown key " + name);
        if (down) InputConstants.PRESSED.add(key.m_84873_()); else InputConstants.PRESSED.remove(key.m_84873_());
        if (mc.f_91080_ != null) {
            if (down) mc.f_91080_.m_7933_(key.m_84873_(), 0, 0); else mc.f_91080_.m_7920_(key.m_84873_(), 0, 0);
            return;
        }
        if (down) net.minecraft.client.KeyMapping.click(key);
        net.minecraft.client.KeyMapping.set(key, down);
    }

    /**
     * One client frame, printing the text drawn: the level stage seen from the player's eyes (callout
     * markers), the other players' name tags (RenderNameTagEvent, unless denied), the title and
     * subtitle the Gui shows, the GUI overlays (each unless its RenderGuiOverlayEvent.Pre is
     * cancelled), RenderGuiEvent.Post, then the toasts.
     */
    public List<String> hud() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) throw new IllegalStateException("no client player");
        mc.f_91062_.drawnInWorld.clear();
        Camera cam = new Camera();
        Entity view = mc.m_91288_();
        cam.position = view.m_146892_();
        if (view != mc.f_91074_) out.println("  camera | " + view.m_6095_() + " at " + view.m_20182_());
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), 0, cam));
        mc.f_91062_.drawnInWorld.forEach(t -> out.println("  world | " + t));
        for (Entity e : mc.f_91073_.entities()) {
            if (e == mc.f_91074_ || !(e instanceof Player)) continue;
            RenderNameTagEvent tag = new RenderNameTagEvent(e, e.m_7755_());
            MinecraftForge.EVENT_BUS.post(tag);
            if (tag.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY) out.println("  tag " + e.m_7755_().getString() + " | " + tag.getContent().getString());
        }
        if (mc.f_91065_.title != null) out.println("  title | " + mc.f_91065_.title.getString() + (mc.f_91065_.subtitle != null ? "\n  subtitle | " + mc.f_91065_.subtitle.getString() : ""));
        GuiGraphics g = new GuiGraphics();
        for (NamedGuiOverlay o : overlays.overlays)
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(o))) o.overlay().render((ForgeGui) mc.f_91065_, g, 0, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.m_91268_(), g, 0));
        mc.m_91300_().render(g, System.currentTimeMillis());
        for (int i = 0; i < g.drawnText.size(); i++) out.println("  | " + Arrays.toString(g.drawnAt.get(i)) + " " + g.drawnText.get(i));
        return g.drawnText;
    }

    /** The stand-in's world file: the overworld's blocks and block entities, in the world folder. */
    private File worldFile() { return server.m_129843_(LevelResource.f_78182_).resolve("blocks.dat").toFile(); }

    private void loadWorld() throws java.io.IOException {
        if (!worldFile().exists()) return;
        // The game keeps blocks in chunk region files; here the world is read back from one NBT
        // list of blocks, each with its coordinates, state and block-entity data.
        ListTag list = NbtIo.m_128937_(worldFile()).m_128437_("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = (CompoundTag) list.get(i);
            BlockPos pos = new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z"));
            overworld().m_46597_(pos, NbtUtils.m_247651_(overworld().m_246945_(Registries.f_256747_), t.m_128469_("state")));
            if (overworld().m_7702_(pos) != null) overworld().m_7702_(pos).m_142466_(t.m_128469_("data"));
        }
    }

    private void saveWorld() throws java.io.IOException {
        ListTag list = new ListTag();
        overworld().blocks().forEach((pos, state) -> {
            CompoundTag t = new CompoundTag();
            t.m_128405_("x", pos.m_123341_());
            t.m_128405_("y", pos.m_123342_());
            t.m_128405_("z", pos.m_123343_());
            t.m_128365_("state", NbtUtils.m_129202_(state));
            if (overworld().m_7702_(pos) != null) t.m_128365_("data", overworld().m_7702_(pos).m_187482_());
            list.add(t);
        });
        CompoundTag root = new CompoundTag();
        root.m_128365_("blocks", list);
        Files.createDirectories(worldFile().toPath().getParent());
        NbtIo.m_128944_(root, worldFile());
    }

    private List<AbstractWidget> widgets() {
        Screen s = Minecraft.m_91087_().f_91080_;
        if (s == null) throw new IllegalStateException("no screen open");
        List<AbstractWidget> w = new ArrayList<>();
        s.m_6702_().forEach(c -> { if (c instanceof AbstractWidget aw) w.add(aw); });
        return w;
    }

    private AbstractWidget widget(int i) { return widgets().get(i); }

    private void type(int i, String text) {
        AbstractWidget w = widget(i);
        if (!(w instanceof EditBox box)) throw new IllegalArgumentException("widget " + i + " is no text field");
        box.m_94144_(text);
    }

    /** Clicks the middle of a widget, through the screen as the mouse would. */
    private void press(AbstractWidget w) {
        Minecraft.m_91087_().f_91080_.m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0);
    }

    /** A key mapping's name (key.combat_zone.…) presses it for one tick; else a keyboard key name (escape, v, …) goes to the screen. */
    private void key(String name) {
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.KeyMapping k = net.minecraft.client.KeyMapping.byName(name);
        if (k != null) {
            net.minecraft.client.KeyMapping.click(k.getKey());
            net.minecraft.client.KeyMapping.set(k.getKey(), true);
            tick(1);
            net.minecraft.client.KeyMapping.set(k.getKey(), false);
        } else if (mc.f_91080_ != null) {
            com.mojang.blaze3d.platform.InputConstants.Key key = com.mojang.blaze3d.platform.InputConstants.getKey("key.keyboard." + name.toLowerCase());
            if (key == com.mojang.blaze3d.platform.InputConstants.f_84822_) throw new IllegalArgumentException("unknown key " + name);
            mc.f_91080_.m_7933_(key.m_84873_(), 0, 0);
        }
    }

    /** Prints the open screen: its class, each widget after one render (index, kind, message or value, inactive) and the text that render draws. */
    public List<String> printScreen() {
        Minecraft mc = Minecraft.m_91087_();
        Screen s = mc.f_91080_;
        if (s == null) { out.println("screen: none"); return List.of(); }
        out.println("screen: " + s.getClass().getSimpleName());
        GuiGraphics g = mc.renderScreen();
        List<AbstractWidget> w = widgets();
        for (int i = 0; i < w.size(); i++) {
            AbstractWidget x = w.get(i);
            out.println("  [" + i + "] " + (x.getClass().isAnonymousClass() ? x.getClass().getSuperclass() : x.getClass()).getSimpleName() + " " + (x instanceof EditBox e ? "'" + e.m_94155_() + "'" : x.m_6035_().getString()) + (x.f_93623_ ? "" : " (inactive)"));
        }
        for (int i = 0; i < g.drawnText.size(); i++) out.println("  | " + Arrays.toString(g.drawnAt.get(i)) + " " + g.drawnText.get(i));
        return g.drawnText;
    }

    /** The server stops, then saves its world. */
    public void stop() throws java.io.IOException {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        saveWorld();
    }

    /** A message as its text; a packet as its class and fields, and so the objects in them that have no text of their own. */
    private static String describe(Object o) {
        if (o instanceof Component c) return "msg " + c.getString();
        if (!byFields(o)) return o.toString();
        StringBuilder b = new StringBuilder(o.getClass().getSimpleName());
        for (java.lang.reflect.Field f : o.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                String t = value(f.get(o));
                b.append(' ').append(f.getName()).append('=').append(t.length() > 400 ? t.substring(0, 397) + "..." : t);
            } catch (ReflectiveOperationException | RuntimeException e) {
                b.append(' ').append(f.getName()).append("=?");
            }
        }
        return b.toString();
    }

    /** The mod's objects, records and objects without a toString of their own print their fields. */
    private static boolean byFields(Object o) {
        Class<?> c = o.getClass();
        if (c.isEnum() || c.isArray()) return false;
        try {
            return c.getName().startsWith("com.zenvavex.") || c.isRecord() || c.getMethod("toString").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static int depth;

    private static String value(Object v) {
        if (v == null) return "null";
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) l.add(java.lang.reflect.Array.get(v, i));
            v = l;
        }
        if (v instanceof java.util.Collection<?> c) return c.stream().map(ConsoleHost::value).collect(java.util.stream.Collectors.joining(", ", "[", "]"));
        if (v instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> value(e.getKey()) + "=" + value(e.getValue())).collect(java.util.stream.Collectors.joining(", ", "{", "}"));
        if (v instanceof Component c) return c.getString();
        if (!byFields(v)) return String.valueOf(v);
        if (depth > 8) return "{...}";
        depth++;
        try { return "{" + describe(v) + "}"; } finally { depth--; }
    }
}
