/*
 * Runs a client-side camera flythrough while GameManager.getCurrentStatus() returns "STARTING",
 * and drives it from the END phase of each client tick. startIntro picks the first path segment.
 * updateIntro then keeps an invisible, no-gravity ArmorStand alive as the view entity and moves it
 * along the segment. When a segment finishes, pickNewPath chains the next one from the end of the
 * previous one, using the shared static path fields. stopIntro hands the view back to the player,
 * discards the stand and clears the path, so the next start begins fresh.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "combat_zone", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ArenaIntroHandler {
    private static boolean active = false;
    /**
     * Recreated by updateIntro when it is null, fails m_6084_, or belongs to a level other than
     * the current one.
     */
    private static ArmorStand cameraDummy = null;

    private static Vec3 pathStart = null;
    private static Vec3 pathEnd = null;

    private static float startYaw, endYaw;
    private static float startPitch, endPitch;

    /**
     * Fraction of the current segment already covered; pickNewPath resets it to 0.
     */
    private static float pathProgress = 0;
    /**
     * Added to pathProgress each tick; pickNewPath sets it to 1 / segment duration in ticks.
     */
    private static float pathSpeed = 0.005f;
    /**
     * Index of the waypoint the current segment ends at.
     */
    private static int waypointIndex = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a level or player there is nothing to render from, so a running intro is torn
        // down at once.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            if (active) stopIntro(mc);
            return;
        }

        // The flythrough runs while the join countdown runs and ends when the match starts.
        boolean shouldBeActive = "STARTING".equals(GameManager.getCurrentStatus());

        if (shouldBeActive) {
            // startIntro must run before updateIntro so a path exists on the intro's first tick.
            if (!active) startIntro(mc);
            updateIntro(mc);
        } else {
            if (active) stopIntro(mc);
        }
    }

    public static boolean isActive() {
        return active;
    }

    private static void startIntro(Minecraft mc) {
        active = true;
        pickNewPath(mc);
    }

    private static void updateIntro(Minecraft mc) {
        if (cameraDummy == null || !cameraDummy.m_6084_() || cameraDummy.m_9236_() != mc.f_91073_) {
            if (cameraDummy != null) cameraDummy.m_146870_();
            
            cameraDummy = EntityType.f_20529_.m_20615_(mc.f_91073_);
            if (cameraDummy != null) {
                // This start point 20 blocks above the player is overwritten by the path position
                // later on the same tick.
                cameraDummy.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_() + 20, mc.f_91074_.m_20189_());
                cameraDummy.m_6842_(true);
                cameraDummy.m_20242_(true);
                mc.f_91073_.m_7967_(cameraDummy);
            }
        }

        if (mc.m_91288_() != cameraDummy) {
            mc.m_91118_(cameraDummy);
        }

        // These fields take the stand's current pose before it is moved, so they hold the pose
        // from before this tick's step.
        cameraDummy.f_19860_ = cameraDummy.m_146909_();
        cameraDummy.f_19859_ = cameraDummy.m_146908_();
        cameraDummy.f_19854_ = cameraDummy.m_20185_();
        cameraDummy.f_19855_ = cameraDummy.m_20186_();
        cameraDummy.f_19856_ = cameraDummy.m_20189_();

        pathProgress += pathSpeed;
        // For example, with pathSpeed 0.01 the 100th tick reaches 1.0, and that tick already shows
        // the start of the next segment.
        if (pathProgress >= 1.0f) {
            pickNewPath(mc);
        }

        if (pathStart != null && pathEnd != null) {
            // The clamp keeps float overshoot from pushing the stand past pathEnd.
            Vec3 currentPos = pathStart.m_165921_(pathEnd, Math.min(pathProgress, 1.0f));
            cameraDummy.m_6034_(currentPos.f_82479_, currentPos.f_82480_, currentPos.f_82481_);

            float currentYaw = lerpAngle(startYaw, endYaw, Math.min(pathProgress, 1.0f));
            float currentPitch = Mth.m_14179_(Math.min(pathProgress, 1.0f), startPitch, endPitch);
            cameraDummy.m_146922_(currentYaw);
            cameraDummy.m_146926_(currentPitch);
            cameraDummy.m_5616_(currentYaw);
        }
    }

    /**
     * Wraps the difference into [-180, 180) so the turn takes the short way; start 170, end -170
     * gives diff -340, then 20, so pct 0.5 returns 180.
     */
    private static float lerpAngle(float start, float end, float pct) {
        float diff = end - start;
        while (diff < -180) diff += 360;
        while (diff >= 180) diff -= 360;
        return start + diff * pct;
    }

    private static void stopIntro(Minecraft mc) {
        active = false;
        
        // The view is handed back only if the dummy still holds it, so a view entity that other
        // code chose is left alone.
        if (mc.m_91288_() == cameraDummy) {
            mc.m_91118_(mc.f_91074_);
        }

        if (cameraDummy != null) {
            cameraDummy.m_146870_();
            cameraDummy = null;
        }
        
        // A null pathEnd makes the next pickNewPath take the first-segment branch.
        pathStart = null;
        pathEnd = null;
        pathProgress = 0;
        waypointIndex = 0;
    }

    private static void pickNewPath(Minecraft mc) {
        RandomSource rand = mc.f_91073_.f_46441_;
        List<GameData.Waypoint> waypoints = GameManager.getClientWaypoints();

        pathProgress = 0;

        // Waypoint path mode
        if (waypoints != null && !waypoints.isEmpty()) {
            if (pathEnd == null) {
                // First path: run from the first waypoint to the next one
                waypointIndex = 0;
                GameData.Waypoint w1 = waypoints.get(waypointIndex);
                pathStart = new Vec3(w1.x, w1.y, w1.z);
                startYaw = w1.yaw;
                startPitch = w1.pitch;

                // The modulo cycles the route. With a single waypoint, start and end coincide, the
                // distance clamps to 1, and the segment lasts 40 ticks.
                waypointIndex = (waypointIndex + 1) % waypoints.size();
                GameData.Waypoint w2 = waypoints.get(waypointIndex);
                pathEnd = new Vec3(w2.x, w2.y, w2.z);
                endYaw = w2.yaw;
                endPitch = w2.pitch;
            } else {
                // Each later segment starts exactly where the last one ended, at the same angles,
                // so the motion has no jumps.
                pathStart = pathEnd;
                startYaw = endYaw;
                startPitch = endPitch;

                waypointIndex = (waypointIndex + 1) % waypoints.size();
                GameData.Waypoint w = waypoints.get(waypointIndex);
                pathEnd = new Vec3(w.x, w.y, w.z);
                endYaw = w.yaw;
                endPitch = w.pitch;
            }
        } else {
            // Random Mode
            BlockPos p1 = GameManager.getClientPos1();
            BlockPos p2 = GameManager.getClientPos2();

            // A p1 at the origin is treated as unset bounds.
            if (p1 != null && p2 != null && !(p1.m_123341_() == 0 && p1.m_123342_() == 0 && p1.m_123343_() == 0)) {
                pathStart = pathEnd != null ? pathEnd : randomPointInBounds(p1, p2, rand, 15, 30);
                pathEnd = randomPointInBounds(p1, p2, rand, 15, 30);

                Vec3 dir = pathEnd.m_82546_(pathStart);
                startYaw = endYaw;
                // Heading of the move with atan2(-dx, dz): a move toward +z gives 0, and one
                // toward +x gives -90.
                endYaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
                startPitch = 15;
                endPitch = 15;
            } else {
                // Fallback: a short fixed drift 25 blocks above the player.
                pathStart = mc.f_91074_.m_20182_().m_82520_(0, 25, 0);
                pathEnd = pathStart.m_82520_(10, -2, 10);
                startYaw = 0;
                endYaw = 45;
                startPitch = 20;
                endPitch = 20;
            }
        }

        double distance = pathStart.m_82554_(pathEnd);
        if (distance < 1.0) distance = 1.0;

        // Target 0.3 blocks per tick
        float totalTicks = (float) (distance / 0.3);
        totalTicks = Math.max(40, Math.min(600, totalTicks)); // clamp to 40..600 ticks
        pathSpeed = 1.0f / totalTicks;
    }

    /**
     * X and Z are uniform within the bounds. Y lies between minY and maxY above the higher corner;
     * with corner Y values of 64 and 70 it falls in [85, 100).
     */
    private static Vec3 randomPointInBounds(BlockPos p1, BlockPos p2, RandomSource rand, int minY, int maxY) {
        int minX = Math.min(p1.m_123341_(), p2.m_123341_());
        int maxX = Math.max(p1.m_123341_(), p2.m_123341_());
        int minZ = Math.min(p1.m_123343_(), p2.m_123343_());
        int maxZ = Math.max(p1.m_123343_(), p2.m_123343_());
        int baseY = Math.max(p1.m_123342_(), p2.m_123342_());

        double x = minX + rand.m_188500_() * (maxX - minX);
        double z = minZ + rand.m_188500_() * (maxZ - minZ);
        double y = baseY + minY + rand.m_188500_() * (maxY - minY);

        return new Vec3(x, y, z);
    }
}
