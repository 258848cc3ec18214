/*
 * Scores a set of Farkle dice faces under a HandScores point table. breakdown splits the faces
 * into scoring chunks: it tries whole-hand patterns first, then a five-long run with loose 1s or
 * 5s, then sets and single 1s or 5s. It returns an empty list unless every die is used, and score
 * adds up the chunks. isBust asks the lighter question of whether any subset would score at all.
 * Both paths count dice with countByFace, which puts faces 1 to 6 into slots 1 to 6 of a
 * seven-slot array.
 */
package jalrorex.farkle.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Farkle 计分：把一组骰面拆成得分块，按 {@link HandScores} 分数表计分。
 */
public final class FarkleRules {

    /** 一个得分块：分数、参与计分的骰面与文本键。 */
    public record ScoreChunk(int points, int[] faces, String labelKey) {
    }

    /** 每局的目标分。 */
    public static final int TARGET = 10000;

    /** 开局门槛分。 */
    public static final int OPENING = 500;

    private FarkleRules() {
    }

    /**
     * 给一组骰出的 pip 算总分；无法整组计分时为 0。
     */
    public static int score(int[] pips) {
        return score(pips, HandScores.STANDARD);
    }

    /** 同上，按指定分数表（{@code null} = {@link HandScores#STANDARD}）。 */
    public static int score(int[] pips, HandScores rules) {
        // Because breakdown is all-or-nothing, a hand where any die fits no chunk sums to 0, not
        // to the points of its scoring part.
        int sum = 0;
        for (ScoreChunk c : breakdown(pips, rules)) {
            sum += c.points;
        }
        return sum;
    }

    /**
     * 把一组 pip 拆成得分块。每块含 {@code points / faces[] / 文本键}。
     *
     * <p>算法：整组模式（顺子 / 三对 / 两个三条）优先；其次是带散 1/5 的短顺子；
     * 最后是同点数三条以上与散 1/5——无法完整匹配时返回空列表。
     */
    public static List<ScoreChunk> breakdown(int[] pips) {
        return breakdown(pips, HandScores.STANDARD);
    }

    /**
     * 按 {@code rules} 拆得分块。规则只换**点数**，拆法共用本类的结构
     * （顺子 / 三连 / 散 1-5 / 多组同点数）。
     */
    public static List<ScoreChunk> breakdown(int[] pips, HandScores rules) {
        // Null or empty input yields no chunks, so score returns 0.
        if (pips == null || pips.length == 0) {
            return List.of();
        }
        // A null table falls back to STANDARD. A value of 0 in the table switches that pattern
        // off, which is why each test below checks for a value above 0.
        HandScores r = rules == null ? HandScores.STANDARD : rules;
        int[] counts = countByFace(pips);
        // Whole-hand patterns come first, so that 1-2-3-4-5-6 scores as one straight instead of
        // being split into a run plus a leftover die.
        if (pips.length == 6 && r.straight() > 0 && isStraight(counts, 1, 6)) {
            return List.of(new ScoreChunk(r.straight(), pips.clone(), "farkle.score.straight"));
        }
        if (pips.length == 6 && r.pairs() > 0 && isThreePairs(counts)) {
            return List.of(new ScoreChunk(r.pairs(), pips.clone(), "farkle.score.three_pairs"));
        }
        // isTwoTriplets itself demands six counted dice, so no length check is needed here.
        if (r.triplets() > 0 && isTwoTriplets(counts)) {
            return List.of(new ScoreChunk(r.triplets(), pips.clone(), "farkle.score.two_triplets"));
        }
        // The low run is tried before the high run. With the straight switched off, 1-2-3-4-5-6
        // fails the low run because the leftover 6 may not stand alone. It then succeeds as the
        // high run 2-6 with a loose 1, if the table allows loose 1s in runs.
        List<ScoreChunk> lowRun = runChunks(pips, counts, r, 1, 5, r.low(), "farkle.score.low");
        if (!lowRun.isEmpty()) {
            return lowRun;
        }
        List<ScoreChunk> highRun = runChunks(pips, counts, r, 2, 6, r.high(), "farkle.score.high");
        if (!highRun.isEmpty()) {
            return highRun;
        }
        List<ScoreChunk> chunks = new ArrayList<>();
        // remaining tracks which faces are still unassigned; any face left nonzero after the loop
        // makes the whole hand unscorable.
        int[] remaining = counts.clone();
        for (int face = 1; face <= 6; face++) {
            int c = remaining[face];
            if (c <= 0) {
                continue;
            }
            int base = r.setBase(face);
            // Three or more dice of a face with a set value become one chunk; above three dice
            // this needs a growth factor. For example, base 200 with five dice and grow 2 gives
            // two multiplications in scaled, so the chunk scores 800.
            if (c >= 3 && base > 0 && (c == 3 || r.grow() > 0)) {
                chunks.add(new ScoreChunk(scaled(base, c, r.grow()), repeat(face, c), "farkle.score.kind"));
                remaining[face] = 0;
                continue;
            }
            if (c >= 3 && base > 0) {
                // 多于三颗但分数表不允许加倍：整组无法计分。
                return List.of();
            }
            // With fewer than three dice, or a face with no set value, each die must score singly;
            // otherwise it stays in remaining.
            int one = r.single(face);
            if (one > 0) {
                chunks.add(new ScoreChunk(c * one, repeat(face, c),
                        face == 1 ? "farkle.score.ones" : "farkle.score.fives"));
                remaining[face] = 0;
            }
        }
        for (int face = 1; face <= 6; face++) {
            if (remaining[face] != 0) {
                return List.of();
            }
        }
        // countByFace skips pips outside 1 to 6, so they never reach a chunk; comparing the
        // consumed dice with pips.length rejects such hands.
        int consumed = 0;
        for (ScoreChunk chunk : chunks) {
            consumed += chunk.faces.length;
        }
        return consumed == pips.length ? List.copyOf(chunks) : List.of();
    }

    private static List<ScoreChunk> runChunks(int[] pips, int[] counts, HandScores rules,
                                              int from, int to, int points, String labelKey) {
        // A run needs its table value above 0 and at least one die of each face from..to.
        if (points <= 0 || !covers(counts, from, to)) {
            return List.of();
        }
        // One die of each run face is taken out. Whatever is left over may only be 1s or 5s, and
        // only when the table enables both the in-run allowance and the single value for that
        // face.
        int[] leftover = counts.clone();
        for (int face = from; face <= to; face++) {
            leftover[face]--;
        }
        for (int face = 1; face <= 6; face++) {
            if (leftover[face] > 0
                    && !(face == 1 && rules.runOnes() > 0 && rules.one() > 0)
                    && !(face == 5 && rules.runFives() > 0 && rules.five() > 0)) {
                return List.of();
            }
        }
        List<ScoreChunk> chunks = new ArrayList<>();
        // The run chunk lists each face once in ascending order, rather than echoing the caller's
        // dice.
        int[] runFaces = new int[to - from + 1];
        for (int i = 0; i < runFaces.length; i++) {
            runFaces[i] = from + i;
        }
        chunks.add(new ScoreChunk(points, runFaces, labelKey));
        if (leftover[1] > 0) {
            chunks.add(new ScoreChunk(leftover[1] * rules.one(), repeat(1, leftover[1]), "farkle.score.ones"));
        }
        if (leftover[5] > 0) {
            chunks.add(new ScoreChunk(leftover[5] * rules.five(), repeat(5, leftover[5]), "farkle.score.fives"));
        }
        // The same consumed-versus-length check rejects pips outside 1 to 6 here.
        int consumed = 0;
        for (ScoreChunk chunk : chunks) {
            consumed += chunk.faces.length;
        }
        return consumed == pips.length ? List.copyOf(chunks) : List.of();
    }

    /** 这一把摇完没任何得分组合？ */
    public static boolean isBust(int[] pips) {
        return isBust(pips, HandScores.STANDARD);
    }

    /**
     * 这一把摇完没任何得分组合？按 {@code rules}。**单 1 / 单 5 取决于配置**：
     * {@code one = 0} 时单个 1 不算得分；{@code five = 0} 同理。
     */
    public static boolean isBust(int[] pips, HandScores rules) {
        // Null or empty input counts as not a bust.
        if (pips == null || pips.length == 0) {
            return false;
        }
        HandScores r = rules == null ? HandScores.STANDARD : rules;
        int[] counts = countByFace(pips);
        // Each check only needs some scoring subset to exist, not a full breakdown. So with one()
        // above 0, a hand holding a 1 is not a bust even when breakdown would reject the whole
        // hand. Likewise, any three of a kind with a set value counts here regardless of the
        // growth factor.
        if (r.one() > 0 && counts[1] > 0) {
            return false;
        }
        if (r.five() > 0 && counts[5] > 0) {
            return false;
        }
        for (int face = 1; face <= 6; face++) {
            if (counts[face] >= 3 && r.setBase(face) > 0) {
                return false;
            }
        }
        if (pips.length == 6 && r.straight() > 0 && isStraight(counts, 1, 6)) {
            return false;
        }
        if (pips.length == 6 && r.pairs() > 0 && isThreePairs(counts)) {
            return false;
        }
        if (r.triplets() > 0 && isTwoTriplets(counts)) {
            return false;
        }
        if (r.low() > 0 && covers(counts, 1, 5)) {
            return false;
        }
        if (r.high() > 0 && covers(counts, 2, 6)) {
            return false;
        }
        return true;
    }

    /**
     * Multiplies base by grow once for each die beyond three; a grow of 0 or 1 leaves the base
     * unchanged.
     */
    private static int scaled(int base, int count, int grow) {
        int score = base;
        for (int c = 3; c < count; c++) {
            score *= Math.max(1, grow);
        }
        return score;
    }

    private static boolean covers(int[] counts, int from, int to) {
        for (int face = from; face <= to; face++) {
            if (counts[face] <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires exactly one die of each face in from..to and none anywhere else.
     */
    private static boolean isStraight(int[] counts, int from, int to) {
        for (int face = 1; face <= 6; face++) {
            boolean wanted = face >= from && face <= to;
            if (counts[face] != (wanted ? 1 : 0)) {
                return false;
            }
        }
        return true;
    }

    private static int[] repeat(int face, int count) {
        int[] faces = new int[count];
        for (int i = 0; i < count; i++) {
            faces[i] = face;
        }
        return faces;
    }

    /**
     * Every face must hold 0 or 2 dice, and three faces with pairs means six dice in total.
     */
    private static boolean isThreePairs(int[] counts) {
        int pairs = 0;
        for (int face = 1; face <= 6; face++) {
            if (counts[face] == 2) {
                pairs++;
            } else if (counts[face] != 0) {
                return false;
            }
        }
        return pairs == 3;
    }

    /**
     * Every face must hold 0 or 3 dice; the sum check confirms six counted dice.
     */
    private static boolean isTwoTriplets(int[] counts) {
        int triplets = 0, sum = 0;
        for (int face = 1; face <= 6; face++) {
            sum += counts[face];
            if (counts[face] == 3) {
                triplets++;
            } else if (counts[face] != 0) {
                return false;
            }
        }
        return sum == 6 && triplets == 2;
    }

    /**
     * Slot 0 stays unused so counts can be indexed by face directly; out-of-range pips are
     * dropped.
     */
    private static int[] countByFace(int[] pips) {
        int[] counts = new int[7];
        for (int pip : pips) {
            if (pip >= 1 && pip <= 6) {
                counts[pip]++;
            }
        }
        return counts;
    }
}
