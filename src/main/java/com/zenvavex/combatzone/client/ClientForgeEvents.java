/*
 * Client-side Forge event handlers that change the interface according to the mod's config flags.
 * They hide several vanilla HUD overlays, turn mouse scrolling into a wrapping six-step index, and
 * add a rank prefix to player name tags. They also swap in a custom title screen, background and
 * buttons on the options, world-select and multiplayer screens. Each handler reads static flags
 * from CombatZoneConfig and GameManager when its event fires, so a changed flag applies at the
 * next event. In the arena, other teams' name tags are hidden, and non-player tags show only while
 * canSee finds an unblocked ray to the entity.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.zenvavex.combatzone.config.CombatZoneConfig;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.game.RankManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "combat_zone", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientForgeEvents {

    /**
     * Key mapping for the voice wheel, in the mod's own key category, with raw keysym code 86 as
     * its default. isVoiceWheelKeyDown reads the key currently bound to this mapping, so a user
     * rebind is picked up.
     */
    public static final KeyMapping VOICE_WHEEL_KEY = new KeyMapping(
            "key.combat_zone.voice_wheel",
            InputConstants.Type.KEYSYM,
            86,
            "key.categories.combat_zone"
    );

    /**
     * Key mapping for achievements, with the same keysym type and category as the voice wheel key
     * but default code 76.
     */
    public static final KeyMapping ACHIEVEMENT_KEY = new KeyMapping(
            "key.combat_zone.achievements",
            InputConstants.Type.KEYSYM,
            76,
            "key.categories.combat_zone"
    );

    /**
     * Reports whether the voice wheel key is physically held now. Keysym and mouse bindings are
     * polled through GLFW with the window handle, and scancode or any other type falls back to the
     * mapping's own m_90857_ state. Returns false when the client, the object supplying the
     * handle, or the bound key is null, or when the key code is negative, which is not a usable
     * GLFW key or button index.
     */
    public static boolean isVoiceWheelKeyDown() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) return false;
        long window = mc.m_91268_().m_85439_();
        InputConstants.Key key = VOICE_WHEEL_KEY.getKey();
        if (key == null) return false;
        int code = key.m_84873_();
        if (code < 0) return false;
        
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(window, code);
        } else if (key.m_84868_() == InputConstants.Type.MOUSE) {
            // Mouse bindings use the GLFW button index as their code, so the raw button state is
            // compared against GLFW_PRESS.
            return GLFW.glfwGetMouseButton(window, code) == GLFW.GLFW_PRESS;
        } else if (key.m_84868_() == InputConstants.Type.SCANCODE) {
            return VOICE_WHEEL_KEY.m_90857_();
        }
        return VOICE_WHEEL_KEY.m_90857_(); // fallback
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Scrolling is intercepted only with the modern HUD on, no screen open in f_91080_ and
        // f_91074_ present. Otherwise the event passes through untouched.
        if (CombatZoneConfig.useModernHud && mc.f_91080_ == null && mc.f_91074_ != null) {
            double delta = event.getScrollDelta();
            if (delta != 0) {
                // Cancelling stops the default scroll handling, so only the index written below
                // takes effect.
                event.setCanceled(true);
                // Only the sign of the delta counts, so one event moves at most one step however
                // far the wheel turned.
                int dir = (int) Math.signum(delta);
                int current = mc.f_91074_.m_150109_().f_35977_;
                
                int next;
                if (current > 5) {
                    // Selection is outside slots 0-5. Scrolling up goes to 5, scrolling down goes to 0.
                    next = (dir > 0) ? 5 : 0;
                } else {
                    // A positive delta lowers the index, and the result wraps inside 0 to 5. For
                    // example, current 0 with dir +1 gives -1, which wraps to 5, and current 5
                    // with dir -1 gives 6, which wraps to 0.
                    next = current - dir;
                    if (next < 0) {
                        next = 5;
                    } else if (next > 5) {
                        next = 0;
                    }
                }
                mc.f_91074_.m_150109_().f_35977_ = next;
            }
        }
    }

    /**
     * Two independent checks run here, so either one, or both, may cancel the overlay. The six
     * listed vanilla overlays are hidden whenever the modern HUD flag is set, and the player list
     * is hidden while GameManager reports the client in an arena.
     */
    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiOverlayEvent.Pre event) {
        if (CombatZoneConfig.useModernHud) {
            ResourceLocation id = event.getOverlay().id();
            if (id.equals(VanillaGuiOverlay.HOTBAR.id())
                    || id.equals(VanillaGuiOverlay.PLAYER_HEALTH.id())
                    || id.equals(VanillaGuiOverlay.ARMOR_LEVEL.id())
                    || id.equals(VanillaGuiOverlay.FOOD_LEVEL.id())
                    || id.equals(VanillaGuiOverlay.EXPERIENCE_BAR.id())
                    || id.equals(VanillaGuiOverlay.POTION_ICONS.id())) {
                event.setCanceled(true);
            }
        }

        if (event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id())) {
            if (GameManager.isClientInArena()) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Runs at highest priority, so its DENY result or replaced content is set before
     * lower-priority listeners handle the event. In the arena, tags of players on other teams are
     * denied and the method returns before any formatting. Every other player tag gets a rank
     * prefix built from RankManager's client-side XP. Non-player living entities in the arena lose
     * their tag whenever canSee fails.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderNameTag(RenderNameTagEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof Player player) {
            if (GameManager.isClientInArena()) {
                if (!GameManager.isSameTeam(player)) {
                    event.setResult(Event.Result.DENY);
                    return;
                }
            }

            int xp = RankManager.getClientXp(player.m_20148_());
            RankManager.RankInfo info = RankManager.getRankInfo(xp);

            Component currentName = event.getContent();
            // Builds a dark '[' with the §8 code, then the level text and short rank name in the
            // rank colour, then a dark '] ', and finally the existing content. For level 12 this
            // reads '[Lv.12 <short name>] <name>'.
            Component formattedName = Component.m_237113_("§8[")
                    .m_7220_(Component.m_237113_(info.color + "Lv." + info.level + " "))
                    .m_7220_(info.getShortNameComponent().m_6881_().m_130940_(info.color))
                    .m_7220_(Component.m_237113_("§8] "))
                    .m_7220_(currentName);
            
            event.setContent(formattedName);
        } else if (GameManager.isClientInArena() && entity instanceof LivingEntity) {
            if (!canSee(entity)) {
                event.setResult(Event.Result.DENY);
            }
        }
    }

    /**
     * Casts a block ray between the m_20299_ positions (partial tick 1.0) of f_91074_ and the
     * target, using visual block shapes and ignoring fluids. Only a MISS, meaning no block hit in
     * between, counts as visible. Returns false when f_91073_ or f_91074_ is null, which hides
     * those tags.
     */
    private static boolean canSee(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        Vec3 start = mc.f_91074_.m_20299_(1.0F);
        Vec3 end = entity.m_20299_(1.0F);
        BlockHitResult result = mc.f_91073_.m_45547_(new ClipContext(start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        return result.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * With useCustomMenu on, a TitleScreen being opened is replaced by CustomMainMenuScreen. With
     * it off, a CustomMainMenuScreen being opened is replaced by a plain TitleScreen. The extra
     * instanceof check keeps an opening CustomMainMenuScreen from being swapped for another new
     * one.
     */
    @SubscribeEvent
    public static void onGuiOpen(ScreenEvent.Opening event) {
        Screen screen = event.getScreen();
        if (CombatZoneConfig.useCustomMenu) {
            // Replace the vanilla title screen when the custom menu is enabled
            if (screen instanceof TitleScreen && !(screen instanceof CustomMainMenuScreen)) {
                event.setNewScreen(new CustomMainMenuScreen());
            }
        } else {
            if (screen instanceof CustomMainMenuScreen) {
                event.setNewScreen(new TitleScreen());
            }
        }
    }

    /**
     * Paired with onBackgroundRender. This draws before the target screen renders, and that
     * handler draws again right after the screen's own background, painting over it.
     */
    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        if (CombatZoneConfig.useModernBackground && isBackgroundTarget(screen)) {
            drawModernBackground(event.getGuiGraphics(), screen);
        }
    }

    @SubscribeEvent
    public static void onBackgroundRender(ScreenEvent.BackgroundRendered event) {
        if (CombatZoneConfig.useModernBackground && isBackgroundTarget(event.getScreen())) {
            drawModernBackground(event.getGuiGraphics(), event.getScreen());
        }
    }

    /**
     * Resets the shader colour to opaque white so an earlier tint isn't applied to the texture. It
     * then stretches the background over the screen by passing the f_96543_ by f_96544_ size as
     * both the drawn region and the texture size. Last, it darkens everything with a black fill
     * whose alpha is 0xBB, 187 of 255 or about 73%.
     */
    private static void drawModernBackground(GuiGraphics guiGraphics, Screen screen) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        int w = screen.f_96543_;
        int h = screen.f_96544_;
        
        // Background texture stretched over the whole screen
        guiGraphics.m_280163_(CustomMainMenuScreen.BACKGROUND, 0, 0, 0.0F, 0.0F, w, h, w, h);
        
        // Dark overlay on top of the background
        guiGraphics.m_280509_(0, 0, w, h, 0xBB000000);
    }

    /**
     * Every OptionsScreen gets a 20x20 gear button that opens CombatZoneSettingsScreen with the
     * options screen as its parent, even when modern buttons are off. It sits at x = width/2 + 158
     * and y = height/6 + 114, so a 854x480 screen puts it at (585, 194). With useModernButtons on,
     * each plain Button on a target screen is replaced in place by a ModernButton.
     */
    @SubscribeEvent
    public static void onScreenInitPost(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();

        if (screen instanceof OptionsScreen) {
            event.addListener(Button.m_253074_(Component.m_237113_("⚙"), b -> {
                Minecraft.m_91087_().m_91152_(new CombatZoneSettingsScreen(screen));
            }).m_252987_(screen.f_96543_ / 2 + 158, screen.f_96544_ / 6 + 120 - 6, 20, 20).m_253136_());
        }

        if (!CombatZoneConfig.useModernButtons) return;
        
        if (isButtonTarget(screen)) {
            // Iterates over a copy, because removeListener and addListener change the event's live
            // list inside the loop.
            List<GuiEventListener> listeners = new ArrayList<>(event.getListenersList());
            for (int i = 0; i < listeners.size(); i++) {
                GuiEventListener listener = listeners.get(i);
                if (listener instanceof Button oldBtn && !(oldBtn instanceof CustomMainMenuScreen.ModernButton)) {
                    String className = oldBtn.getClass().getName().toLowerCase();
                    // Buttons whose class name contains any of these substrings, and every
                    // ImageButton, are left in place with their own rendering.
                    boolean isModdedOrLock = className.contains("essential") || className.contains("forge") || 
                                             className.contains("modmenu") || className.contains("lock");
                    
                    if (!isModdedOrLock && !(oldBtn instanceof ImageButton)) {
                        // The new button copies position, width, height and message from the old
                        // one, and gets the loop index i as its sixth argument. Its press handler
                        // calls m_5691_ on the old button, so the original action still runs.
                        CustomMainMenuScreen.ModernButton newBtn = new CustomMainMenuScreen.ModernButton(
                                oldBtn.m_252754_(), oldBtn.m_252907_(), oldBtn.m_5711_(), oldBtn.m_93694_(), oldBtn.m_6035_(), i,
                                b -> oldBtn.m_5691_()
                        ) {
                            @Override
                            public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                                // The screen keeps switching the old button on and off, so each
                                // frame takes its state.
                                this.f_93623_ = oldBtn.f_93623_;
                                super.m_87963_(g, mouseX, mouseY, partialTick);
                            }
                        };
                        // The old button is removed from the screen's listeners but stays
                        // reachable through the new button's press handler and render override.
                        event.removeListener(oldBtn);
                        event.addListener(newBtn);
                    }
                }
            }
        }
    }

    /**
     * Lists the same three screen types as isButtonTarget, but the two methods are separate, so
     * editing one leaves the other unchanged.
     */
    private static boolean isBackgroundTarget(Screen screen) {
        return screen instanceof OptionsScreen ||
               screen instanceof SelectWorldScreen ||
               screen instanceof JoinMultiplayerScreen;
    }

    private static boolean isButtonTarget(Screen screen) {
        return screen instanceof OptionsScreen ||
               screen instanceof SelectWorldScreen ||
               screen instanceof JoinMultiplayerScreen;
    }
}
