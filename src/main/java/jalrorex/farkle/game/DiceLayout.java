/*
 * Computes repeatable local desk positions for one seat's dice. positions seeds a RandomSource and
 * samples points in a disk on the seat's side of the desk through scatter. separate then pushes
 * overlaps apart. If DieNav reports that four-direction navigation cannot reach every die,
 * connectedFallback replaces the points with a grid. Dice already arranged for the seat come from
 * arrangedAt and act as fixed obstacles, both as single points and as the padded box from
 * arrangedBounds. zoneFor gives each seat the same disk for every caller, and focusAt and face
 * supply the camera target and the fixed rotation for a top face.
 */
package jalrorex.farkle.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * 骰子落点布局。
 * <p>
 * 掷骰时骰子散落在本座半场，避开桌心；已整齐摆放的骰子排在本座可落区与桌心之间，新落点会绕开它们。
 * <p>
 * 所有坐标都是**单张 1×1 桌面上的局部坐标**（x/z ∈ [0,1]），y 固定在
 * {@link #DESK_TOP_Y}；调用方自行套用站姿朝向与方块原点。
 */
public final class DiceLayout {

    /** 每桌骰子数量。 */
    public static final int DICE_COUNT = 6;

    /** 桌面厚度 2px，骰子底面贴这里。 */
    public static final float DESK_TOP_Y = 2f / 16f;

    /** 骰子模型边长（方块单位）。 */
    public static final float MODEL_SIZE = 5f / 16f;

    /** 骰子模型的缩放比例；缩放后的边长即单颗骰子的占地。 */
    public static final float LAYOUT_SCALE = 0.15F;

    /** 本座可落区半径（中心在半场深处，不探进桌心与中列）。 */
    private static final float ZONE_RADIUS = 0.15F;

    /** 可落区中心距桌边的距离。 */
    private static final float ZONE_FROM_EDGE = 0.18F;

    /** 骰子之间最小中心距相对占地边长的倍数。 */
    private static final float SPACING_FACTOR = 1.15F;

    /** 桌面中心。 */
    private static final float DESK_CENTER = 0.5f;

    /** 已锁定、已归棋盘/计分的骰子视为静态占位，新落点必须绕开，避免整齐区穿模。 */
    private static final float ARRANGED_AVOID_PAD = 0.05859375F;

    /** 散落骰与桌心的最小距离。 */
    private static final float CENTER_KEEP_OUT = 0.18F;

    /** 坐标单位：1.0 = 整张 1×1 桌面。 */
    public record XZ(float x, float z) {
    }

    /** 坐标与方向。 */
    public record SeatSpot(float localX, float localZ, float yawDeg, float bouncePhase) {
    }

    /**
     * Pair of degree angles produced by face; only 0, ±90 and 180 occur.
     */
    public record FaceRotation(float pitchDeg, float rollDeg) {
    }

    private DiceLayout() {
    }

    /**
     * 计算 {@code count} 颗骰子的散落位置。结果只由 {@code (seat, seed, count)} 决定，
     * 同样的参数总是得到同样的落点。
     */
    public static List<SeatSpot> positions(Seat seat, long seed, int count) {
        // Zero arranged dice means no static points and an empty box, so only the disk, spacing
        // and desk-centre rules apply.
        return positions(seat, seed, count, 0);
    }

    /** 同上，但显式声明已整齐占位的 {@code arrangedCount} 颗骰（新落点避开，防与整齐区穿模）。 */
    public static List<SeatSpot> positions(Seat seat, long seed, int count, int arrangedCount) {
        if (seat == null) {
            throw new IllegalArgumentException("seat");
        }
        // At most DICE_COUNT spots; a count of zero returns an immutable empty list before any
        // random number is drawn.
        if (count < 0 || count > DICE_COUNT) {
            throw new IllegalArgumentException("count: " + count);
        }
        if (count == 0) {
            return List.of();
        }
        // Layout draws from this source first and yaw/phase afterwards, so the number of sampling
        // attempts used also shifts the yaw and phase values.
        RandomSource random = RandomSource.create(seed);
        Zone zone = zoneFor(seat);
        // Footprint is 5/16 × 0.15 = 0.046875 and spacing 0.046875 × 1.15 ≈ 0.0539 desk units.
        float footprint = MODEL_SIZE * LAYOUT_SCALE;
        float spacing = footprint * SPACING_FACTOR;
        // 采样半径内缩，让骰子整体留在可落区内。
        float maxRadius = Math.max(footprint, zone.radius() - footprint * 0.65F);
        // 占位盒（整齐区已有骰）：新落点中心须拉开 padded 半径之和，避免穿模。
        int staticN = Math.max(0, arrangedCount);
        float[] sx = new float[staticN];
        float[] sz = new float[staticN];
        for (int i = 0; i < staticN; i++) {
            XZ at = arrangedAt(seat, i, arrangedCount);
            sx[i] = at.x();
            sz[i] = at.z();
        }
        float padBox = arrangedCount > 0 ? ARRANGED_AVOID_PAD : 0.0F;
        // Empty array when arrangedCount ≤ 0, which makes every insideBox test false.
        float[] stackBox = arrangedBounds(seat, arrangedCount, padBox);

        float[] x = new float[count];
        float[] z = new float[count];
        // scatter fills every slot, then separate relaxes overlaps and clamps each point back
        // within maxRadius of the zone centre.
        scatter(random, x, z, zone, spacing, maxRadius, sx, sz, stackBox);
        separate(x, z, spacing, zone.centerX(), zone.centerZ(), maxRadius, sx, sz, stackBox);
        // The random layout is replaced by the grid only when some die cannot reach every other
        // die using the four navigation directions.
        if (!DieNav.stronglyConnected(x, z)) {
            connectedFallback(x, z, seat, zone, spacing, sx, sz, stackBox);
        }

        List<SeatSpot> spots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Yaw is uniform over [0, 360) degrees and phase over [0, 2).
            float yaw = random.nextFloat() * 360f;
            float phase = random.nextFloat() * 2f;
            spots.add(new SeatSpot(x[i], z[i], yaw, phase));
        }
        return List.copyOf(spots);
    }

    /** 在本座圆盘内随机采样落点；多次采样失败时朝半场外侧退回固定位置。 */
    private static void scatter(RandomSource random, float[] x, float[] z, Zone zone,
                                float spacing, float maxRadius,
                                float[] stackX, float[] stackZ, float[] stackBox) {
        // The gap to arranged dice is spacing plus 0.55 of the pad, a little wider than the gap
        // between new dice; separate uses the same value.
        float avoidSpacing = spacing + ARRANGED_AVOID_PAD * 0.55f;
        for (int i = 0; i < x.length; i++) {
            boolean placed = false;
            // Up to 80 tries per die. A sample is accepted only if it clears this roll's earlier
            // dice (indices below i), every arranged die, the padded box and the desk-centre
            // keep-out.
            for (int attempt = 0; attempt < 80; attempt++) {
                float angle = random.nextFloat() * (float) (Math.PI * 2);
                // sqrt 让散落在圆盘里均匀，不往圆心扎堆。
                float r = (float) Math.sqrt(random.nextFloat()) * maxRadius;
                float px = zone.centerX() + Mth.cos(angle) * r;
                float pz = zone.centerZ() + Mth.sin(angle) * r;
                if (!tooClose(x, z, i, px, pz, spacing)
                        && !tooClose(stackX, stackZ, stackX.length, px, pz, avoidSpacing)
                        && !insideBox(stackBox, px, pz)
                        && !nearDeskCenter(px, pz)) {
                    x[i] = px;
                    z[i] = pz;
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                // 采样失败：偏向半场外侧放置，重叠留给 separate 推开。
                float ax = Math.signum(zone.centerX() - DESK_CENTER);
                float az = Math.signum(zone.centerZ() - DESK_CENTER);
                // Both are zero only when the zone centre equals the desk centre, and +z is then
                // chosen.
                if (ax == 0f && az == 0f) {
                    az = 1f;
                }
                // Successive fallbacks step 60 degrees around a circle with up to 0.4 radians of
                // jitter. r alternates between 0.55 and 0.85 of maxRadius for even and odd i. Each
                // die sits 70% of r outward plus a 30% ring offset.
                float angle = i * 1.0471976f + random.nextFloat() * 0.4f;
                float r = maxRadius * (0.55f + (i % 2) * 0.30f);
                float px = zone.centerX() + ax * r * 0.7f + Mth.cos(angle) * r * 0.3f;
                float pz = zone.centerZ() + az * r * 0.7f + Mth.sin(angle) * r * 0.3f;
                x[i] = px;
                z[i] = pz;
            }
        }
    }

    /** 散点在方向导航上不连通时，改为在本座外侧排成规整的行列。 */
    private static void connectedFallback(float[] x, float[] z, Seat seat, Zone zone,
                                          float spacing, float[] stackX, float[] stackZ,
                                          float[] stackBox) {
        int count = x.length;
        float step = 0.06328125F;
        // Four dice form 2 + 2; otherwise rows hold up to three, e.g. 5 dice give 3 columns, 2
        // rows, filled 3 then 2.
        int cols = count == 4 ? 2 : Math.min(count, 3);
        float ax = Math.signum(zone.centerX() - DESK_CENTER);
        float az = Math.signum(zone.centerZ() - DESK_CENTER);
        // The grid centre sits 0.55 of the zone radius outward from the zone centre, e.g. SOUTH: z
        // = 0.82 + 0.0825 = 0.9025.
        float rowX = zone.centerX() + ax * zone.radius() * 0.55f;
        float rowZ = zone.centerZ() + az * zone.radius() * 0.55f;
        int cursor = 0;
        for (int row = 0, rows = (count + cols - 1) / cols; row < rows; row++) {
            int rowCount = Math.min(cols, count - cursor);
            for (int col = 0; col < rowCount; col++, cursor++) {
                // u runs along the edge and v outward, each centred on zero; with 3 columns the u
                // offsets are −step, 0 and +step.
                float u = (col - (rowCount - 1) * 0.5f) * step;
                float v = (row - (rows - 1) * 0.5f) * step;
                float tangentX = -az, tangentZ = ax;
                x[cursor] = rowX + tangentX * u + ax * v;
                z[cursor] = rowZ + tangentZ * u + az * v;
            }
        }
        // This pass clamps to the full zone radius rather than the inset maxRadius, so the grid
        // gets slightly more room.
        separate(x, z, spacing, zone.centerX(), zone.centerZ(), zone.radius(),
                stackX, stackZ, stackBox);
    }

    /**
     * 已整齐骰在桌面上的静态落点。
     * {@code index} 为棋盘 slot 顺序，{@code arrangedCount} = 该 seat 已整齐颗数（含本颗）。
     * 供摇散落点 {@link #positions} 避开穿模。
     */
    public static XZ arrangedAt(Seat seat, int index, int arrangedCount) {
        if (seat == null) {
            throw new IllegalArgumentException("seat");
        }
        if (arrangedCount <= 0 || index < 0 || index >= arrangedCount) {
            throw new IllegalArgumentException("arranged index");
        }
        Zone zone = zoneFor(seat);
        // inward points toward the desk centre, and the tangent is inward turned a quarter turn;
        // for SOUTH, inward is (0, −1) and the tangent is (1, 0).
        float inwardX = Math.signum(DESK_CENTER - zone.centerX());
        float inwardZ = Math.signum(DESK_CENTER - zone.centerZ());
        float tangentX = -inwardZ;
        float tangentZ = inwardX;
        // 行列排布：≤3 颗单行；4 颗为 2+2；更多时每行 3 颗。
        float step = 0.06328125F;
        int cols = arrangedCount <= 3 ? arrangedCount : (arrangedCount == 4 ? 2 : 3);
        int row = 0;
        int remaining = arrangedCount;
        int consumed = 0;
        // Whole rows are skipped until index falls in the current one. For arrangedCount 5 and
        // index 4, the first row consumes 3, leaving row 1, rowCount 2, col 1, so offU = offV =
        // +0.5 step.
        while (consumed + Math.min(cols, remaining) <= index) {
            int thisRow = Math.min(cols, remaining);
            consumed += thisRow;
            remaining -= thisRow;
            row++;
        }
        int rowCount = Math.min(cols, remaining);
        int col = index - consumed;
        int rows = (arrangedCount + cols - 1) / cols;
        float offU = (col - (rowCount - 1) * 0.5f) * step;
        float offV = (row - (rows - 1) * 0.5f) * step;
        // The block is centred halfway between the zone centre and the desk centre, e.g. (0.5,
        // 0.66) for SOUTH.
        float centerX = Mth.lerp(0.5F, zone.centerX(), DESK_CENTER);
        float centerZ = Mth.lerp(0.5F, zone.centerZ(), DESK_CENTER);
        float x = centerX + inwardX * offV + tangentX * offU;
        float z = centerZ + inwardZ * offV + tangentZ * offU;
        // The clamp keeps every arranged die at least 0.06 from each desk edge.
        x = Mth.clamp(x, 0.06F, 0.94F);
        z = Mth.clamp(z, 0.06F, 0.94F);
        return new XZ(x, z);
    }

    /** 轮到本座掷骰时的镜头中心：从本座可落区中心向桌心插值 0.45。 */
    public static XZ focusAt(Seat localSeat) {
        // SOUTH gives (0.5, 0.82 − 0.45 × 0.32) = (0.5, 0.676); a null seat fails in the switch
        // inside zoneFor.
        Zone zone = zoneFor(localSeat);
        return new XZ(Mth.lerp(0.45F, zone.centerX(), DESK_CENTER),
                Mth.lerp(0.45F, zone.centerZ(), DESK_CENTER));
    }

    /** 让 {@code pip} 面朝上的固定姿态：X 为俯仰，Z 为翻滚。 */
    public static FaceRotation face(int pip) {
        if (pip < 1 || pip > 6) {
            throw new IllegalArgumentException("pip: " + pip);
        }
        // After the range check, default is reached only for 6, a half turn about X; pip 1 uses no
        // rotation at all.
        return switch (pip) {
            case 1 -> new FaceRotation(0f, 0f);
            case 2 -> new FaceRotation(90f, 0f);
            case 3 -> new FaceRotation(0f, 90f);
            case 4 -> new FaceRotation(0f, -90f);
            case 5 -> new FaceRotation(-90f, 0f);
            default -> new FaceRotation(180f, 0f);
        };
    }

    /**
     * Each seat gets a disk of radius 0.15 centred 0.18 from its own edge on the midline: SOUTH
     * (0.5, 0.82), NORTH (0.5, 0.18), WEST (0.18, 0.5), EAST (0.82, 0.5).
     */
    private static Zone zoneFor(Seat seat) {
        // 可落区中心位于本座一侧、距桌边 ZONE_FROM_EDGE 处。
        float cx = switch (seat) {
            case SOUTH -> 0.5f;
            case NORTH -> 0.5f;
            case WEST -> ZONE_FROM_EDGE;
            case EAST -> 1f - ZONE_FROM_EDGE;
        };
        float cz = switch (seat) {
            case SOUTH -> 1f - ZONE_FROM_EDGE;
            case NORTH -> ZONE_FROM_EDGE;
            case WEST -> 0.5f;
            case EAST -> 0.5f;
        };
        return new Zone(cx, cz, ZONE_RADIUS);
    }

    /**
     * 已整齐占位骰的包围盒（四边外扩 pad），依次为 minX、maxX、minZ、maxZ。 {@code arrangedCount≤0} 返回空。
     */
    private static float[] arrangedBounds(Seat seat, int arrangedCount, float padHalf) {
        if (arrangedCount <= 0) {
            return new float[0];
        }
        // The bounds start inverted (min 1, max 0), so the first arranged point sets all four.
        float minX = 1f;
        float maxX = 0f;
        float minZ = 1f;
        float maxZ = 0f;
        for (int i = 0; i < arrangedCount; i++) {
            XZ at = arrangedAt(seat, i, arrangedCount);
            minX = Math.min(minX, at.x());
            maxX = Math.max(maxX, at.x());
            minZ = Math.min(minZ, at.z());
            maxZ = Math.max(maxZ, at.z());
        }
        // padHalf widens each side; positions passes ARRANGED_AVOID_PAD here.
        return new float[] {minX - padHalf, maxX + padHalf, minZ - padHalf, maxZ + padHalf};
    }

    /**
     * The length check means the empty array never contains a point; the edges count as inside.
     */
    private static boolean insideBox(float[] stackBox, float x, float z) {
        return stackBox.length == 4
                && x >= stackBox[0] && x <= stackBox[1]
                && z >= stackBox[2] && z <= stackBox[3];
    }

    /**
     * The inequality is strict, so a point exactly 0.18 from the centre is allowed; squared
     * distances avoid a square root.
     */
    private static boolean nearDeskCenter(float x, float z) {
        float dx = x - DESK_CENTER, dz = z - DESK_CENTER;
        return dx * dx + dz * dz < CENTER_KEEP_OUT * CENTER_KEEP_OUT;
    }

    /**
     * Runs up to 12 relaxation passes. In each pass, every die is checked against later dice,
     * arranged dice, the desk centre and the box, in that order. All dice are then clamped into
     * the disk, and the loop stops early once a pass moves nothing.
     */
    private static void separate(float[] x, float[] z, float spacing, float centerX, float centerZ,
                                 float maxRadius, float[] stackX, float[] stackZ, float[] stackBox) {
        float minSqr = spacing * spacing;
        float avoidSpacing = spacing + ARRANGED_AVOID_PAD * 0.55f;
        float avoidSqr = avoidSpacing * avoidSpacing;
        for (int pass = 0; pass < 12; pass++) {
            boolean moved = false;
            for (int i = 0; i < x.length; i++) {
                for (int j = i + 1; j < x.length; j++) {
                    float dx = x[j] - x[i];
                    float dz = z[j] - z[i];
                    float sqr = dx * dx + dz * dz;
                    if (sqr >= minSqr) {
                        continue;
                    }
                    float distance = (float) Math.sqrt(Math.max(sqr, 1.0E-6F));
                    // Each die of an overlapping pair moves half the shortfall, ending exactly
                    // spacing apart. Coincident dice (distance floored at 0.001) split along the x
                    // axis.
                    float push = (spacing - distance) * 0.5F;
                    float nx = sqr < 1.0E-6F ? 1f : dx / distance;
                    float nz = sqr < 1.0E-6F ? 0f : dz / distance;
                    x[i] -= nx * push;
                    z[i] -= nz * push;
                    x[j] += nx * push;
                    z[j] += nz * push;
                    moved = true;
                }
                // 与整齐静态骰碰撞：只推新落点，不动占位（占位位置由 arrangedAt 唯一决定）。
                for (int s = 0; s < stackX.length; s++) {
                    float dx = x[i] - stackX[s];
                    float dz = z[i] - stackZ[s];
                    float sqr = dx * dx + dz * dz;
                    if (sqr >= avoidSqr) {
                        continue;
                    }
                    float distance = (float) Math.sqrt(Math.max(sqr, 1.0E-6F));
                    // The new die takes the full shortfall because the arranged point stays fixed.
                    // A coincident die is pushed outward from the desk centre, or along +z if that
                    // direction is zero.
                    float push = avoidSpacing - distance;
                    float nx = sqr < 1.0E-6F ? Math.signum(centerX - DESK_CENTER) : dx / distance;
                    float nz = sqr < 1.0E-6F ? Math.signum(centerZ - DESK_CENTER) : dz / distance;
                    if (nx == 0f && nz == 0f) {
                        nz = 1f;
                    }
                    x[i] += nx * push;
                    z[i] += nz * push;
                    moved = true;
                }
                if (nearDeskCenter(x[i], z[i])) {
                    float dx = x[i] - DESK_CENTER, dz = z[i] - DESK_CENTER;
                    float d = (float) Math.sqrt(Math.max(dx * dx + dz * dz, 1.0E-6F));
                    // The extra 0.001 places the die just beyond CENTER_KEEP_OUT, so the strict
                    // test no longer fires.
                    float push = CENTER_KEEP_OUT - d + 0.001F;
                    float nx = d < 1e-4F ? Math.signum(centerX - DESK_CENTER) : dx / d;
                    float nz = d < 1e-4F ? Math.signum(centerZ - DESK_CENTER) : dz / d;
                    if (nx == 0f && nz == 0f) {
                        nz = 1f;
                    }
                    x[i] += nx * push;
                    z[i] += nz * push;
                    moved = true;
                }
                if (insideBox(stackBox, x[i], z[i])) {
                    float mx = (stackBox[0] + stackBox[1]) * 0.5f;
                    float mz = (stackBox[2] + stackBox[3]) * 0.5f;
                    float dx = x[i] - mx;
                    float dz = z[i] - mz;
                    if (Math.abs(dx) < 1e-4f && Math.abs(dz) < 1e-4f) {
                        dx = Math.signum(centerX - DESK_CENTER);
                        dz = Math.signum(centerZ - DESK_CENTER);
                        if (dx == 0f && dz == 0f) {
                            dz = 1f;
                        }
                    }
                    // Each axis gets the move to the box side that faces the die's offset from the
                    // box centre, plus 0.001. Only the smaller of the two moves is applied, e.g. a
                    // die 0.01 inside the maxX side and 0.03 inside the maxZ side moves 0.011 in
                    // x.
                    float pushX = dx >= 0 ? (stackBox[1] + 1e-3F - x[i]) : (stackBox[0] - 1e-3F - x[i]);
                    float pushZ = dz >= 0 ? (stackBox[3] + 1e-3F - z[i]) : (stackBox[2] - 1e-3F - z[i]);
                    if (Math.abs(pushX) <= Math.abs(pushZ)) {
                        x[i] += pushX;
                    } else {
                        z[i] += pushZ;
                    }
                    moved = true;
                }
            }
            for (int i = 0; i < x.length; i++) {
                // Clamping follows every pass, so the returned points always lie within maxRadius
                // of the centre.
                clampToDisk(x, z, i, centerX, centerZ, maxRadius);
            }
            if (!moved) {
                break;
            }
        }
    }

    /**
     * A point outside the disk is moved radially onto its rim; a point inside is left alone.
     */
    private static void clampToDisk(float[] x, float[] z, int index, float centerX, float centerZ,
                                    float maxRadius) {
        float dx = x[index] - centerX;
        float dz = z[index] - centerZ;
        float sqr = dx * dx + dz * dz;
        if (sqr <= maxRadius * maxRadius) {
            return;
        }
        float distance = (float) Math.sqrt(Math.max(sqr, 1.0E-6F));
        float scale = maxRadius / distance;
        x[index] = centerX + dx * scale;
        z[index] = centerZ + dz * scale;
    }

    /**
     * Only the first used entries are checked, which lets scatter test just the dice already
     * placed; a distance strictly below spacing counts as too close.
     */
    private static boolean tooClose(float[] x, float[] z, int used, float px, float pz, float spacing) {
        float minSqr = spacing * spacing;
        for (int i = 0; i < used; i++) {
            float dx = x[i] - px;
            float dz = z[i] - pz;
            if (dx * dx + dz * dz < minSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disk, in local desk units, where a seat's dice may land.
     */
    private record Zone(float centerX, float centerZ, float radius) {
    }
}
