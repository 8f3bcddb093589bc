// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.Locale;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;

/** The one client: window, font, options, player, level, open screen, toasts; tasks run at once. */
public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac"); // ON_OSX
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new ForgeGui(this); // gui
    public final Options f_91066_ = new Options();
    public final MouseHandler f_91067_ = new MouseHandler();
    public ClientLevel f_91073_; // level
    public LocalPlayer f_91074_; // player
    public Screen f_91080_; // screen
    /** Stand-in: the integrated server while the host plays single player, set by the host. */
    public IntegratedServer singleplayerServer;
    /** Stand-in: the connection (tab list) while in a world, set by the host. */
    public ClientPacketListener connection;
    /** Stand-in: set by m_91395_ (stop, the quit button). */
    public volatile boolean stopped;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ToastComponent toasts = new ToastComponent(this);
    private Entity cameraEntity;
    private static final Minecraft instance = new Minecraft();

    private Minecraft() {}

    public static Minecraft m_91087_() { return instance; }

    @Override public void execute(Runnable r) { r.run(); }

    public boolean m_91091_() { return singleplayerServer != null; }
    public IntegratedServer m_91092_() { return singleplayerServer; }
    public ClientPacketListener m_91403_() { return connection; }
    public boolean m_91104_() { return singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_(); }
    public TextureManager m_91097_() { return textureManager; }
    public LanguageManager m_91102_() { return languageManager; }
    public SoundManager m_91106_() { return soundManager; }
    public ToastComponent m_91300_() { return toasts; }
    public Window m_91268_() { return window; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public void m_91118_(Entity e) { cameraEntity = e; }
    public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    /** Partial tick: the host draws at tick boundaries. */
    public float m_91296_() { return 0.0F; }
    public void m_91395_() { stopped = true; }

    /**
     * Opens a screen (null closes it; with no level that shows the title screen). ScreenEvent.Opening
     * may swap or cancel it; the old screen is removed, the new one initialised at the GUI-scaled size.
     */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            screen = event.getNewScreen();
        }
        Screen old = f_91080_;
        if (old != null && old != screen) old.removed();
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.m_85445_(), window.m_85446_());
    }

    /** Stand-in: draws the open screen as a frame does (ScreenEvent.Render.Pre, then render at the mouse), returning what was drawn. */
    public GuiGraphics renderScreen() {
        GuiGraphics g = new GuiGraphics();
        if (f_91080_ != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(f_91080_, g))) {
            int mx = (int) (f_91067_.xpos * window.m_85445_() / window.m_85441_());
            int my = (int) (f_91067_.ypos * window.m_85446_() / window.m_85442_());
            f_91080_.m_88315_(g, mx, my, m_91296_());
        }
        return g;
    }
}
