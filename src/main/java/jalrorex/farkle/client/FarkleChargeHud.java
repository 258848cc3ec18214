/*
 * Runs the client side of a timed charge roll. An open message creates one bar session for a desk.
 * The local roller's key press starts a wall-clock timer and tells the server. Release or the time
 * limit ends the hold and sends the held milliseconds. Other players' bars start moving on a shake
 * start at their desk and end on the server's close. All state sits in static fields shared by the
 * input, tick and render callbacks, and after a hold the grade appears as an animated icon for a
 * grade-specific number of ticks, independent of any session.
 */
package jalrorex.farkle.client;

import java.util.UUID;

import jalrorex.farkle.game.ChargeBar;
import jalrorex.farkle.network.FarkleChargeClosePayload;
import jalrorex.farkle.network.FarkleChargeInputPayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Client HUD for a charge roll. The timing model lives in {@link ChargeBar}; this class owns
 * the session, the key input and the drawing.
 */
public final class FarkleChargeHud {
    /**
     * The bar is 182 GUI pixels wide, centred horizontally, with its top at 58% of the screen
     * height.
     */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final float BAR_Y = 0.58F;

    private static final int ICON_W = 128;
    private static final int ICON_H = 40;
    // Right-anchored: distance of the icon's right edge from the screen's right edge.
    private static final int ICON_RIGHT = 44;
    private static final int ICON_TOP = 32;

    /**
     * Boss bar sprites are reused for the bar background and for one colour per grade segment.
     */
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("boss_bar/white_background");
    private static final Identifier BAD = Identifier.withDefaultNamespace("boss_bar/red_progress");
    private static final Identifier NORMAL = Identifier.withDefaultNamespace("boss_bar/blue_progress");
    private static final Identifier GOOD = Identifier.withDefaultNamespace("boss_bar/green_progress");
    private static final Identifier PERFECT = Identifier.withDefaultNamespace("boss_bar/yellow_progress");
    private static final Identifier ICON_BAD =
            Identifier.fromNamespaceAndPath("farkle", "textures/gui/charge/bad.png");
    private static final Identifier ICON_NORMAL =
            Identifier.fromNamespaceAndPath("farkle", "textures/gui/charge/normal.png");
    private static final Identifier ICON_GOOD =
            Identifier.fromNamespaceAndPath("farkle", "textures/gui/charge/good.png");
    private static final Identifier ICON_PERFECT =
            Identifier.fromNamespaceAndPath("farkle", "textures/gui/charge/perfect.png");

    /**
     * Only one bar exists at a time: open replaces it, and close, finish or clear set it back to
     * null.
     */
    private static Session session;
    // Set when a hold ended while the key is still down; presses are ignored until release.
    private static boolean awaitKeyUp;
    // Desk of the last hold this client finished; the server's close for it ends the roller's own bar.
    private static BlockPos releasedDesk;
    // Last grade, shown as an icon after the session ends.
    private static ChargeBar.Grade lingerGrade;
    /**
     * Ticks left for the grade icon; tick counts it down and clears the grade at zero.
     */
    private static int lingerTicks;
    // Total ticks the current grade icon is shown; used to derive its animation age.
    private static int lingerSpan;
    /**
     * Length in ticks of the closing phase at the end of each icon's span, in which it shrinks and
     * drifts right.
     */
    private static final float OUTRO_TICKS = 5.0F;

    private FarkleChargeHud() {
    }

    /**
     * Builds the layout from the fixed grade zones plus the server's island and perfect point.
     * Only the roller's own client can control the bar, and any lingering icon is dropped so it
     * can't overlap the new bar.
     */
    public static void open(FarkleChargeOpenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        UUID self = mc.player == null ? null : mc.player.getUUID();
        boolean controllable =
                self != null && self.equals(payload.roller());
        session = new Session(
                payload.pos(),
                ChargeBar.layout(
                        ChargeBar.LEFT_BAD,
                        ChargeBar.RIGHT_BAD,
                        ChargeBar.GOOD,
                        ChargeBar.PERFECT,
                        payload.island(),
                        payload.perfectAt()),
                controllable);
        lingerGrade = null;
        lingerTicks = 0;
        lingerSpan = 0;
    }

    /** Starts the needle on bars of players who are not rolling. */
    public static void onShakeStart(BlockPos pos) {
        if (session == null || pos == null || !session.pos.equals(pos)) return;
        // The roller's needle is started by press, and a needle that is already running keeps its
        // start time.
        if (session.controllable || session.holding) return;
        session.holding = true;
        session.holdStartNs = System.nanoTime();
    }

    public static void close(FarkleChargeClosePayload payload) {
        if (payload == null) return;
        BlockPos pos = payload.pos();
        ChargeBar.Grade grade = payload.grade();
        // With a session, the close is the roller's own when it matches this desk and is
        // controllable. Without one, it is own when it targets the desk this client last released,
        // because finish has already nulled the session.
        boolean closesOwn = session != null
                ? session.pos.equals(pos) && session.controllable : pos.equals(releasedDesk);
        if (session != null && session.pos.equals(pos)) {
            // A server close during a local hold leaves the key down, so the next press must wait
            // for a release.
            if (session.holding && session.controllable) awaitKeyUp = true;
            session = null;
        }

        // An own close still shows its grade if the local icon has already expired, e.g. a close
        // arriving more than 18 ticks after a BAD grade.
        if (grade != null) {
            // The roller already showed its grade locally; don't animate it twice.
            if (!closesOwn || lingerGrade == null) showLinger(grade);
        }
    }

    public static void close(BlockPos pos) {
        close(FarkleChargeClosePayload.cancel(pos));
    }

    /**
     * releasedDesk is kept, so a later close for that desk still counts as the roller's own.
     */
    public static void clear() {
        session = null;
        awaitKeyUp = false;
        lingerGrade = null;
        lingerTicks = 0;
        lingerSpan = 0;
    }

    public static boolean active(BlockPos pos) {
        // By operator precedence the awaitKeyUp term stands alone, so while an ended hold's key is
        // still down this is true for any desk.
        return session != null && session.controllable && session.pos.equals(pos) || awaitKeyUp;
    }

    public static void press() {
        if (awaitKeyUp) return;

        Session current = session;
        // Spectator bars, a missing session and presses during a running hold are all ignored.
        if (current == null || !current.controllable || current.holding) return;
        current.holding = true;
        current.holdStartNs = System.nanoTime();
        PourPresentation.beginCharge(current.pos);
        // The begin message carries zero; the held duration is sent later by finish.
        send(current.pos, true, 0);
    }

    public static void release() {
        Session current = session;
        // Key-up ends the hold with keyStillDown false. awaitKeyUp is cleared even when nothing
        // was finished, so the next press works.
        if (current != null && current.controllable && current.holding) finish(current, false);
        awaitKeyUp = false;
    }

    public static void tick() {
        // The pre-decrement clears the icon exactly when the count reaches zero. A count already
        // at zero stays there.
        if (lingerTicks > 0 && --lingerTicks == 0) {
            lingerGrade = null;
            lingerSpan = 0;
        }

        Session current = session;
        if (current == null || !current.holding || !current.controllable) return;
        // Wall-clock nanoseconds, not ticks, time the hold. Reaching ChargeBar.SECONDS ends it as
        // if released, but with the key still counted as down.
        float seconds = (System.nanoTime() - current.holdStartNs) / 1_000_000_000.0F;
        if (seconds >= ChargeBar.SECONDS) finish(current, true);
    }

    private static void finish(Session current, boolean keyStillDown) {
        // Clamped so a late tick never reports more than the bar's full duration.
        float seconds = (System.nanoTime() - current.holdStartNs) / 1_000_000_000.0F;
        seconds = Mth.clamp(seconds, 0.0F, ChargeBar.SECONDS);
        // The grade is computed locally from the same layout and shown at once, so the server's
        // later close for this desk does not replay it.
        showLinger(current.layout.gradeAt(current.layout.positionAt(seconds)));
        // E.g. 0.8 s held is sent as 800 ms.
        int millis = Math.round(seconds * 1_000F);
        BlockPos pos = current.pos;
        // Remembered so close can recognise the server's answer after the session is gone. The
        // session is nulled before sending, so tick and render stop using it immediately.
        releasedDesk = pos;
        session = null;
        awaitKeyUp = keyStillDown;
        send(pos, false, millis);
    }

    private static void showLinger(ChargeBar.Grade grade) {
        // A close without a grade shows nothing and keeps any current icon.
        if (grade == null) return;
        lingerGrade = grade;
        // Span and countdown start equal, so the icon's age begins at zero.
        lingerSpan = lingerFor(grade);
        lingerTicks = lingerSpan;
        playGrade(grade);
    }

    public static void render(GuiGraphicsExtractor gfx, Font font) {
        if (font == null) return;
        int y = Math.round(gfx.guiHeight() * BAR_Y);

        // Drawn before the session check, so the icon stays visible after the bar closes.
        if (lingerTicks > 0 && lingerGrade != null) drawIcon(gfx, lingerGrade);

        Session current = session;
        if (current == null) return;

        int x = gfx.guiWidth() / 2 - BAR_WIDTH / 2;
        gfx.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, x, y, BAR_WIDTH, BAR_HEIGHT);

        // Each segment runs from the previous segment's rounded end to its own, so rounding leaves
        // no gaps or overlaps. E.g. x1 0.25 ends at pixel round(45.5) = 46.
        int cursor = 0;
        for (ChargeBar.Segment segment : current.layout.segments()) {
            int end = Math.round(segment.x1() * BAR_WIDTH);
            int width = end - cursor;
            // Segments that round to zero width are skipped, but they still advance the cursor.
            if (width > 0) {
                // The source region starts at u = cursor, so each colour shows the matching slice
                // of a full-width bar texture.
                gfx.blitSprite(
                        RenderPipelines.GUI_TEXTURED,
                        sprite(segment.grade()),
                        BAR_WIDTH,
                        BAR_HEIGHT,
                        cursor,
                        0,
                        x + cursor,
                        y,
                        width,
                        BAR_HEIGHT);
            }
            cursor = end;
        }

        // A needle that hasn't started sits at positionAt(0).
        float seconds = 0.0F;
        if (current.holding) {
            seconds = (System.nanoTime() - current.holdStartNs) / 1_000_000_000.0F;
            seconds = Mth.clamp(seconds, 0.0F, ChargeBar.SECONDS);
        }
        // Scaled by BAR_WIDTH - 1, so position 1.0 lands on pixel 181, the last one inside the
        // bar.
        int marker = x + Math.round(current.layout.positionAt(seconds) * (BAR_WIDTH - 1));
        // A 3-pixel black band, one pixel taller at top and bottom, with a 1-pixel white line
        // inside it.
        gfx.fill(marker - 1, y - 1, marker + 2, y + BAR_HEIGHT + 1, 0xFF000000);
        gfx.fill(marker, y, marker + 1, y + BAR_HEIGHT, 0xFFFFFFFF);

        // The prompt shows only to the roller before the press, 12 pixels above the bar.
        if (current.controllable && !current.holding) {
            Component prompt = Component.translatable("farkle.charge.hold");
            gfx.text(
                    font,
                    prompt,
                    gfx.guiWidth() / 2 - font.width(prompt) / 2,
                    y - 12,
                    0xFFFFFFFF,
                    true);
        }
    }

    private static int lingerFor(ChargeBar.Grade grade) {
        // Ticks each grade's icon stays on screen, including the final OUTRO_TICKS of shrinking.
        return switch (grade) {
            case BAD -> 18;
            case NORMAL -> 16;
            case GOOD -> 22;
            case PERFECT -> 26;
        };
    }

    private static void playGrade(ChargeBar.Grade grade) {
        // NORMAL and GOOD play no sound.
        SimpleSoundInstance sound = switch (grade) {
            case BAD -> SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F, 0.7F);
            case PERFECT -> SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_BELL.value(),
                    1.6F,
                    0.65F);
            default -> null;
        };
        if (sound != null) Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static void drawIcon(
            GuiGraphicsExtractor gfx,
            ChargeBar.Grade grade) {
        float partial = Minecraft.getInstance()
                .getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        // Age counts up from zero and includes the partial tick for smooth motion. E.g. span 18, 3
        // ticks left, partial 0: age 15, outroT = (15 - 13) / 5 = 0.4, alpha = 0.84.
        float age = lingerSpan - lingerTicks + partial;
        float outroT = Mth.clamp(
                (age - (lingerSpan - OUTRO_TICKS)) / OUTRO_TICKS,
                0.0F,
                1.0F);
        // The motion functions apply alpha as a size factor, so the icon shrinks to nothing by the
        // end of its span.
        float alpha = 1.0F - outroT * outroT;
        Motion m = motion(grade, age, alpha, outroT);

        // Scale and tilt around the icon's centre rather than its top-left corner.
        float cx = ICON_W / 2.0F;
        float cy = ICON_H / 2.0F;
        // The icon's centre sits ICON_RIGHT + ICON_W / 2 = 108 pixels from the right edge, plus
        // the motion offset.
        float x = gfx.guiWidth() - ICON_RIGHT - ICON_W + cx + m.dx();
        float y = ICON_TOP + cy + m.dy();

        var pose = gfx.pose();
        // The steps are: translate to the centre, rotate, scale, then move back by half the size.
        // This way the blit at 0,0 turns and scales about the icon's centre, and push/pop keeps
        // the transform out of later drawing.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.rotate(m.tilt());
        // Scale is floored at 0.001, so a zero factor at age 0 or at the end of the outro never
        // reaches the matrix.
        pose.scale(Math.max(0.001F, m.sx()), Math.max(0.001F, m.sy()));
        pose.translate(-cx, -cy);
        // Draws the whole 512x160 texture squeezed into the 128x40 box.
        gfx.blit(
                RenderPipelines.GUI_TEXTURED,
                icon(grade),
                0,
                0,
                0,
                0,
                ICON_W,
                ICON_H,
                512,
                160,
                512,
                160);
        pose.popMatrix();
    }

    /**
     * Each grade has its own entrance animation, driven by the icon's age; during the outro
     * every icon drifts to the right while it shrinks away.
     */
    private static Motion motion(
            ChargeBar.Grade grade,
            float age,
            float alpha,
            float outroT) {
        // Quadratic drift from 0 pixels at the start of the outro to 14 pixels right at its end.
        float exit = outroT * outroT * 14.0F;
        return switch (grade) {
            case BAD -> badMotion(age, alpha, exit);
            case NORMAL -> normalMotion(age, alpha, exit);
            case GOOD -> goodMotion(age, alpha, exit);
            case PERFECT -> perfectMotion(age, alpha, exit);
        };
    }

    private static Motion badMotion(float age, float alpha, float exit) {
        // The icon falls from 34 pixels above with overshoot 3.4 over 4.5 ticks, and the same drop
        // value grows it from zero size.
        float drop = easeOutBack(Mth.clamp(age / 4.5F, 0.0F, 1.0F), 3.4F);
        float dy = Math.max(0.0F, drop);
        // The impact squash peaks at 3.6 ticks: up to 62% wider and 48% shorter.
        float impact = pulse(age, 3.6F, 1.5F);
        // From 3.4 ticks, a sideways shake of up to 11 pixels decays exponentially. Tilt follows
        // it at 0.018 radians per pixel.
        float shake = Math.max(0.0F, age - 3.4F);
        float dx = Mth.sin(shake * 3.6F) * 11.0F * (float) Math.exp(-shake * 0.38F) + exit;
        return new Motion(
                dx,
                (1.0F - drop) * -34.0F + impact * 4.0F,
                dy * (1.0F + 0.62F * impact) * alpha,
                dy * (1.0F - 0.48F * impact) * alpha,
                dx * 0.018F);
    }

    private static Motion normalMotion(float age, float alpha, float exit) {
        // The icon slides in from 18 pixels right and pops to full size with overshoot 2.8 over
        // 4.5 ticks, untilting from -0.06 radians.
        float t = Mth.clamp(age / 4.5F, 0.0F, 1.0F);
        float appear = Math.max(0.0F, easeOutBack(t, 2.8F));
        return new Motion(
                (1.0F - easeOut(t)) * 18.0F + exit,
                0.0F,
                appear * alpha,
                appear * alpha,
                (1.0F - t) * -0.060F);
    }

    private static Motion goodMotion(float age, float alpha, float exit) {
        float t = Mth.clamp(age / 5.0F, 0.0F, 1.0F);
        // After the entrance, a 7-tick celebration from age 4.8 lifts the icon up to 16 pixels,
        // stretches it taller and tilts it.
        float entrance = Math.max(0.0F, easeOutBack(t, 5.2F));
        float celebration = 0.0F;
        float beat = age - 4.8F;
        if (beat > 0.0F && beat < 7.0F) celebration = Mth.sin(beat / 7.0F * Mth.PI);
        return new Motion(
                (1.0F - easeOut(t)) * 24.0F + exit,
                (1.0F - easeOut(t)) * -10.0F - celebration * 16.0F,
                entrance * (1.0F - 0.18F * celebration) * alpha,
                entrance * (1.0F + 0.34F * celebration) * alpha,
                -0.14F * celebration);
    }

    private static Motion perfectMotion(float age, float alpha, float exit) {
        // Largest entrance: a 42-pixel slide and a drop from 22 pixels above, with overshoot 8
        // over 6 ticks. It adds a squash at 4.2 ticks, a decaying scale wobble from 5.5 ticks, and
        // a decaying tilt.
        float t = Mth.clamp(age / 6.0F, 0.0F, 1.0F);
        float entrance = Math.max(0.0F, easeOutBack(t, 8.0F));
        float impact = pulse(age, 4.2F, 1.8F);
        float ringAge = Math.max(0.0F, age - 5.5F);
        float rotationWave = Mth.sin(ringAge * 1.45F)
                * (float) Math.exp(-ringAge * 0.16F);
        return new Motion(
                (1.0F - easeOut(t)) * 42.0F + exit,
                (1.0F - easeOutBack(Math.min(t * 1.15F, 1.0F), 2.6F)) * -22.0F,
                entrance * (1.0F + 0.48F * impact + 0.14F * rotationWave) * alpha,
                entrance * (1.0F - 0.32F * impact - 0.07F * rotationWave) * alpha,
                Mth.sin(age * 1.7F) * 0.18F * (float) Math.exp(-age * 0.10F) * alpha);
    }

    /**
     * Quadratic bump that is 1 at center and 0 at width away. E.g. center 3.6, width 1.5, age 4.35
     * gives d = 0.5 and 0.25.
     */
    private static float pulse(float age, float center, float width) {
        float d = Math.abs(age - center) / width;
        if (d >= 1.0F) return 0.0F;
        float q = 1.0F - d;
        return q * q;
    }

    /**
     * Cubic ease-out from 0 at t 0 to 1 at t 1, e.g. 0.875 at t 0.5.
     */
    private static float easeOut(float t) {
        float i = 1.0F - t;
        return 1.0F - i * i * i;
    }

    /**
     * Goes from 0 at t 0 to 1 at t 1, passing above 1 in between. E.g. overshoot 2.8 at t 0.8
     * gives 1.0816.
     */
    private static float easeOutBack(float t, float overshoot) {
        float p = t - 1.0F;
        float c3 = overshoot + 1.0F;
        return 1.0F + c3 * p * p * p + overshoot * p * p;
    }

    /** Translation in GUI pixels, scale factors per axis, and tilt in radians. */
    private record Motion(float dx, float dy, float sx, float sy, float tilt) {
    }

    private static void send(BlockPos pos, boolean begin, int millis) {
        Minecraft mc = Minecraft.getInstance();
        // Input is dropped when there is no server connection.
        if (mc.getConnection() != null) {
            mc.getConnection().send(new FarkleChargeInputPayload(pos, begin, millis).toVanillaServerbound());
        }
    }

    private static Identifier icon(ChargeBar.Grade grade) {
        return switch (grade) {
            case BAD -> ICON_BAD;
            case NORMAL -> ICON_NORMAL;
            case GOOD -> ICON_GOOD;
            case PERFECT -> ICON_PERFECT;
        };
    }

    private static Identifier sprite(ChargeBar.Grade grade) {
        return switch (grade) {
            case BAD -> BAD;
            case NORMAL -> NORMAL;
            case GOOD -> GOOD;
            case PERFECT -> PERFECT;
        };
    }

    /**
     * Per-bar state. holdStartNs is a System.nanoTime reading and is meaningful only while holding
     * is true.
     */
    private static final class Session {
        private final BlockPos pos;
        private final ChargeBar.Layout layout;
        /**
         * True only for the roller. Other bars take no key input and are started by onShakeStart.
         */
        private final boolean controllable;
        private boolean holding;
        private long holdStartNs;

        private Session(BlockPos pos, ChargeBar.Layout layout, boolean controllable) {
            this.pos = pos;
            this.layout = layout;
            this.controllable = controllable;
        }
    }
}
