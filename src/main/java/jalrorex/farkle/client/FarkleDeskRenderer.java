package jalrorex.farkle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws every client desk's dice and turn rings each frame (extract → submit). Unbanked dice lie loose at
 * their layout spots with the rolled pip face up; banked dice stand in the seat's row. Also replaces the
 * first-person hand with the dice cup while the cup shake animation runs.
 */
public final class FarkleDeskRenderer {

    /** All client desks' dice for one frame, prepared in {@link #extract} and drawn in {@link #submit}. */
    private static final ContextKey<List<PreparedDie>> DICE_KEY =
            new ContextKey<>(Identifier.fromNamespaceAndPath("farkle", "desk_dice"));

    /** All client desks' turn rings for one frame, prepared in {@link #extract} and drawn in {@link #submit}. */
    private static final ContextKey<List<PreparedRing>> RING_KEY =
            new ContextKey<>(Identifier.fromNamespaceAndPath("farkle", "desk_rings"));

    /** Flat white texture; the ring colour comes from the vertex tint. */
    private static final Identifier RING_TEX = Identifier.fromNamespaceAndPath("farkle", "textures/misc/white.png");

    /** First-person cup placement: +X moves right, +Y up, +Z backward. */
    private static final float CUP_POS_X = 0.28F;
    private static final float CUP_POS_Y = -0.3F;
    private static final float CUP_POS_Z = -0.72F;
    private static final float CUP_BASE_SCALE = 0.72F;

    /** Segments per ring (more = rounder). */
    private static final int RING_SEGMENTS = 32;
    /** Inner/outer radius of the marked ring, and of the cursor ring on an unmarked die. */
    private static final float RING_MARK_IN = 0.034F;
    private static final float RING_MARK_OUT = 0.039F;
    /** Cursor band pushed further out when it surrounds a marked ring, so the two don't overlap. */
    private static final float RING_CURSOR_IN = 0.043F;
    private static final float RING_CURSOR_OUT = 0.048F;

    /** Default cursor ring colour as HSV: hue 12°, a red. */
    private static final float DEFAULT_CURSOR_H = 12f / 360f;
    private static final float DEFAULT_CURSOR_S = 0.85f;
    private static final float DEFAULT_CURSOR_V = 1.0f;

    /** Default marked-die ring colour as HSV: green (H=120°). */
    private static final float DEFAULT_MARKED_H = 120f / 360f;
    private static final float DEFAULT_MARKED_S = 1.0f;
    private static final float DEFAULT_MARKED_V = 1.0f;

    private static float cursorH = DEFAULT_CURSOR_H;
    private static float cursorS = DEFAULT_CURSOR_S;
    private static float cursorV = DEFAULT_CURSOR_V;
    /** Live marked-ring colour (HSV), defaults to green. */
    private static float markedH = DEFAULT_MARKED_H;
    private static float markedS = DEFAULT_MARKED_S;
    private static float markedV = DEFAULT_MARKED_V;

    /**
     * These start from the defaults and are recomputed only by the two setters.
     */
    private static int colorCursor = hsv(cursorH, cursorS, cursorV);
    private static int colorMarked = hsv(markedH, markedS, markedV);

    /** Per desk, the last-seen seed of each seat. */
    private static final Map<BlockPos, long[]> SEEN_SEEDS = new HashMap<>();
    /** Per desk, whether each seat had a seed last time (parallel to {@link #SEEN_SEEDS}). */
    private static final Map<BlockPos, boolean[]> SEEN_PRESENT = new HashMap<>();

    private FarkleDeskRenderer() {}

    /**
     * Sets the cursor ring colour as HSV (hue in degrees, wrapped to 0..360; s/v clamped to 0..1); the marked
     * ring is unchanged. The colour is computed once here and read by {@link #appendDesk} as an int.
     */
    public static void setCursorHsv(float hDegrees, float s, float v) {
        // Hue is stored as a 0..1 fraction. For example, -30° wraps to 330° and is stored as about
        // 0.917. 720° is stored as 0.
        cursorH = wrapHue(hDegrees) / 360f;
        cursorS = Mth.clamp(s, 0f, 1f);
        cursorV = Mth.clamp(v, 0f, 1f);
        colorCursor = hsv(cursorH, cursorS, cursorV);
    }
    /** Sets the marked ring colour as HSV, like {@link #setCursorHsv}. */
    public static void setMarkedHsv(float hDegrees, float s, float v) {
        markedH = wrapHue(hDegrees) / 360f;
        markedS = Mth.clamp(s, 0f, 1f);
        markedV = Mth.clamp(v, 0f, 1f);
        colorMarked = hsv(markedH, markedS, markedV);
    }

    /** Restores both ring colours to their defaults (cursor red, marked green). */
    public static void resetRingColors() {
        // Defaults are stored as fractions, so they are scaled back to degrees. For example,
        // 12/360 × 360 gives the cursor hue 12°.
        setCursorHsv(DEFAULT_CURSOR_H * 360f, DEFAULT_CURSOR_S, DEFAULT_CURSOR_V);
        setMarkedHsv(DEFAULT_MARKED_H * 360f, DEFAULT_MARKED_S, DEFAULT_MARKED_V);
    }

    /** Readable summary of both ring colours (HSV and hex RGB). */
    public static String ringColorSummary() {
        // The mask drops the alpha byte, which hsv always sets to 255, leaving six hex RGB digits.
        return String.format("cursor H=%.1f S=%.2f V=%.2f (#%06X) | marked H=%.1f S=%.2f V=%.2f (#%06X)",
                cursorH * 360f, cursorS, cursorV, colorCursor & 0xFFFFFF,
                markedH * 360f, markedS, markedV, colorMarked & 0xFFFFFF);
    }

    private static float wrapHue(float h) { h %= 360f; return h < 0f ? h + 360f : h; }

    private static int hsv(float h, float s, float v) {
        return Mth.hsvToArgb(h, s, v, 255);
    }

    /** Drops all per-desk watch state and clears every presentation helper. */
    public static void clearAll() {
        SEEN_SEEDS.clear();
        SEEN_PRESENT.clear();
        ArrangePresentation.clearAll();
        TurnScoreFeed.clear();
        BankPresentation.clear();
        VictoryPresentation.clear();
        PourPresentation.cancel();
        PlayerCupShake.clearAll();
    }

    /**
     * Called before an incoming table state is applied, so {@code before} is still the old game. Every seat
     * whose seed is new or changed in {@code state} gets its pour hidden ahead of time.
     */
    public static void onBeforeApply(BlockPos pos, Game before, CompoundTag state) {
        if (pos == null || before == null || state == null) return;
        FarkleTable table = FarkleTables.client(pos);
        if (table == null) return;
        // A state without a "game" compound loads from an empty tag instead of failing.
        Game incoming = Game.load(state.getCompoundOrEmpty("game"));
        for (Seat s : Seat.values()) {
            OptionalLong oldSeed = before.seed(s), newSeed = incoming.seed(s);
            // Skips seats with no incoming seed or an unchanged one. A seed appearing where there
            // was none counts as new and hides that pour before the state lands.
            if (newSeed.isEmpty() || (!oldSeed.isEmpty() && oldSeed.getAsLong() == newSeed.getAsLong())) continue;
            PourPresentation.armHide(pos, table, s);
        }
    }

    /**
     * Called after a table state was applied. {@code before} is the previous game used as the diff base;
     * {@code present} false (or no table) means the desk is gone, so all its presentation state is dropped.
     */
    public static void onTableSync(BlockPos pos, boolean present, boolean fresh, Game before, FarkleTable after) {
        if (!present || after == null) {
            SEEN_SEEDS.remove(pos);
            SEEN_PRESENT.remove(pos);
            ArrangePresentation.clear(pos);
            TurnScoreFeed.clear(pos);
            BankPresentation.clear(pos);
            VictoryPresentation.clear(pos);
            // A pour on a desk that is gone can never finish.
            if (PourPresentation.isHiding() && pos.equals(PourPresentation.desk())) PourPresentation.cancel();
            return;
        }
        // The observers run before watchOne, so the seed watch queries arrange state after this
        // sync was observed.
        ArrangePresentation.observe(pos, before, after, fresh);
        TurnScoreFeed.observe(pos, before, after, fresh);
        BankPresentation.observe(pos, before, after, fresh);
        watchOne(pos, after);
    }

    /**
     * Runs the seed watch for every client desk, prunes desks that are no longer known and whose block is air
     * (or whose level is missing), and cancels a hiding pour whose seat has no occupant anymore.
     */
    public static void watchPours() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // A list snapshot of the client positions, used for the contains checks and the watch loop
        // below.
        List<BlockPos> positions = new ArrayList<>(FarkleTables.clientPositions());
        Iterator<BlockPos> it = SEEN_SEEDS.keySet().iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            // Drops state only when the desk is no longer listed and its block is air or there is
            // no level. A listed desk, or an unlisted one whose block still stands, keeps its
            // baseline.
            if (!positions.contains(pos) && (mc.level == null || mc.level.getBlockState(pos).isAir())) {
                // Removes through the iterator so the SEEN_SEEDS key set can be changed while it
                // is being walked. The parallel SEEN_PRESENT entry goes at the same time.
                it.remove(); SEEN_PRESENT.remove(pos); ArrangePresentation.clear(pos);
            }
        }
        for (BlockPos pos : positions) {
            FarkleTable table = FarkleTables.client(pos);
            if (table != null) watchOne(pos, table);
        }
        if (PourPresentation.isHiding() && mc.level != null) {
            Seat parked = PourPresentation.seat();
            FarkleTable parkedDesk = FarkleTables.client(PourPresentation.desk());
            // The hiding pour counts as gone when it has no seat, its desk is no longer a client
            // desk, or that seat has no occupant.
            boolean seatGone = parked == null || parkedDesk == null || parkedDesk.driver().occupant(parked) == null;
            if (seatGone) PourPresentation.cancel();
        }
    }

    /**
     * Diffs one desk's seeds against the last observation. The first observation of a desk only records the
     * baseline. A seed that appears or changes starts that seat's pour, or only its cup when the pour is
     * already hidden and the arrange presentation doesn't hold the cup back.
     */
    private static void watchOne(BlockPos pos, FarkleTable table) {
        boolean known = SEEN_SEEDS.containsKey(pos);
        // Arrays are sized by the seat count and indexed by Seat ordinal. New arrays start
        // all-absent, which is only a placeholder because the known flag suppresses triggers on
        // this pass.
        long[] seen = SEEN_SEEDS.computeIfAbsent(pos, p -> new long[Seat.values().length]);
        boolean[] present = SEEN_PRESENT.computeIfAbsent(pos, p -> new boolean[Seat.values().length]);
        for (Seat s : Seat.values()) {
            OptionalLong seed = table.game().seed(s);
            boolean now = seed.isPresent();
            // Absent seeds are stored as 0. The parallel present array tells an absent seed apart
            // from a real seed of 0.
            long nowSeed = seed.orElse(0L);
            // Fires only after the baseline exists and only when a seed newly appears or changes.
            // A seat whose seed disappears triggers nothing and just updates the baseline.
            if (known && now && (!present[s.ordinal()] || seen[s.ordinal()] != nowSeed)) {
                // A full pour starts only when this seat's pour is not already hidden and the
                // arrange presentation is not holding the cup back.
                if (!PourPresentation.hides(pos, s) && !ArrangePresentation.defersCup(pos, s)) {
                    PourPresentation.begin(pos, table, s);
                } else if (!ArrangePresentation.defersCup(pos, s) && !ArrangePresentation.animating(pos, s)
                        && (!CupShakeAnimation.INSTANCE.isActive() || !PourPresentation.hides(pos, s))) {
                    PourPresentation.beginCup(pos, s);
                }
            }
            present[s.ordinal()] = now;
            seen[s.ordinal()] = nowSeed;
        }
    }

    /** Frame extraction: prepares the dice and rings of every client desk into the level render state. */
    public static void extract(ExtractLevelRenderStateEvent event) {
        Collection<BlockPos> positions = FarkleTables.clientPositions();
        if (positions.isEmpty()) {
            // Both keys are set to null so submitDice and submitRings return early when no desk is
            // known.
            event.getRenderState().setRenderData(DICE_KEY, null);
            event.getRenderState().setRenderData(RING_KEY, null);
            return;
        }
        Level level = event.getLevel();
        ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
        float scale = DiceLayout.LAYOUT_SCALE;

        List<PreparedDie> prepared = new ArrayList<>();
        List<PreparedRing> rings = new ArrayList<>();
        for (BlockPos pos : positions) {
            FarkleTable table = FarkleTables.client(pos);
            if (table == null) continue;
            appendDesk(prepared, rings, pos, table, level, resolver, scale);
        }
        // Empty lists are stored as null, matching the null check in the submit methods.
        event.getRenderState().setRenderData(DICE_KEY, prepared.isEmpty() ? null : prepared);
        event.getRenderState().setRenderData(RING_KEY, rings.isEmpty() ? null : rings);
    }

    /**
     * Appends one desk's dice: each seat's unbanked dice lie at their layout spots (unless the pour hides
     * them), with marked/cursor rings for the seat whose turn it is; banked dice stand in the seat's row,
     * possibly mid-flight or hopping.
     */
    private static void appendDesk(List<PreparedDie> prepared, List<PreparedRing> rings, BlockPos pos,
                                   FarkleTable table, Level level, ItemModelResolver resolver, float scale) {
        Game game = table.game();
        GameDriver driver = table.driver();
        long now = level.getGameTime();
        Seat turn = game.roundSeat();
        for (Seat seat : Seat.values()) {
            boolean pourHidden = PourPresentation.hides(pos, seat);
            int[] pips = game.unarranged(seat);
            List<DiceLayout.SeatSpot> spots = game.unarrangedSpots(seat);
            // Takes the shorter of pips and spots, so a length mismatch never indexes past either
            // list.
            int count = Math.min(pips.length, spots.size());
            int age = table.pourAge(seat, now);
            for (int i = 0; i < count; i++) {
                DiceLayout.SeatSpot spot = spots.get(i);
                if (!pourHidden) {
                    DiceLayout.FaceRotation face = DiceLayout.face(pips[i]);
                    addDie(prepared, level, resolver, game.unarrangedStack(seat, i), scale,
                            pos.getX() + spot.localX(), pos.getY() + DiceLayout.DESK_TOP_Y, pos.getZ() + spot.localZ(),
                            face.pitchDeg(), spot.yawDeg(), face.rollDeg(),
                            age, spot.bouncePhase());
                }
                // Rings are drawn only for the seat whose round it is, and never while its pour is
                // hidden. Marks and the cursor are read from the driver by die index.
                if (seat == turn && !pourHidden) {
                    boolean held = driver.isMarked(i);
                    boolean cursor = i == driver.cursor();
                    if (held) rings.add(ring(pos, spot.localX(), spot.localZ(), colorMarked,
                            RING_MARK_IN, RING_MARK_OUT, 0f));
                    if (cursor) {
                        // A cursor on a marked die moves out to 0.043–0.048. That leaves a 0.004
                        // gap outside the 0.034–0.039 marked band.
                        float in = held ? RING_CURSOR_IN : RING_MARK_IN;
                        float out = held ? RING_CURSOR_OUT : RING_MARK_OUT;
                        rings.add(ring(pos, spot.localX(), spot.localZ(), colorCursor, in, out, 0f));
                    }
                }
            }
            float axisYaw = rowYaw(seat);
            // The partial tick is the same one submitDice uses for the bounce. It feeds the flight
            // and hop interpolation.
            float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            List<Game.ArrangedDie> lined = game.arranged(seat);
            for (int index = 0; index < lined.size(); index++) {
                Game.ArrangedDie d = lined.get(index);
                DiceLayout.FaceRotation face = DiceLayout.face(d.pip());
                // Non-null while the die is flying to its row spot.
                Vec3 flyPos = ArrangePresentation.arrangedPos(pos, seat, index, d.localX(), d.localZ(), pt);
                // Without a flight position, the die rests at its row spot on the desk top.
                double px = flyPos != null ? flyPos.x : pos.getX() + d.localX();
                double py = flyPos != null ? flyPos.y : pos.getY() + DiceLayout.DESK_TOP_Y;
                double pz = flyPos != null ? flyPos.z : pos.getZ() + d.localZ();
                // The bank hop is added whether or not the die is flying.
                py += BankPresentation.arrangedHop(pos, seat, index, pt);
                addDie(prepared, level, resolver, d.stack(), scale, px, py, pz,
                        face.pitchDeg(), axisYaw, face.rollDeg(), 1000, 0f);
            }
        }
    }

    /** The world yaw (deg) a seat's banked row is drawn at. */
    private static float rowYaw(Seat seat) {
        return switch (seat) {
            case NORTH -> 0f;
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
        };
    }

    /** World-translated ring band lying just above the tray floor at a local dice spot. */
    private static PreparedRing ring(BlockPos pos, float localX, float localZ, int color, float inner, float outer, float lift) {
        double x = pos.getX() + localX;
        // Places the ring 0.02 above the desk top plus lift. Every caller here passes lift 0.
        double y = pos.getY() + DiceLayout.DESK_TOP_Y + 0.02F + lift;
        double z = pos.getZ() + localZ;
        return new PreparedRing((float) x, (float) y, (float) z, color, inner, outer);
    }

    /**
     * Resolves the die item to a render state and appends it with its world position, rotation, scale, bounce
     * data and the light at that position; items that resolve to nothing are skipped.
     */
    private static void addDie(List<PreparedDie> prepared, Level level, ItemModelResolver resolver, ItemStack stack,
                               float scale, double x, double y, double z,
                               float pitchDeg, float yawDeg, float rollDeg, int bounceAge, float bouncePhase) {
        // Light is sampled at the block that contains the die's position, not at the desk block.
        int light = LevelRenderer.getLightCoords(level, BlockPos.containing(x, y, z));
        ItemStackRenderState rs = new ItemStackRenderState();
        // Dice resolve with no display context, entity or seed. The model box then sets the pivot
        // in submitDice.
        resolver.updateForTopItem(rs, stack, ItemDisplayContext.NONE, level, null, 0);
        // Stacks that resolve to an empty render state add nothing, so every entry in the list can
        // be drawn.
        if (rs.isEmpty()) return;
        prepared.add(new PreparedDie(rs, (float) x, (float) y, (float) z, pitchDeg, yawDeg, rollDeg, scale, light,
                bounceAge, bouncePhase));
    }

    /** Submits the prepared dice, the rings and the players' cup shakes into the level geometry. */
    public static void submit(SubmitCustomGeometryEvent event) {
        submitDice(event);
        submitRings(event);
        PlayerCupShake.submit(event);
    }

    private static void submitDice(SubmitCustomGeometryEvent event) {
        List<PreparedDie> prepared = event.getLevelRenderState().getRenderData(DICE_KEY);
        if (prepared == null || prepared.isEmpty()) return;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);

        for (PreparedDie die : prepared) {
            // Rotate about the model centre, then lift so the lowest rotated corner rests on the die's y.
            AABB modelBox = die.state().getModelBoundingBox();
            // The centre of the model box is the pivot. The final translate in submitDice moves it
            // to the origin before rotating.
            float cx = (float) ((modelBox.minX + modelBox.maxX) * 0.5);
            float cy = (float) ((modelBox.minY + modelBox.maxY) * 0.5);
            float cz = (float) ((modelBox.minZ + modelBox.maxZ) * 0.5);
            // yaw → pitch → roll
            Quaternionf rotation = new Quaternionf(Axis.YP.rotationDegrees(die.yawDeg()));
            rotation.mul(Axis.XP.rotationDegrees(die.pitchDeg()));
            rotation.mul(Axis.ZP.rotationDegrees(die.rollDeg()));
            // Uses the same quaternion that is applied to the pose below, so the lift matches the
            // drawn orientation for any face or yaw.
            float rotatedMinY = lowestRotatedY(modelBox, cx, cy, cz, rotation);
            float hop = DiceBounce.hopHeight(die.bounceAge(), die.bouncePhase(), partial, die.scale());
            poseStack.pushPose();
            // Lifts by -scale * rotatedMinY, which is positive because the lowest corner lies
            // below the centre. With unit scale and a corner at -0.5 after rotation, the die rises
            // 0.5 so that corner touches die.y. The hop is added on top. The order translate,
            // rotate, scale, then recentre must stay as it is, or the lift no longer matches.
            poseStack.translate(die.x() - cam.x, die.y() - cam.y + hop - die.scale() * rotatedMinY, die.z() - cam.z);
            poseStack.mulPose(rotation);
            poseStack.scale(die.scale(), die.scale(), die.scale());
            poseStack.translate(-cx, -cy, -cz); // model-centre → origin so rotation spins in place
            die.state().submit(poseStack, collector, die.light(), OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    /** Draws the turn rings with {@code entityCutout} on the flat-white texture, tinted by the vertex colour. */
    private static void submitRings(SubmitCustomGeometryEvent event) {
        List<PreparedRing> rings = event.getLevelRenderState().getRenderData(RING_KEY);
        if (rings == null || rings.isEmpty()) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        for (PreparedRing ring : rings) {
            poseStack.pushPose();
            poseStack.translate(ring.x() - cam.x, ring.y() - cam.y, ring.z() - cam.z);
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(RING_TEX), (pose, consumer) -> drawRing(pose, consumer, ring));
            poseStack.popPose();
        }
    }

    /** A flat annulus (normal +Y) in the pose frame: one {@code [inner..outer]} quad per segment. */
    private static void drawRing(PoseStack.Pose pose, VertexConsumer consumer, PreparedRing ring) {
        for (int s = 0; s < RING_SEGMENTS; s++) {
            // 6.2831855 is 2π. With 32 segments each quad spans 11.25°, and the last one ends
            // where the first begins.
            float a0 = s * 6.2831855F / RING_SEGMENTS;
            float a1 = (s + 1) * 6.2831855F / RING_SEGMENTS;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // quad (a0,in) (a1,in) (a1,out) (a0,out)
            putRingVert(pose, consumer, ring, c0 * ring.inner(), s0 * ring.inner(), 0f, 0f);
            putRingVert(pose, consumer, ring, c1 * ring.inner(), s1 * ring.inner(), 0f, 1f);
            putRingVert(pose, consumer, ring, c1 * ring.outer(), s1 * ring.outer(), 1f, 1f);
            putRingVert(pose, consumer, ring, c0 * ring.outer(), s0 * ring.outer(), 1f, 0f);
        }
    }

    private static void putRingVert(PoseStack.Pose pose, VertexConsumer consumer, PreparedRing ring, float x, float z, float u, float v) {
        // Vertices sit at y 0 in the pose frame. The ring's height comes from the translate in
        // submitRings.
        consumer.addVertex(pose, x, 0f, z).setColor(ring.color())
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0) // full brightness
                .setNormal(pose, 0f, 1f, 0f);
    }

    /** Lowest y of the box's eight corners, taken relative to the centre and rotated by {@code rotation}. */
    private static float lowestRotatedY(AABB box, float cx, float cy, float cz, Quaternionf rotation) {
        // Starts at +infinity. All eight corners are always checked, so the result is always a
        // real corner value.
        float minY = Float.POSITIVE_INFINITY;
        Vector3f corner = new Vector3f();
        for (int ix = 0; ix < 2; ix++) {
            for (int iy = 0; iy < 2; iy++) {
                for (int iz = 0; iz < 2; iz++) {
                    corner.set((float) (ix == 0 ? box.minX : box.maxX) - cx,
                            (float) (iy == 0 ? box.minY : box.maxY) - cy,
                            (float) (iz == 0 ? box.minZ : box.maxZ) - cz);
                    rotation.transform(corner);
                    minY = Math.min(minY, corner.y);
                }
            }
        }
        return minY;
    }

    /** While the cup shake runs, both hands are hidden and the main hand draws the dice cup instead. */
    public static void handleHandRender(RenderHandEvent event) {
        // With no shake running, the event is left alone and the normal hands render.
        if (!CupShakeAnimation.INSTANCE.isActive()) return;
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            renderFirstPersonCup(event);
        }
        // Cancels for both hands, so the off hand is hidden too while the cup is drawn in the main
        // hand.
        event.setCanceled(true);
    }

    private static void renderFirstPersonCup(RenderHandEvent event) {
        CupShakeAnimation.Pose anim = CupShakeAnimation.INSTANCE.sample(event.getPartialTick());
        // A near-zero scale draws nothing. The hands are still cancelled, so the view is empty for
        // that frame.
        if (anim.scale() <= 0.001F) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        HumanoidArm arm = mc.player.getMainArm();
        // Mirrors the X offset and the 20° yaw for a left main arm. For example, x is 0.28 for the
        // right arm and -0.28 for the left.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        ItemModelResolver resolver = mc.getItemModelResolver();
        ItemStackRenderState rs = new ItemStackRenderState();
        ItemDisplayContext ctx = arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        resolver.updateForTopItem(rs, new ItemStack(ModFarkle.DICE_CUP.get()), ctx, mc.level, mc.player, 0);
        if (rs.isEmpty()) return;
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(side * CUP_POS_X, CUP_POS_Y + anim.offsetY(), CUP_POS_Z + anim.offsetZ());
        poseStack.mulPose(Axis.YP.rotationDegrees(side * 20.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(anim.rotXDeg()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(anim.rotZDeg()));
        float s = CUP_BASE_SCALE * anim.scale();
        poseStack.scale(s, s, s);
        rs.submit(poseStack, event.getSubmitNodeCollector(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    /**
     * A die resolved to a world-translated render-state entry with its rotation angles in degrees, scale,
     * packed light and bounce data.
     */
    public record PreparedDie(ItemStackRenderState state, float x, float y, float z, float pitchDeg, float yawDeg,
                              float rollDeg, float scale, int light, int bounceAge, float bouncePhase) {}

    /** A turn ring band, world-translated and lying flat above the tray floor. */
    public record PreparedRing(float x, float y, float z, int color, float inner, float outer) {}
}
