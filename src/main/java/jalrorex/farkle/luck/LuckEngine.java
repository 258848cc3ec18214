/*
 * Produces a biased dice roll for a Farkle-style game. A luck value L is sampled from the dice
 * specs' hooks, and one activation plan is drawn from the product of mutually exclusive branch
 * groups. Uniform 'R' and weighted 'B' slots are then rolled. The face multiset of the 'F' slots
 * is drawn from a distribution exponentially tilted toward higher or lower continuation value, and
 * 'P' slots are drawn one at a time from DieHooks.resinWeights. Continuation value comes from
 * LuckTable, which memoizes an optimal-play expectation over quantized turn scores. It is built on
 * score() and a static table of every face multiset for up to six dice.
 */
package jalrorex.farkle.luck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jalrorex.farkle.game.HandScores;

/**
 * 概率引擎：计算幸运值 L、枚举激活方案并灌骰。
 *
 * F 位的多重集 y 按 P(y) ∝ P_natural(y) · exp(β·u(X+y)) 抽取；
 * β 由二分求得，使倾斜后的期望价值等于 orderStatTarget（α = L-1，m = A^|α|）。
 */
public final class LuckEngine {
    private LuckEngine() {
    }

    // ===== 数值参数 =====
    public static final double DEFAULT_A = 4.0;      // 序统计指数底：m = A^|α|
    public static final double DEFAULT_FLOOR = 0.05; // 倾斜分布与先验的混合比例
    /**
     * Upper bound on the quantized turn score that LuckTable tracks; W returns the score unchanged
     * at or above it.
     */
    public static final int DEFAULT_CAP = 5000;
    /**
     * Quantization step for turn scores; with the defaults the grid is 0, 50, …, 5000, which is
     * 101 points.
     */
    public static final int DEFAULT_STEP = 50;

    // ===== 入口 =====
    public static boolean judgmentTriggered(DieSpec[] dice, int n) {
        // Returns true as soon as any die's optional triggersJudgment predicate accepts the whole
        // dice array; dice without a predicate are skipped.
        for (var d : dice) {
            if (d.triggersJudgment() != null && d.triggersJudgment().test(dice, n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否需要产幸运池：等同 judgmentTriggered。
     */
    public static boolean needsCharge(DieSpec[] dice, int n) {
        return judgmentTriggered(dice, n);
    }

    /**
     * 幸运值 L = 1 + 各组贡献之和，钳到 [0,2]。
     */
    public static double computeLSampled(DieSpec[] dice, RollContext ctx, Random rng, boolean judged) {
        // 按 id 分组，每组采样一次贡献
        Map<String, java.util.List<DieSpec>> groups = new HashMap<>();
        // Only dice with a luckDelta or luckAggregate hook take part, and dice sharing an id
        // contribute once as a group, not once per die.
        for (var d : dice) {
            if (contributesLuck(d)) {
                groups.computeIfAbsent(d.id(), k -> new java.util.ArrayList<>()).add(d);
            }
        }
        double s = 0;
        for (var g : groups.values()) {
            s += sampleLuckGroup(g, ctx, judged, rng);
        }
        // Contributions are added to 1 and clamped, e.g. group values 0.4 and 0.9 give 2.3, which
        // becomes 2.
        return DieHooks.clamp(1 + s, 0, 2);
    }

    private static boolean contributesLuck(DieSpec spec) {
        return spec.luckDelta() != null || spec.luckAggregate() != null;
    }

    private static double sampleLuckGroup(java.util.List<DieSpec> group, RollContext ctx, boolean judged, Random rng) {
        // The first member's hooks stand for the whole group. The order is luckSample, which may
        // use rng, then luckAggregate, then DieHooks.aggregateDefault; a group whose dice set only
        // luckDelta reaches the default.
        DieSpec spec = group.get(0);
        if (spec.luckSample() != null) {
            return spec.luckSample().apply(group, ctx, judged, rng);
        }
        if (spec.luckAggregate() != null) {
            return spec.luckAggregate().apply(group, ctx, judged);
        }
        return DieHooks.aggregateDefault(group, ctx, judged);
    }

    // ===== 激活分叉：枚举候选激活集 → 每集解析各位 PathChoice =====
    /** 候选激活方案：概率 + 每微位 kind + 各 B 位权重（按 slot 顺序） */
    public record ActivationPlan(double prob, char[] kinds, int[][] biasWeights) {
    }

    /**
     * Dice are grouped by mutexId, counting only those that also have planBranches, and the first
     * die seen in a group supplies its brancher. One plan is emitted per combination of the
     * groups' BranchChoice lists, with the branch probabilities multiplied and the active slot
     * sets united.
     */
    public static List<ActivationPlan> activationPlans(DieSpec[] dice, int n, RollContext ctx, boolean judged) {
        // 收集互斥分叉组（按 mutexId 分组）
        Map<String, List<Integer>> peers = new HashMap<>();
        Map<String, DieSpec.PlanBranchesFn> branchers = new HashMap<>();
        for (int i = 0; i < dice.length; i++) {
            DieSpec d = dice[i];
            if (d.mutexId() != null && d.planBranches() != null) {
                peers.computeIfAbsent(d.mutexId(), k -> new ArrayList<>()).add(i);
                branchers.putIfAbsent(d.mutexId(), d.planBranches());
            }
        }
        List<ActivationPlan> plans = new ArrayList<>();
        // With no branching group there is exactly one plan, with probability 1 and an empty
        // active set.
        if (peers.isEmpty()) { // 单方案
            plans.add(buildPlan(dice, n, judged, ctx, Set.of(), 1.0));
            return plans;
        }
        // 各组分支做笛卡尔积，概率相乘
        List<String> ids = new ArrayList<>(peers.keySet());
        List<List<DieSpec.BranchChoice>> lists = new ArrayList<>();
        for (String id : ids) {
            lists.add(branchers.get(id).apply(peers.get(id), n, ctx, judged));
        }
        int[] cursor = new int[lists.size()];
        while (true) {
            double prob = 1;
            Set<Integer> active = new HashSet<>();
            for (int g = 0; g < lists.size(); g++) {
                DieSpec.BranchChoice bc = lists.get(g).get(cursor[g]);
                prob *= bc.prob();
                active.addAll(bc.active());
            }
            plans.add(buildPlan(dice, n, judged, ctx, active, prob));
            // 进位式递增游标，全部回绕则枚举结束
            int t = lists.size() - 1;
            // Odometer step: bump the last cursor and, on overflow, reset it and carry left. E.g.
            // list sizes {2,3} give 00,01,02,10,11,12; then both wrap, t reaches -1 and
            // enumeration stops.
            while (t >= 0 && ++cursor[t] >= lists.get(t).size()) {
                cursor[t--] = 0;
            }
            if (t < 0) {
                break;
            }
        }
        return plans;
    }

    /**
     * Each die's resolve hook sees its own slot index and the shared active set and returns a
     * kind. Only 'B' results carry weights, which are copied in slot order so pour can consume
     * them with a running index.
     */
    private static ActivationPlan buildPlan(DieSpec[] dice, int n, boolean judged, RollContext ctx, Set<Integer> active, double prob) {
        char[] kinds = new char[dice.length];
        List<int[]> bw = new ArrayList<>();
        for (int i = 0; i < dice.length; i++) {
            var c = dice[i].resolve().apply(i, n, ctx, judged, active);
            kinds[i] = c.kind();
            if (c.kind() == 'B') {
                bw.add(c.weights().clone());
            }
        }
        return new ActivationPlan(prob, kinds, bw.toArray(new int[0][]));
    }

    /**
     * 灌骰：使用默认 A、floor，且不覆盖 L。
     *
     * @param table   计分价值表
     * @param dice    本场骰
     * @param ctx     上下文，null 时用 RollContext.NEUTRAL
     * @param turn    本手已积分
     */
    public static PourResult pour(LuckTable table, DieSpec[] dice, RollContext ctx, double turn, Random rng) {
        return pour(table, dice, ctx, turn, null, DEFAULT_A, DEFAULT_FLOOR, rng);
    }

    /** @param LOverride 非 null 时直接用作 L，否则按骰采样 */
    public static PourResult pour(LuckTable table, DieSpec[] dice, RollContext ctx, double turn,
                                  Double LOverride, double A, double floor, Random rng) {
        // rng is required, and a null ctx falls back to NEUTRAL. Null or empty dice return an
        // empty result with L = 1 and β = 0 without drawing from rng.
        if (rng == null) {
            throw new IllegalArgumentException("rng");
        }
        if (ctx == null) {
            ctx = RollContext.NEUTRAL;
        }
        if (dice == null || dice.length == 0) {
            return new PourResult(new int[0], 1, 0, new int[7]);
        }
        int n = dice.length;
        // The judgment flag is computed once and passed to L sampling, plan building and the
        // branchers, so they all see the same value.
        boolean judged = judgmentTriggered(dice, n);
        // L：有覆盖值则用之，否则按骰采样
        double L = LOverride != null ? LOverride : computeLSampled(dice, ctx, rng, judged);

        // 1. 按概率抽取一个激活方案
        List<ActivationPlan> plans = activationPlans(dice, n, ctx, judged);
        double rPlan = rng.nextDouble();
        double accPlan = 0;
        // The last plan is the fallback when rounding leaves the cumulative sum below rPlan. E.g.
        // probabilities 0.3 and 0.7 with rPlan 0.45 pick the second plan.
        ActivationPlan plan = plans.get(plans.size() - 1);
        for (var p : plans) {
            accPlan += p.prob();
            if (rPlan < accPlan) {
                plan = p;
                break;
            }
        }

        // 2. 掷 R（均匀）与 B（按权重）位
        int[] X = new int[7];
        int[] slotPips = new int[n];   // F/P 位由后段回填
        int bi = 0;
        for (int i = 0; i < plan.kinds().length; i++) {
            if (plan.kinds()[i] == 'B') {
                // biasWeights lists only B slots, in slot order, so bi advances in step with the
                // kinds array.
                int face = sampleWeights(plan.biasWeights()[bi++], rng);
                slotPips[i] = face;
                X[face]++;
            } else if (plan.kinds()[i] == 'R') {
                int face = 1 + rng.nextInt(6);
                slotPips[i] = face;
                X[face]++;
            }
        }

        // 3. F 位：按倾斜分布抽取多重集 y，再打乱为逐位点数
        int nF = 0;
        int nResin = 0;
        for (char k : plan.kinds()) {
            if (k == 'F') {
                nF++;
            } else if (k == 'P') {
                nResin++;
            }
        }
        double beta = 0;
        int[] yCounts = new int[7];
        int[] luckyPips;
        if (nF > 0) {
            // The total die count and nResin are passed so that each F candidate's value already
            // averages over the later P draws.
            FDist fd = solveF(table, X, nF, n, nResin, L, turn, A, floor);
            beta = fd.beta();
            double r = rng.nextDouble();
            double acc = 0;
            // Same cumulative draw as the plan pick, falling back to the last multiset.
            var pick = fd.ys()[fd.ys().length - 1];
            for (int i = 0; i < fd.ys().length; i++) {
                acc += fd.p()[i];
                if (r < acc) {
                    pick = fd.ys()[i];
                    break;
                }
            }
            // Cloned so the result never shares arrays with the static multiset table.
            yCounts = pick.counts().clone();
            // The chosen multiset is shuffled so that which F slot gets which face is uniformly
            // random.
            luckyPips = expandMultiset(yCounts, rng);
        } else {
            luckyPips = new int[0];
        }

        // 4. P 位：known = X + y，逐颗按 resinWeights 采样并更新 known
        int[] known = merge(X, yCounts);
        int[] resinPips = new int[nResin];
        for (int i = 0; i < nResin; i++) {
            // sampleNormalized reads indices 1..6 of these weights and expects them to sum to
            // about 1.
            double[] w = DieHooks.resinWeights(known, L);
            resinPips[i] = sampleNormalized(w, rng);
            known[resinPips[i]]++;
        }

        // 5. 回填 F/P 位（按 slot 顺序）
        int li = 0;
        int ri = 0;
        // Slots of any kind other than R, B, F or P keep pip 0.
        for (int i = 0; i < plan.kinds().length; i++) {
            if (plan.kinds()[i] == 'F') {
                slotPips[i] = luckyPips[li++];
            } else if (plan.kinds()[i] == 'P') {
                slotPips[i] = resinPips[ri++];
            }
        }
        // counts covers the R, B, F and P slots together.
        return new PourResult(slotPips, L, beta, known);
    }

    // ===== 内部 =====
    private static int sampleWeights(int[] aw, Random rng) {
        int sum = 0;
        for (int x : aw) {
            sum += x;
        }
        // Weights here are indexed 0..5 for faces 1..6, unlike the 1..6 indexing elsewhere. E.g.
        // {1,0,0,0,0,3}: r = 0 gives face 1, and r = 1..3 give face 6. A zero sum makes nextInt
        // throw.
        int r = rng.nextInt(sum);
        int acc = 0;
        for (int f = 0; f < 6; f++) {
            acc += aw[f];
            if (r < acc) {
                return f + 1;
            }
        }
        return 6;
    }

    private static int sampleNormalized(double[] w1to6, Random rng) {
        // Cumulative draw over indices 1..6, with face 6 as the fallback when rounding leaves r
        // above the total.
        double r = rng.nextDouble();
        double acc = 0;
        for (int f = 1; f <= 6; f++) {
            acc += w1to6[f];
            if (r < acc) {
                return f;
            }
        }
        return 6;
    }

    private static int[] expandMultiset(int[] m, Random rng) {
        int n = 0;
        for (int f = 1; f <= 6; f++) {
            n += m[f];
        }
        int[] faces = new int[n];
        int w = 0;
        // Faces are written in ascending order and then shuffled with Fisher–Yates. E.g. counts
        // 1→2, 5→1 give [1,1,5] before the shuffle.
        for (int f = 1; f <= 6; f++) {
            for (int k = 0; k < m[f]; k++) {
                faces[w++] = f;
            }
        }
        for (int i = n - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int t = faces[i];
            faces[i] = faces[j];
            faces[j] = t;
        }
        return faces;
    }

    // ===== LuckTable：按计分表与开局门槛计算续抽价值 =====

    /** 灌骰结果：逐位点数（按 slot 顺序）+ L + β + 各点数计数（counts[i] = i 点的骰数） */
    public record PourResult(int[] pips, double L, double beta, int[] counts) {
    }

    /**
     * Value oracle for one scoring chart and opening threshold. W and rollValue are mutually
     * recursive and share HashMap memo tables keyed on quantized state; these tables are filled
     * lazily during lookups and persist across pour calls.
     */
    public static final class LuckTable {
        public final HandScores chart;
        public final int opening;
        public final int cap;
        public final int step;   // 状态量化步长：格点数 ≈ cap/step

        public LuckTable(HandScores chart, int opening) {
            this(chart, opening, DEFAULT_CAP, DEFAULT_STEP);
        }

        /** @param cap 已积分状态上限；@param step 状态量化步长 */
        public LuckTable(HandScores chart, int opening, int cap, int step) {
            // A null chart uses HandScores.STANDARD, and a negative opening becomes 0, which
            // canBank treats as no threshold.
            this.chart = chart == null ? HandScores.STANDARD : chart;
            this.opening = Math.max(0, opening);
            this.cap = cap;
            this.step = step;
        }

        /** 把已积分量化到 step 的倍数并钳到 [0, cap] */
        int quantize(double t) {
            // Rounds to the nearest step multiple and then clamps. E.g. with step 50, 1234/50 =
            // 24.68 rounds to 25, giving 1250, while 1224 gives 1200.
            int q = (int) Math.round(t / step) * step;
            return Math.min(cap, Math.max(0, q));
        }

        /** 某多重集的前沿解集：[score, used, ...] 按 score 升序、used 严格升序（Pareto）。flat 数组省对象 */
        int[] frontier(int[] m) {
            // Results are memoized by pack(m), which is unique while every count is at most 6.
            int key = pack(m);
            int[] hit = frontCache.get(key);
            if (hit != null) {
                return hit;
            }
            Map<Integer, Integer> opts = new HashMap<>();
            // Collects the best score for each number of dice used, over all non-empty scoring
            // sub-multisets of m.
            enumSub(m, new int[7], 1, opts);
            // 按 used 升序，score 严格递增收集；记忆化
            List<Integer> usedKeys = new ArrayList<>(opts.keySet());
            Collections.sort(usedKeys);
            List<Integer> flat = new ArrayList<>();
            // Scores are positive, so the smallest used count is always kept. After it, an entry
            // survives only if it beats every entry that uses fewer dice. E.g. if one die scores
            // 100 and two dice also score 100, the two-dice entry is dropped.
            int best = -1;
            for (int used : usedKeys) {
                int sc = opts.get(used);
                if (sc > best) {
                    best = sc;
                    flat.add(sc);
                    flat.add(used);
                }
            }
            int[] arr = new int[flat.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = flat.get(i);
            }
            frontCache.put(key, arr);
            return arr;
        }

        private void enumSub(int[] m, int[] cur, int face, Map<Integer, Integer> opts) {
            // Depth-first choice of 0..m[face] copies of each face 1..6, so a multiset visits the
            // product of (count+1) over its faces. At the leaf, empty or non-scoring choices are
            // ignored.
            if (face > 6) {
                boolean any = false;
                for (int f = 1; f <= 6; f++) {
                    if (cur[f] > 0) {
                        any = true;
                        break;
                    }
                }
                if (!any) {
                    return;
                }
                int sc = score(cur, chart);
                if (sc <= 0) {
                    return;
                }
                int used = 0;
                for (int f = 1; f <= 6; f++) {
                    used += cur[f];
                }
                Integer prev = opts.get(used);
                if (prev == null || sc > prev) {
                    opts.put(used, sc);
                }
                return;
            }
            for (int k = 0; k <= m[face]; k++) {
                cur[face] = k;
                enumSub(m, cur, face + 1, opts);
            }
            cur[face] = 0;
        }

        // 缓存
        private final Map<Integer, int[]> frontCache = new HashMap<>();   // pack(m) → [score,used,...]
        private final Map<Long, Double> wCache = new HashMap<>();       // (n<<32)|t → W（t 为量化值）
        private final Map<Long, Double> rvCache = new HashMap<>();      // pack<<20 | n<<16 | q → rollValue

        /**
         * 续抽价值 W(n, t)：余 n 颗、已积 t 分时掷骰并按最优策略继续的期望值。
         * 多重集按自然概率加权；t ≥ cap 时直接返回 t。
         */
        public double W(int n, double tRaw) {
            // Quantizing first bounds both the cache keys and the recursion to the grid.
            int t = quantize(tRaw);
            long key = ((long) n << 32) | (t & 0xFFFFFFFFL);
            Double hit = wCache.get(key);
            if (hit != null) {
                return hit;
            }
            // At or above cap the value is just t, and nothing is cached for it.
            if (t >= cap) {
                return t;   // 超 cap 直接按 t 计
            }
            // A 0.0 placeholder is stored before recursing. If rounding maps t plus a small score
            // back to the same grid point, the nested call reads 0 for this state instead of
            // recursing forever.
            wCache.put(key, 0.0);   // 重入占位，防止递归回到同一 key
            double total = 0;
            // ALL_MS[n] includes non-scoring rolls, whose rollValue is 0 because the turn score is
            // lost, so they add nothing to the expectation.
            for (Multiset ms : ALL_MS[n]) {
                double v = rollValue(ms.counts(), n, t);   // rollValue 内量化
                if (v == 0) {
                    continue;
                }
                total += ms.prob() * v;
            }
            wCache.put(key, total);
            return total;
        }

        /** 掷出 m 后的最优价值：逐个尝试前沿保留方案，取停手存分与续抽中的较大者 */
        public double rollValue(int[] m, int n, double tRaw) {
            int t = quantize(tRaw);
            // t/step must stay below 65536 and n below 16 so that the packed fields do not
            // overlap; pack is below 7^6, so shifting it by 20 fits in a long.
            long key = ((long) pack(m) << 20) | ((long) n << 16) | (t / step);   // t 已量化 ⇒ t/step 精确 q
            Double hit = rvCache.get(key);
            if (hit != null) {
                return hit;
            }
            // Starting at 0 means a roll with an empty frontier, a farkle, is worth nothing,
            // including the turn score t already held.
            double best = 0;
            int[] front = frontier(m);
            for (int i = 0; i < front.length; i += 2) {
                int sc = front[i];
                int used = front[i + 1];
                int t2 = t + sc;
                int left = n - used;
                // Using every die resets the pool to six, the hot-dice rule.
                if (left == 0) {
                    left = 6;        // 热手
                }
                // Banking is only an option once opening is met. E.g. with opening 500, t = 300
                // and sc = 100, banking gives 0, so the option is worth W(n - used, 400).
                double v = canBank(t2) ? t2 : 0;      // 停手存分 t2（未达 opening 时不能存分）
                double w = W(left, t2);
                if (w > v) {
                    v = w;          // 续抽
                }
                if (v > best) {
                    best = v;
                }
            }
            rvCache.put(key, best);
            return best;
        }

        boolean canBank(int t) {
            return opening <= 0 || t >= opening;
        }
    }

    // ===== 多重集表 =====
    private record Multiset(int pack, int[] counts, double prob) {
    }

    /**
     * Built once at class initialization and shared read-only by W and solveF.
     */
    private static final Multiset[][] ALL_MS = buildAllMs();

    // 按骰数枚举所有多重集及其自然概率
    private static Multiset[][] buildAllMs() {
        Multiset[][] all = new Multiset[7][];
        // Zero dice have a single empty multiset with probability 1.
        all[0] = new Multiset[]{new Multiset(0, new int[7], 1)};
        for (int n = 1; n <= 6; n++) {
            List<Multiset> list = new ArrayList<>();
            int pow = 1;
            for (int i = 0; i < n; i++) {
                pow *= 6;
            }
            for (int c1 = 0; c1 <= n; c1++) {
                for (int c2 = 0; c2 <= n - c1; c2++) {
                    for (int c3 = 0; c3 <= n - c1 - c2; c3++) {
                        for (int c4 = 0; c4 <= n - c1 - c2 - c3; c4++) {
                            for (int c5 = 0; c5 <= n - c1 - c2 - c3 - c4; c5++) {
                                int c6 = n - c1 - c2 - c3 - c4 - c5;
                                int[] c = {0, c1, c2, c3, c4, c5, c6};
                                // ways = n! / ∏ c_f! is the number of ordered rolls with these
                                // counts; dividing by 6^n gives the probability. E.g. n = 2 with
                                // one 1 and one 5 gives 2!/(1!·1!) = 2 ways, so 2/36.
                                int ways = factorial(n);
                                for (int f = 1; f <= 6; f++) {
                                    ways /= factorial(c[f]);
                                }
                                list.add(new Multiset(pack(c), c, (double) ways / pow));
                            }
                        }
                    }
                }
            }
            all[n] = list.toArray(new Multiset[0]);
        }
        return all;
    }

    // ===== F 位：多重集 y 的离散分布 =====
    private record FDist(Multiset[] ys, double[] p, double beta) {
    }

    /**
     * F 位分布：对每个 y 计算价值 u（有 P 位时对其结果边缘化求期望），再按 α = L-1 做指数倾斜。
     */
    private static FDist solveF(LuckTable table, int[] X, int nF, int nTotal, int nResin,
                                double L, double turn, double A, double floor) {
        // Each candidate y for the nF F slots gets its natural probability as the prior. Its value
        // is rollValue of X+y over the whole hand of nTotal dice at the current turn score.
        Multiset[] ys = ALL_MS[nF];
        double[] priors = new double[ys.length];
        double[] us = new double[ys.length];
        for (int i = 0; i < ys.length; i++) {
            priors[i] = ys[i].prob();
            // 有 P 位时对其所有结果按概率加权求价值
            int[] merged = merge(X, ys[i].counts());
            // With P slots present, the value is the probability-weighted average of rollValue
            // over every reachable final count vector.
            if (nResin > 0) {
                double u = 0;
                for (double[] row : marginalizePost(merged, nResin, L)) {
                    int[] c = new int[7];
                    for (int f = 1; f <= 6; f++) {
                        c[f] = (int) row[f];
                    }
                    u += row[7] * table.rollValue(c, nTotal, turn);
                }
                us[i] = u;
            } else {
                us[i] = table.rollValue(merged, nTotal, turn);
            }
        }
        // α = L - 1, so L = 1 returns the prior unchanged, L = 2 leans toward high value and L = 0
        // toward low value. β is searched in [-400, 400].
        var tr = tilt(us, priors, L - 1, A, floor, 400);
        return new FDist(ys, tr.p(), tr.beta());
    }

    /** 枚举 nResin 颗 P 位的所有结果（逐颗按 resinWeights）：返回 [_, f1..f6, prob] 行 */
    private static List<double[]> marginalizePost(int[] counts, int nResin, double L) {
        // Breadth-first over the P draws. Each layer extends every reachable count vector by one
        // face with probability p·w[f], and identical vectors are merged by pack key so each layer
        // holds distinct multisets. In each output row, index 0 is unused, 1..6 hold counts and 7
        // holds the probability.
        List<int[]> cs = new ArrayList<>();
        List<Double> ps = new ArrayList<>();
        cs.add(counts.clone());
        ps.add(1.0);
        int[] tmp = new int[7];
        for (int r = 0; r < nResin; r++) {
            Map<Integer, Double> nxt = new HashMap<>();
            Map<Integer, int[]> ex = new HashMap<>();
            for (int i = 0; i < cs.size(); i++) {
                int[] c = cs.get(i);
                double p = ps.get(i);
                double[] w = DieHooks.resinWeights(c, L);
                for (int f = 1; f <= 6; f++) {
                    if (w[f] <= 0) {
                        continue;
                    }
                    // tmp is a scratch buffer; a copy is stored only the first time a packed key
                    // appears.
                    System.arraycopy(c, 0, tmp, 0, 7);
                    tmp[f]++;
                    int pk = pack(tmp);
                    nxt.merge(pk, p * w[f], Double::sum);
                    ex.putIfAbsent(pk, tmp.clone());
                }
            }
            cs.clear();
            ps.clear();
            for (var e : nxt.entrySet()) {
                cs.add(ex.get(e.getKey()));
                ps.add(e.getValue());
            }
        }
        List<double[]> out = new ArrayList<>(cs.size());
        for (int i = 0; i < cs.size(); i++) {
            double[] row = new double[8];
            for (int f = 1; f <= 6; f++) {
                row[f] = cs.get(i)[f];
            }
            row[7] = ps.get(i);
            out.add(row);
        }
        return out;
    }

    /**
     * 指数倾斜：二分求 β，使倾斜后的期望价值等于 orderStatTarget，再按 floor 与先验混合。
     */
    private static TiltResult tilt(double[] uValues, double[] prior, double alpha,
                                   double A, double floor, double bmax) {
        int n = uValues.length;
        double u0 = 0;
        double umax = uValues[0], umin = uValues[0];
        for (int i = 0; i < n; i++) {
            u0 += prior[i] * uValues[i];
            umax = Math.max(umax, uValues[i]);
            umin = Math.min(umin, uValues[i]);
        }
        double spread = umax - umin;
        // With no value spread or α close to 0, β is 0 and the result is a copy of the prior;
        // neither orderStatTarget nor the floor mix runs.
        if (spread < 1e-9 || Math.abs(alpha) < 1e-9) {   // 价值无差异或 α≈0 ⇒ β=0，返回先验
            return new TiltResult(Arrays.copyOf(prior, n), 0);
        }
        double target = orderStatTarget(uValues, prior, alpha, A);
        double[] un = new double[n];   // 相对 u0 的偏差，按 spread 归一
        for (int i = 0; i < n; i++) {
            // Centering on the prior mean and dividing by the spread makes β's scale independent
            // of the score units.
            un[i] = (uValues[i] - u0) / spread;
        }
        double lo = -bmax, hi = bmax;
        double[] pWork = new double[n];
        // The tilted mean rises with β, so bisection applies. Ninety halvings of a width-800
        // interval leave it below double resolution, and a target out of reach leaves β at the
        // nearer bound.
        for (int it = 0; it < 90; it++) {   // mean(β) 随 β 递增，二分
            double mid = 0.5 * (lo + hi);
            double mean = meanTilt(mid, un, prior, uValues, pWork);
            if (mean < target) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double beta = 0.5 * (lo + hi);
        meanTilt(beta, un, prior, uValues, pWork);   // 回填 pWork = p
        // E.g. floor 0.05: an outcome with prior 0.1 tilted to 0.5 ends at 0.95·0.5 + 0.05·0.1 =
        // 0.48. Any outcome with a positive prior therefore keeps positive probability.
        if (floor > 0) {   // 与先验混合
            for (int i = 0; i < n; i++) {
                pWork[i] = (1 - floor) * pWork[i] + floor * prior[i];
            }
        }
        return new TiltResult(Arrays.copyOf(pWork, n), beta);
    }

    private static double meanTilt(double beta, double[] un, double[] prior, double[] u, double[] outP) {
        // Subtracting the largest exponent keeps every exp argument at or below 0, so no term
        // overflows; the constant cancels when normalizing. The mean returned is over the raw u
        // values, not the normalized ones.
        double mx = Double.NEGATIVE_INFINITY;
        for (double x : un) {
            mx = Math.max(mx, beta * x);
        }
        double s = 0;
        for (int i = 0; i < un.length; i++) {
            outP[i] = prior[i] * Math.exp(beta * un[i] - mx);
            s += outP[i];
        }
        double mean = 0;
        for (int i = 0; i < un.length; i++) {
            outP[i] /= s;
            mean += outP[i] * u[i];
        }
        return mean;
    }

    private record TiltResult(double[] p, double beta) {
    }

    /**
     * 目标期望：u 排序并合并相同值得到阶梯 CDF F，m = A^|α|；
     * α > 0 取分布 F^m（偏向高 u）下的期望，α < 0 取 1-(1-F)^m（偏向低 u）下的期望。
     */
    private static double orderStatTarget(double[] u, double[] prior, double alpha, double A) {
        int n = u.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> Double.compare(u[a], u[b]));
        List<Double> us = new ArrayList<>();
        List<Double> ps = new ArrayList<>();
        for (int id : idx) {
            // Values within 1e-9 of the previous distinct value are merged, and their
            // probabilities are added.
            if (!us.isEmpty() && Math.abs(u[id] - us.get(us.size() - 1)) < 1e-9) {
                ps.set(ps.size() - 1, ps.get(ps.size() - 1) + prior[id]);
            } else {
                us.add(u[id]);
                ps.add(prior[id]);
            }
        }
        // For integer m, F^m is the distribution of the maximum of m prior draws, and 1-(1-F)^m
        // that of the minimum. E.g. A = 4 and α = 0.5 give m = 2. With u values 0 and 100 at 0.5
        // each, the target is 100·(1 - 0.25) = 75 for α > 0 and 100·0.25 = 25 for α < 0.
        double m = Math.pow(A, Math.abs(alpha));
        double total = 0;
        if (alpha > 0) {   // 偏向高 u
            double c = 0;
            for (int i = 0; i < us.size(); i++) {
                // The clamp keeps rounding in the cumulative sum from pushing it past 1.
                double c2 = Math.min(1.0, c + ps.get(i));
                total += us.get(i) * (Math.pow(c2, m) - Math.pow(c, m));
                c = c2;
            }
        } else {   // 偏向低 u
            double s = 1;
            for (int i = 0; i < us.size(); i++) {
                double s2 = Math.max(0.0, s - ps.get(i));
                total += us.get(i) * (Math.pow(s, m) - Math.pow(s2, m));
                s = s2;
            }
        }
        return total;
    }

    // ===== 多重集工具 =====
    static int pack(int[] c) {
        // Base-7 digits for faces 1..6; each code is unique while every count is at most 6, and
        // the largest is 7^6 - 1 = 117648.
        int p = 0;
        for (int f = 1; f <= 6; f++) {
            p = p * 7 + c[f];
        }
        return p;
    }

    static int[] merge(int[] a, int[] b) {
        int[] c = new int[7];
        for (int f = 1; f <= 6; f++) {
            c[f] = a[f] + b[f];
        }
        return c;
    }

    static int factorial(int n) {
        // Exact in int up to 12!; here it is only called with values up to 6.
        int v = 1;
        for (int i = 2; i <= n; i++) {
            v *= i;
        }
        return v;
    }

    /** 多重集得分（按 chart 计）；有不计分的骰则为 0 */
    static int score(int[] counts, HandScores chart) {
        // Nonzero only when every die in counts is used. The patterns are tried in order: six-die
        // straight, three pairs, two triplets, the 1–5 run with extras, the 2–6 run with extras,
        // then per-face sets and singles. A chart value of 0 or less disables a pattern.
        int n = 0;
        for (int f = 1; f <= 6; f++) {
            n += counts[f];
        }
        if (n == 0) {
            return 0;
        }
        if (n == 6 && chart.straight() > 0 && run(counts, 1, 6)) {
            return chart.straight();
        }
        if (n == 6 && chart.pairs() > 0 && threePairs(counts)) {
            return chart.pairs();
        }
        if (chart.triplets() > 0 && twoTriplets(counts)) {
            return chart.triplets();
        }
        // 短顺子（1-5 / 2-6），可附带若干 1 或 5
        int lowExtra = runWithExtras(counts, chart, 1, 5, chart.low());
        if (lowExtra > 0) {
            return lowExtra;
        }
        int highExtra = runWithExtras(counts, chart, 2, 6, chart.high());
        if (highExtra > 0) {
            return highExtra;
        }
        int total = 0;
        int consumed = 0;
        int[] left = counts.clone();
        for (int face = 1; face <= 6; face++) {
            int k = left[face];
            if (k > 0) {
                int base = chart.setBase(face);
                // Three or more of a face with a set base score as a set. More than three need
                // grow > 0, otherwise the whole multiset scores 0. E.g. base 200, grow 2 and four
                // copies give 400.
                if (k >= 3 && base > 0 && (k == 3 || chart.grow() > 0)) {
                    total += scaled(base, k, chart.grow());
                    consumed += k;
                    left[face] = 0;
                } else if (k >= 3 && base > 0) {
                    return 0;
                } else {
                    // Below three copies, or when the face has no set base, each copy scores the
                    // single value; faces with no single value stay in left.
                    int s = chart.single(face);
                    if (s > 0) {
                        total += k * s;
                        consumed += k;
                        left[face] = 0;
                    }
                }
            }
        }
        // Any die left unscored makes the whole multiset worth 0.
        for (int f = 1; f <= 6; f++) {
            if (left[f] != 0) {
                return 0;
            }
        }
        return consumed == n ? total : 0;
    }

    /** 顺子变体：[from,to] 的顺子 + 若干 1（runOnes 开）/ 5（runFives 开）= points + 附加分；否则为 0 */
    private static int runWithExtras(int[] counts, HandScores chart, int from, int to, int points) {
        // The run takes one die of each face from..to, and leftover dice may only be 1s or 5s when
        // the matching chart switch and value are set. E.g. 1,1,2,3,4,5 with runOnes gives points
        // + one().
        if (points <= 0 || !covers(counts, from, to)) {
            return 0;
        }
        int[] left = counts.clone();
        int runDice = 0;
        for (int face = from; face <= to; face++) {
            left[face]--;
            ++runDice;
        }
        int extra = 0;
        int extraDice = 0;
        for (int face = 1; face <= 6; face++) {
            int k = left[face];
            if (k <= 0) {
                continue;
            }
            if (face == 1 && chart.runOnes() > 0 && chart.one() > 0) {
                extra += k * chart.one();
                extraDice += k;
            } else if (face == 5 && chart.runFives() > 0 && chart.five() > 0) {
                extra += k * chart.five();
                extraDice += k;
            } else {
                return 0;   // 含不可附加的点数 → 不成顺子附加
            }
        }
        int n = 0;
        for (int f = 1; f <= 6; f++) {
            n += counts[f];
        }
        return runDice + extraDice == n ? points + extra : 0;
    }

    private static boolean covers(int[] counts, int from, int to) {
        for (int face = from; face <= to; face++) {
            if (counts[face] <= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean run(int[] c, int from, int to) {
        for (int f = 1; f <= 6; f++) {
            // Exact match: each face in range appears once and every other face is absent.
            int want = f >= from && f <= to ? 1 : 0;
            if (c[f] != want) {
                return false;
            }
        }
        return true;
    }

    private static boolean threePairs(int[] c) {
        int pairs = 0;
        for (int f = 1; f <= 6; f++) {
            // Exactly three faces with two dice each, so four of a kind plus a pair does not
            // qualify.
            if (c[f] == 2) {
                ++pairs;
            } else if (c[f] != 0) {
                return false;
            }
        }
        return pairs == 3;
    }

    private static boolean twoTriplets(int[] c) {
        int sets = 0;
        int dice = 0;
        for (int f = 1; f <= 6; f++) {
            dice += c[f];
            if (c[f] == 3) {
                ++sets;
            } else if (c[f] != 0) {
                return false;
            }
        }
        return dice == 6 && sets == 2;
    }

    /**
     * 同点数组合 = base × max(1, grow)^(count-3)
     */
    private static int scaled(int base, int count, int grow) {
        // E.g. base 1000, grow 2 and count 5 give 1000·2·2 = 4000; a grow of 1 or less leaves the
        // base unchanged.
        int value = base;
        int g = Math.max(1, grow);
        for (int extra = 3; extra < count; extra++) {
            value *= g;
        }
        return value;
    }

}
