package jalrorex.farkle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Client-side dice-cup shake timers, keyed by the shaker's {@link UUID}.
 *
 * <p>
 * Each shake runs for {@link #TOTAL_TICKS}: a short {@link #FADE_IN_TICKS fade-in}, a
 * {@link #LOOP_TICKS loop}, and a {@link #FADE_OUT_TICKS fade-out}. When a shake ends,
 * {@link PourPresentation#onShakeDone(UUID)} is notified.
 */
public final class PlayerCupShake {

    /** Ticks to fade the cup in (eased). */
    private static final float FADE_IN_TICKS = 8f;
    /** Ticks to fade the cup out after the loop ends. */
    private static final float FADE_OUT_TICKS = 8f;
    /** Loop-stage length in ticks. */
    private static final int LOOP_TICKS = CupShakeAnimation.defaultLoopTicks();
    /** Total tracked lifetime in ticks. */
    private static final int TOTAL_TICKS = (int) (FADE_IN_TICKS + LOOP_TICKS + FADE_OUT_TICKS);

    // Cup placement relative to the entity.
    private static final float CUP_Y = 1.5f;
    private static final float CUP_FORWARD = 0.0f;
    private static final float CUP_SIDE = 0.35f;
    private static final float CUP_SCALE = 0.7f;
    private static final float CUP_YAW = 0.0f;
    // Local offset applied to the baked cup model after scaling.
    private static final float MODEL_X = -0.5f;
    private static final float MODEL_Y = -0.15f;
    private static final float MODEL_Z = -0.5f;

    /** Active shakers: UUID -> elapsed ticks since the shake started. */
    private static final Map<UUID, Shake> ACTIVE = new HashMap<>();

    private PlayerCupShake() {
    }

    public static void clearAll() {
        ACTIVE.clear();
    }

    /** Start the shake for the seat's occupant. Plays the world sound once for others. */
    public static void begin(FarkleTable table, Seat rollingSeat) {
        begin(table, rollingSeat, false);
    }

    /** Start (or restart) the shake for the seat's occupant. Plays the world sound once for others. */
    public static void begin(FarkleTable table, Seat rollingSeat, boolean restart) {
        if (table == null || rollingSeat == null)
            return;
        UUID id = table.driver().occupant(rollingSeat);
        if (id == null)
            return;
        // This is read before the put, so the sound decision reflects whether a shake was already
        // running.
        boolean alreadyActive = ACTIVE.containsKey(id);
        if (!restart && alreadyActive)
            return;
        // A restart resets the timer to zero. Otherwise the player's shake keeps running.
        ACTIVE.put(id, new Shake(0));
        // Skip the world sound if this is a restart for an already-shaking player.
        if (!alreadyActive) {
            playWorldSound(id);
        }
    }

    /** Start the shake for the seat's occupant. Plays the world sound once for others. */
    public static void begin(BlockPos deskPos, FarkleTable table, Seat rollingSeat) {
        // deskPos is ignored here. This overload never restarts a running shake.
        begin(table, rollingSeat, false);
    }

    /** Start (or restart) the shake for the seat's occupant. Plays the world sound once for others. */
    public static void begin(BlockPos deskPos, FarkleTable table, Seat rollingSeat, boolean restart) {
        begin(table, rollingSeat, restart);
    }

    /** Whether the shake for {@code id} is active. */
    public static boolean isActive(UUID id) {
        // A null id never has a shake, because begin returns before putting a null occupant.
        return id != null && ACTIVE.containsKey(id);
    }

    /** Interpolated elapsed ticks since the shake started (0 if inactive). */
    public static float age(UUID id, float partialTicks) {
        Shake s = ACTIVE.get(id);
        if (s == null)
            return 0f;
        // The whole-tick count plus the partial tick gives smooth motion between ticks. For
        // example, 3 ticks at partial 0.5 gives 3.5.
        return s.ticks + partialTicks;
    }

    /**
     * Fade factor in [0,1]: eases in over {@link #FADE_IN_TICKS fade-in}, holds 1 through
     * the loop, and eases out over {@link #FADE_OUT_TICKS fade-out}.
     */
    public static float fade(UUID id, float partialTicks) {
        float age = age(id, partialTicks);
        if (age <= 0f)
            return 0f;
        if (age < FADE_IN_TICKS) {
            float t = age / FADE_IN_TICKS;
            // Quadratic ease-out. At age 4, t is 0.5 and the fade is 0.75.
            return 1f - (1f - t) * (1f - t);
        }
        float fadeOutStart = FADE_IN_TICKS + LOOP_TICKS;
        if (age < fadeOutStart)
            return 1f;
        // The clamp keeps the fade at or above zero. Since the entry is removed once ticks reaches
        // TOTAL_TICKS, age stays below the total.
        float t = Mth.clamp((age - fadeOutStart) / FADE_OUT_TICKS, 0f, 1f);
        // Quadratic ease-in toward zero. Halfway through the fade-out, the fade is 1 - 0.25 =
        // 0.75.
        return 1f - (t * t);
    }

    // --- client tick -------------------------------------------------------------------------

    public static void tick() {
        if (ACTIVE.isEmpty())
            return;
        Iterator<Map.Entry<UUID, Shake>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Shake> entry = it.next();
            Shake s = entry.getValue();
            // A shake lasts TOTAL_TICKS tick() calls after begin, counting from 0.
            s.ticks++;
            if (s.ticks >= TOTAL_TICKS) {
                // Iterator.remove avoids a ConcurrentModificationException during the loop.
                // Removing before the callback means the shaker already reads as inactive there.
                it.remove();
                PourPresentation.onShakeDone(entry.getKey());
            }
        }
    }

    // --- cup rendering -----------------------------------------------------------------------

    /**
     * Submits the shaking cup for non-player living shakers on NeoForge's
     * {@link SubmitCustomGeometryEvent custom-geometry submit} list.
     */
    public static void submit(SubmitCustomGeometryEvent event) {
        if (ACTIVE.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState cam = event.getLevelRenderState().cameraRenderState;
        Vec3 camPos = cam.pos;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        ItemModelResolver itemModelResolver = mc.getItemModelResolver();
        // The cup model is resolved once per frame and reused for every shaker.
        ItemStack stack = new ItemStack(ModFarkle.DICE_CUP.get());
        ItemStackRenderState state = new ItemStackRenderState();
        itemModelResolver.updateForTopItem(state, stack, ItemDisplayContext.NONE, mc.level, null, 0);
        // With an empty model state there is nothing to draw for anyone.
        if (state.isEmpty())
            return;

        // Players are skipped here; only other living shakers get the cup submitted.
        for (UUID id : ACTIVE.keySet()) {
            Entity entity = findEntity(id);
            // Players, dead entities and ids not found on the client are skipped.
            if (!(entity instanceof LivingEntity living) || living instanceof Player || !living.isAlive())
                continue;
            float fade = fade(id, pt);
            // A nearly transparent cup is not submitted.
            if (fade <= 0.001f)
                continue;
            float age = age(id, pt);
            // Tilt around X and roll around Z at different rates.
            float xRot = Mth.sin(age * 0.65f) * 6.0f * fade;
            float zRot = Mth.sin(age * 0.9f) * 14.0f * fade;
            // Small vertical bob at a slightly different rate than the rotations.
            float yBob = Mth.sin(age * 1.1f) * 0.04f * fade;
            // Position and body yaw are interpolated with the partial tick so the cup tracks the
            // entity between ticks.
            double ex = Mth.lerp(pt, living.xo, living.getX());
            double ey = Mth.lerp(pt, living.yo, living.getY());
            double ez = Mth.lerp(pt, living.zo, living.getZ());
            float yaw = Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot);
            // Light is sampled at cup height rather than at the feet.
            int light = LevelRenderer.getLightCoords(mc.level, BlockPos.containing(ex, ey + CUP_Y, ez));

            poseStack.pushPose();
            // The pose stack is camera-relative, so the camera position is subtracted.
            poseStack.translate(ex - camPos.x, ey - camPos.y + CUP_Y + yBob, ez - camPos.z);
            // Face the body yaw.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw + CUP_YAW));
            // Hand placement.
            poseStack.translate(CUP_SIDE, CUP_FORWARD, 0.0f);
            // Shake rotation.
            poseStack.mulPose(Axis.XP.rotationDegrees(xRot));
            poseStack.mulPose(Axis.ZP.rotationDegrees(zRot));
            // Scale + local model offset.
            poseStack.scale(CUP_SCALE, CUP_SCALE, CUP_SCALE);
            // This comes after the scale, so the offset is in scaled units: -0.5 × 0.7 = -0.35
            // blocks.
            poseStack.translate(MODEL_X, MODEL_Y, MODEL_Z);
            // The shared render state is submitted once per entity. The push/pop keeps each
            // entity's transforms separate.
            state.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    private static void playWorldSound(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null)
            return;
        // Don't play the world sound for the local player.
        if (mc.player.getUUID().equals(id))
            return;
        Entity entity = findEntity(id);
        // Without a loaded entity there is nothing to attach the sound to.
        if (entity == null)
            return;
        DeskSfxClient.play(entity, ModFarkle.DICE_CUP_DANCE.get(), 1f, 1f);
    }

    /**
     * Resolves the entity by {@code id} in the client level: first the id lookup, then the
     * renderable entities, then the level's players.
     */
    private static Entity findEntity(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || id == null)
            return null;
        // The direct id lookup comes first, then linear scans of rendered entities and players.
        Entity e = mc.level.getEntity(id);
        if (e != null)
            return e;
        for (Entity candidate : mc.level.entitiesForRendering())
            if (candidate.getUUID().equals(id))
                return candidate;
        for (Player p : mc.level.players())
            if (p.getUUID().equals(id))
                return p;
        return null;
    }

    private static final class Shake {
        /**
         * Changed in place by tick(); a new Shake is only created on begin.
         */
        private int ticks;

        private Shake(int ticks) {
            this.ticks = ticks;
        }
    }
}
