// Stand-in for the host program (Minecraft with Forge, not the real one): a console host that loads
// the mod as Forge does and plays the host's part of what players do, one line of input at a time.
package host;

import com.mojang.authlib.GameProfile;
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
        ConsoleHost host = new ConsoleHost(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!host.run(line)) break;
        }
        host.stop();
        System.exit(0);
    }

    /** Loads the mod the way Forge does (config folder from -Dcombatzone.configDir). */
    public ConsoleHost(PrintStream out) throws Exception {
        this.out = out;
        ServerPlayer.receiveListener = (p, o) -> out.println("[" + p.m_6302_() + " <- " + describe(o) + "]");
        registerSubscribers();
        new CombatZoneMod();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
        overlays = new RegisterGuiOverlaysEvent(CombatZoneMod.MODID);
        modBus.post(overlays);
        server = new MinecraftServer(Paths.get("."));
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
            if (sub != null) sub.bus().bus().get().register(c);
        }
    }

    /** Runs one input line; false on quit. */
    public boolean run(String line) {
        lastError = null;
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        out.println("> " + line.trim());
        try {
            switch (a[0]) {
                case "quit" -> { return false; }
                case "login" -> login(a[1], a.length > 2 && a[2].equals("op"));
                case "logout" -> logout(player(a[1]));
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "wait" -> { try { Thread.sleep(Long.parseLong(a[1]) * 1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
                case "kill" -> kill(player(a[1]), a.length > 2 ? player(a[2]) : null);
                case "respawn" -> respawn(player(a[1]));
                case "use" -> use(player(a[1]));
                case "click" -> click(player(a[1]), pos(a, 2));
                case "tp" -> { ServerPlayer p = player(a[1]); p.m_6021_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])); }
                case "hold" -> hold(player(a[1]), a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1, a.length > 4 ? String.join(" ", Arrays.copyOfRange(a, 4, a.length)) : null);
                case "break" -> breakBlock(player(a[1]), pos(a, 2));
                case "place" -> place(player(a[1]), pos(a, 2), ForgeRegistries.BLOCKS.getValue(new ResourceLocation(a[5])).m_49966_());
                case "toss" -> toss(player(a[1]));
                case "chat" -> chat(player(a[1]), line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                case "setblock" -> overworld().m_46597_(pos(a, 1), ForgeRegistries.BLOCKS.getValue(new ResourceLocation(a[4])).m_49966_());
                case "screen" -> printScreen();
                case "press" -> press(widget(Integer.parseInt(a[1])));
                case "mouse" -> Minecraft.m_91087_().f_91080_.m_6375_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0);
                case "type" -> type(Integer.parseInt(a[1]), line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                case "key" -> key(a[1]);
                default -> {
                    String cmd = line.trim().substring(a[0].length()).trim();
                    if (!cmd.startsWith("/")) throw new IllegalArgumentException("unknown host command: " + a[0]);
                    ServerPlayer p = player(a[0]);
                    server.m_129892_().performPrefixedCommand(p.m_20203_(), cmd);
                }
            }
        } catch (RuntimeException e) {
            lastError = e;
            out.println("! " + e);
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
        if (op) p.setPermissionLevel(2);
        players.put(name, p);
        server.m_6846_().add(p);
        overworld().m_7967_(p);
        Minecraft mc = Minecraft.m_91087_();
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
            for (ServerPlayer p : new ArrayList<>(players.values())) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            for (ServerPlayer p : new ArrayList<>(players.values())) MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(p));
            for (ServerPlayer p : new ArrayList<>(players.values())) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            server.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            syncClient();
            Minecraft mc = Minecraft.m_91087_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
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

    /** The killer's last hit: attack, hurt, death, then the victim's inventory dropped as item entities. */
    public void kill(ServerPlayer victim, ServerPlayer killer) {
        DamageSource src = killer != null ? victim.m_269291_().m_269075_(killer) : victim.m_269291_().m_269264_();
        float amount = victim.m_21223_();
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(victim, src))) return;
        LivingHurtEvent hurt = new LivingHurtEvent(victim, src, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        if (hurt.getAmount() < victim.m_21223_()) {
            victim.m_21153_(victim.m_21223_() - Math.max(0, hurt.getAmount()));
            return;
        }
        victim.m_21153_(0);
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, src))) {
            if (victim.m_21223_() <= 0) victim.m_21153_(1);
            return;
        }
        out.println("* " + victim.m_6302_() + " died" + (killer != null ? " (" + killer.m_6302_() + ")" : ""));
        List<ItemEntity> drops = new ArrayList<>();
        for (int i = 0; i < victim.m_150109_().m_6643_(); i++) {
            ItemStack s = victim.m_150109_().m_8020_(i);
            if (!s.m_41619_()) drops.add(new ItemEntity(victim.m_9236_(), victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), s.m_41777_()));
        }
        victim.m_150109_().m_6211_();
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(victim, drops))) drops.forEach(e -> victim.m_9236_().m_7967_(e));
    }

    public void respawn(ServerPlayer p) {
        if (p.m_21223_() <= 0) p.m_21153_(p.m_21233_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p));
    }

    /** Right-click with the held item: the event, then the item's own use, unless cancelled. */
    public void use(ServerPlayer p) {
        if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND))) {
            p.m_21205_().m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
        }
    }

    /** The player breaks a block: the event, then the block turns to air unless cancelled. */
    public void breakBlock(ServerPlayer p, BlockPos pos) {
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(pos, p.m_9236_().m_8055_(pos), p))) p.m_9236_().m_46597_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
    }

    public void place(ServerPlayer p, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(pos, state, p))) p.m_9236_().m_46597_(pos, state);
    }

    /** Drops the held stack (Q): the item entity joins the level unless the toss is cancelled. */
    public void toss(ServerPlayer p) {
        ItemStack s = p.m_21205_();
        p.m_150109_().m_6836_(p.m_150109_().f_35977_, ItemStack.f_41583_);
        ItemEntity e = new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20188_() - 0.3, p.m_20189_(), s);
        if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.item.ItemTossEvent(e, p))) p.m_9236_().m_7967_(e);
    }

    /** A chat line: ServerChatEvent, then (not cancelled) the vanilla broadcast to every player. */
    public void chat(ServerPlayer p, String text) {
        if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.ServerChatEvent(p, Component.m_237113_(text))))
            server.m_6846_().m_11314_().forEach(q -> q.m_213846_(Component.m_237110_("chat.type.text", p.m_6302_(), text)));
    }

    public void click(ServerPlayer p, BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos));
    }

    public void hold(ServerPlayer p, String id, int count, String snbt) {
        ItemStack s = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), count);
        if (snbt != null) {
            try {
                s.m_41751_(TagParser.m_129359_(snbt));
            } catch (Exception e) {
                throw new IllegalArgumentException("bad SNBT: " + e.getMessage());
            }
        }
        p.m_150109_().m_6836_(p.m_150109_().f_35977_, s);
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

    /** Prints the open screen: its class, each widget (index, kind, message or value) and the text one render draws. */
    public List<String> printScreen() {
        Minecraft mc = Minecraft.m_91087_();
        Screen s = mc.f_91080_;
        if (s == null) { out.println("screen: none"); return List.of(); }
        out.println("screen: " + s.getClass().getSimpleName());
        List<AbstractWidget> w = widgets();
        for (int i = 0; i < w.size(); i++) {
            AbstractWidget x = w.get(i);
            out.println("  [" + i + "] " + x.getClass().getSimpleName() + " " + (x instanceof EditBox e ? "'" + e.m_94155_() + "'" : x.m_6035_().getString()));
        }
        GuiGraphics g = mc.renderScreen();
        for (int i = 0; i < g.drawnText.size(); i++) out.println("  | " + Arrays.toString(g.drawnAt.get(i)) + " " + g.drawnText.get(i));
        return g.drawnText;
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** A message as its text; a mod packet as its class and fields. */
    private static String describe(Object o) {
        if (o instanceof Component c) return "msg " + c.getString();
        if (!o.getClass().getName().startsWith("com.zenvavex.")) return o.toString();
        StringBuilder b = new StringBuilder(o.getClass().getSimpleName());
        for (java.lang.reflect.Field f : o.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(o);
                String t = v instanceof Object[] arr ? Arrays.deepToString(arr) : v instanceof boolean[] z ? Arrays.toString(z) : v instanceof int[] n ? Arrays.toString(n) : String.valueOf(v);
                b.append(' ').append(f.getName()).append('=').append(t.length() > 120 ? t.substring(0, 117) + "..." : t);
            } catch (ReflectiveOperationException | RuntimeException e) {
                b.append(' ').append(f.getName()).append("=?");
            }
        }
        return b.toString();
    }
}
