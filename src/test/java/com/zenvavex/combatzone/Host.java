package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The mod loaded once per test JVM by the console host, as Forge loads it (each test class runs in a
 * JVM of its own, since the mod keeps its state in static fields), with an empty config folder.
 */
public final class Host {
    public static final Path CONFIG;
    public static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    public static final ConsoleHost HOST;

    static {
        try {
            CONFIG = Path.of("config").toAbsolutePath(); // the game directory's (the working directory's) config, emptied
            if (Files.exists(CONFIG)) try (var s = Files.walk(CONFIG)) { s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
            HOST = new ConsoleHost(new PrintStream(OUT, true));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Host() {}

    /** Runs host lines; fails on a line that ended in an exception. */
    public static void run(String... lines) {
        for (String line : lines) {
            HOST.run(line);
            assertNull(HOST.lastError, () -> line + " -> " + HOST.lastError);
        }
    }

    /** Runs host lines; what the host printed for them. */
    public static String out(String... lines) {
        OUT.reset();
        run(lines);
        return OUT.toString();
    }

    /** Clicks (`mouse X Y`) the middle of the first text the open screen draws that contains part. */
    public static void click(String part) {
        GuiGraphics g = Minecraft.m_91087_().renderScreen();
        int i = 0;
        while (i < g.drawnText.size() && !g.drawnText.get(i).contains(part)) i++;
        assertTrue(i < g.drawnText.size(), part + " not drawn in " + g.drawnText);
        run("mouse " + (g.drawnAt.get(i)[0] + g.drawnText.get(i).length() * 3) + " " + (g.drawnAt.get(i)[1] + 4));
    }

    public static ServerPlayer player(String name) {
        return HOST.player(name);
    }

    /** Everything the player received so far, and clears it. */
    public static List<Object> take(String name) {
        List<Object> r = List.copyOf(player(name).received);
        player(name).received.clear();
        return r;
    }

    /** The text of each message the player received so far (keys with their args), and clears them all. */
    public static List<String> messages(String name) {
        return take(name).stream().filter(o -> o instanceof Component).map(o -> ((Component) o).getString()).collect(Collectors.toList());
    }

    /** The packets of one class the player received so far (everything received is cleared). */
    public static <T> List<T> packets(String name, Class<T> type) {
        return take(name).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
