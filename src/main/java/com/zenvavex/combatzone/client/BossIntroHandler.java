/*
 * Plays a four-second client camera intro for a boss. startIntro stores the boss entity id and the
 * player's current angles, starts an 80-tick countdown and passes the enemy stats to GameManager.
 * The tick handler counts down and ends the intro. Meanwhile the camera-angle and FOV handlers
 * share the same three phases: ticks 80→60 ease from the stored angles toward the boss and narrow
 * the FOV toward 50, ticks 60→20 hold, and ticks 20→0 ease back.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameManager;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "combat_zone", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BossIntroHandler {
    private static int introTicks = 0;
    /**
     * -1 means no boss is targeted; onCameraSetup then leaves the angles untouched.
     */
    private static int bossEntityId = -1;
    private static float startYaw, startPitch;
    private static boolean active = false;

    /**
     * If no player exists, startYaw and startPitch keep their values from an earlier intro.
     */
    public static void startIntro(int entityId, String typeId, String name, float health, float damage, float armor, float speed) {
        bossEntityId = entityId;
        introTicks = 80;
        active = true;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            startYaw = mc.f_91074_.m_146908_();
            startPitch = mc.f_91074_.m_146909_();
        }
        // The name is wrapped in fixed prefix and suffix strings before it is passed on.
        GameManager.handleNewEnemyPacket(typeId, "§4§k||§r §c§l" + name + " §4§k||§r", health, damage, armor, speed);
    }

    public static boolean isActive() {
        return active;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && active) {
            // Only END-phase ticks count, so 80 ticks from startIntro the intro clears itself and
            // drops the boss id.
            introTicks--;
            if (introTicks <= 0) {
                active = false;
                bossEntityId = -1;
            }
        }
    }

    @SubscribeEvent
    public static void onCameraSetup(ViewportEvent.ComputeCameraAngles event) {
        if (active && bossEntityId != -1) {
            Minecraft mc = Minecraft.m_91087_();
            // If the entity is not in the client level the lookup yields null, and the camera is
            // not overridden that frame.
            Entity boss = mc.f_91073_.m_6815_(bossEntityId);
            if (boss != null && mc.f_91074_ != null) {
                // Calculate direction to boss from player
                Vec3 bossPos = boss.m_20299_(mc.m_91296_());
                Vec3 playerPos = mc.f_91074_.m_20299_(mc.m_91296_());
                Vec3 dir = bossPos.m_82546_(playerPos);
                dir.m_82553_();

                float targetYaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
                // The pitch is negative when the boss is above the player, because dy is negated.
                float targetPitch = (float) Math.toDegrees(Math.atan2(-dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));

                // Sweep toward the boss over the first 20 ticks, hold for 40, sweep back over the last 20
                float t;
                if (introTicks > 60) {
                    // Sweep toward boss (ticks 80 to 60)
                    t = (20.0f - (introTicks - 60)) / 20.0f;
                    t = (float) Math.sin(t * Math.PI / 2.0);
                } else if (introTicks > 20) {
                    // Hold (ticks 60 to 20)
                    t = 1.0f;
                } else {
                    // Sweep back to the player's view (ticks 20 to 0)
                    t = introTicks / 20.0f;
                    t = (float) Math.sin(t * Math.PI / 2.0);
                }

                // Interpolation starts from the angles captured in startIntro, not from the
                // player's live angles.
                float yaw = bossLerpAngle(startYaw, targetYaw, t);
                float pitch = bossLerp(startPitch, targetPitch, t);

                event.setYaw(yaw);
                event.setPitch(pitch);
            }
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (active) {
            float t;
            if (introTicks > 60) {
                // Zoom in to boss
                t = (20.0f - (introTicks - 60)) / 20.0f;
                t = (float) Math.sin(t * Math.PI / 2.0);
            } else if (introTicks > 20) {
                // Zoomed in on boss
                t = 1.0f;
            } else {
                // Zoom back
                t = introTicks / 20.0f;
                t = (float) Math.sin(t * Math.PI / 2.0);
            }

            // Blends from the FOV the event already holds toward 50, so t = 1 gives exactly 50.
            double fov = bossLerp((float) event.getFOV(), 50.0f, t);
            event.setFOV(fov);
        }
    }

    private static float bossLerp(float start, float end, float t) {
        return start + t * (end - start);
    }

    private static float bossLerpAngle(float start, float end, float t) {
        // The double modulo maps negative remainders into range. For start 350 and end 10: -160 %
        // 360 = -160, plus 360 is 200, % 360 is 200, minus 180 gives 20, a short right turn.
        float diff = ((end - start + 180.0f) % 360.0f + 360.0f) % 360.0f - 180.0f;
        return start + t * diff;
    }
}
