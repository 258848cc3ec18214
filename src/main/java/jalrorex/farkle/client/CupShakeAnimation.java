/*
 * Drives the cup's lift-and-shake animation on the client as one shared state machine that moves
 * from IDLE through FADE_IN, LOOP and FADE_OUT back to IDLE, one step per tick() call. Rendering
 * code calls sample() each frame, and sample() blends between ticks with partialTick. A dance
 * sound starts when playOnce is given a bounded loop. It is stopped by stop(), by cancel() and by
 * any later playOnce. The onFinished callback runs at most once, at the end of the fade-out, and
 * cancel() discards it.
 */
package jalrorex.farkle.client;

import jalrorex.farkle.ModFarkle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

/** Client-side cup lift/shake animation with fade in and fade out. */
public final class CupShakeAnimation {
    public enum Phase {
        IDLE,
        FADE_IN,
        LOOP,
        FADE_OUT
    }

    public static final CupShakeAnimation INSTANCE = new CupShakeAnimation();

    /**
     * Both fade lengths are in ticks, and fadeAmount divides by them to get a 0..1 progress value.
     */
    private static final float FADE_IN_TICKS = 8f;
    private static final float FADE_OUT_TICKS = 8f;
    private static final int DEFAULT_LOOP_TICKS = 24;

    private Phase phase = Phase.IDLE;
    private float phaseTicks;
    private float loopTime;
    /**
     * A value of -1 or any other negative means LOOP never ends by itself, so only stop() or
     * cancel() can leave it.
     */
    private int loopTargetTicks = -1;
    private Runnable onFinished;
    private SoundInstance danceSound;

    private CupShakeAnimation() {}

    public Phase phase() {
        return phase;
    }

    public boolean isActive() {
        return phase != Phase.IDLE;
    }

    /**
     * Fades in, shakes for {@code loopTicks}, then fades out.
     * A negative {@code loopTicks} loops until {@link #stop()} is called.
     */
    public void playOnce(int loopTicks, Runnable onFinished) {
        loopTargetTicks = loopTicks;
        this.onFinished = onFinished;
        phase = Phase.FADE_IN;
        phaseTicks = 0;
        loopTime = 0;
        // An endless loop plays no dance sound at all, and any sound left from an earlier call is
        // stopped.
        if (loopTicks >= 0) {
            playDanceSound();
        } else {
            stopDanceSound();
        }
    }

    public void stop() {
        // In FADE_OUT or IDLE this does nothing, so a running fade-out is not restarted. The
        // pending onFinished still runs when the fade-out ends.
        if (phase == Phase.FADE_IN || phase == Phase.LOOP) {
            phase = Phase.FADE_OUT;
            phaseTicks = 0;
            stopDanceSound();
        }
    }

    /**
     * Unlike stop(), this jumps straight to IDLE with no fade-out and never runs the callback.
     */
    public void cancel() {
        phase = Phase.IDLE;
        phaseTicks = 0;
        loopTime = 0;
        loopTargetTicks = -1;
        onFinished = null;
        stopDanceSound();
    }

    public void tick() {
        switch (phase) {
            case FADE_IN -> {
                phaseTicks += 1f;
                if (phaseTicks >= FADE_IN_TICKS) {
                    phase = Phase.LOOP;
                    phaseTicks = 0;
                    loopTime = 0;
                }
            }
            case LOOP -> {
                loopTime += 1f;
                // For example, with loopTicks 24 the LOOP phase lasts 24 tick() calls. With
                // loopTicks 0 it lasts one tick.
                if (loopTargetTicks >= 0 && loopTime >= loopTargetTicks) {
                    phase = Phase.FADE_OUT;
                    phaseTicks = 0;
                }
            }
            case FADE_OUT -> {
                phaseTicks += 1f;
                if (phaseTicks >= FADE_OUT_TICKS) {
                    phase = Phase.IDLE;
                    phaseTicks = 0;
                    loopTime = 0;
                    loopTargetTicks = -1;
                    // The callback is cleared before it runs, so a callback that calls playOnce
                    // keeps its new callback instead of having it wiped.
                    Runnable finished = onFinished;
                    onFinished = null;
                    if (finished != null) {
                        finished.run();
                    }
                }
            }
            default -> {
            }
        }
    }

    public static int defaultLoopTicks() {
        return DEFAULT_LOOP_TICKS;
    }

    private void playDanceSound() {
        // Stopping first means no more than one dance sound is tracked at a time.
        stopDanceSound();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getSoundManager() == null || minecraft.player == null) {
            return;
        }
        // Attach the sound to the local player so it follows them.
        SoundInstance instance = DeskSfxClient.create(minecraft.player, ModFarkle.DICE_CUP_DANCE.get(), 1f, 1f);
        if (instance == null) {
            return;
        }
        danceSound = instance;
        minecraft.getSoundManager().play(instance);
    }

    private void stopDanceSound() {
        if (danceSound == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getSoundManager() != null) {
            minecraft.getSoundManager().stop(danceSound);
        }
        danceSound = null;
    }

    public Pose sample(float partialTick) {
        if (phase == Phase.IDLE) {
            return Pose.HIDDEN;
        }
        float fade = fadeAmount(partialTick);
        // The loop clock moves only in LOOP, so the shake stays frozen during the fades: at 0
        // while fading in, and at its last value while fading out.
        float loop = loopTime + (phase == Phase.LOOP ? partialTick : 0f);
        // At fade 0 the cup is at 0.45 scale and 0.28 lower. At fade 1 it is at full size with no
        // offset, and the shake amplitudes scale with fade the same way.
        float scale = Mth.lerp(fade, 0.45f, 1f);
        float offsetY = Mth.lerp(fade, -0.28f, 0f);
        float offsetZ = Mth.lerp(fade, 0.06f, 0f);
        float shakeZ = Mth.sin(loop * 0.9f) * 14f * fade;
        float shakeX = Mth.sin(loop * 0.65f) * 6f * fade;
        float bobY = Mth.sin(loop * 1.1f) * 0.025f * fade;
        return new Pose(scale, shakeX, shakeZ, offsetY + bobY, offsetZ);
    }

    private float fadeAmount(float partialTick) {
        return switch (phase) {
            case IDLE -> 0f;
            // For example, phaseTicks 4 with partialTick 0 gives t = 0.5 and easeOut(0.5) = 0.75.
            case FADE_IN -> easeOut(Mth.clamp((phaseTicks + partialTick) / FADE_IN_TICKS, 0f, 1f));
            case LOOP -> 1f;
            // Here t = 0.5 gives 1 - 0.25 = 0.75, so the cup shrinks slowly at first and then
            // faster.
            case FADE_OUT -> 1f - easeIn(Mth.clamp((phaseTicks + partialTick) / FADE_OUT_TICKS, 0f, 1f));
        };
    }

    private static float easeOut(float t) {
        return 1f - (1f - t) * (1f - t);
    }

    private static float easeIn(float t) {
        return t * t;
    }

    /**
     * sample() fills rotXDeg with up to ±6 and rotZDeg with up to ±14, each scaled by fade.
     */
    public record Pose(float scale, float rotXDeg, float rotZDeg, float offsetY, float offsetZ) {
        public static final Pose HIDDEN = new Pose(0f, 0f, 0f, 0f, 0f);
    }
}
