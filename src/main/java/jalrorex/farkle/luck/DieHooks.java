package jalrorex.farkle.luck;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Building blocks for die specs: path resolvers, bias resolvers, branch planners,
 * luck-delta atoms, group aggregations and roll predicates.
 */
public final class DieHooks {
	private DieHooks() {}

	/** Resolver that always takes the {@code R} path. */
	public static DieSpec.PathChoice fair(int i, int n, RollContext ctx, boolean judged, java.util.Set<Integer> active){ return DieSpec.PathChoice.R(); }
	/** Resolver that always takes the {@code F} path. */
	public static DieSpec.PathChoice lucky(int i, int n, RollContext ctx, boolean judged, java.util.Set<Integer> active){ return DieSpec.PathChoice.F(); }
	/** Resolver that always takes the {@code P} path. */
	public static DieSpec.PathChoice post(int i, int n, RollContext ctx, boolean judged, java.util.Set<Integer> active){ return DieSpec.PathChoice.P(); }
	/** Biases every roll toward a copy of {@code W}. */
	public static DieSpec.ResolveFn alwaysBias(int[] W) {
		// The lambda holds its own copy, so later writes to W do not change the bias.
		int[] w = W.clone();
		return (i, n, ctx, judged, active) -> DieSpec.PathChoice.B(w);
	}
	/** Biases toward {@code W} when {@code n} is 1 or 6, otherwise takes {@code F}. */
	public static DieSpec.ResolveFn n1Or6(int[] W) {
		int[] w = W.clone();
		return (i, n, ctx, judged, active) -> (n == 1 || n == 6) ? DieSpec.PathChoice.B(w) : DieSpec.PathChoice.F();
	}
	/** Biases toward {@code W} only when {@code n} is 6 and a judged roll was charged
	 *  Perfect, otherwise takes {@code F}. */
	public static DieSpec.ResolveFn perfectAll(int[] W) {
		int[] w = W.clone();
		return (i, n, ctx, judged, active) -> (n == 6 && judged && ctx.charge() == RollContext.ChargeGrade.PERFECT)
				? DieSpec.PathChoice.B(w) : DieSpec.PathChoice.F();
	}
	/** Biases toward {@code W} only the dice whose index is in the active set,
	 *  otherwise takes {@code F}. */
	public static DieSpec.ResolveFn activeBias(int[] W) {
		int[] w = W.clone();
		// A null active set biases no die.
		return (i, n, ctx, judged, active) -> (active != null && active.contains(i)) ? DieSpec.PathChoice.B(w) : DieSpec.PathChoice.F();
	}
	/** True when {@code n} is 6 and a judged roll was charged Perfect. */
	public static boolean whenN6Perfect(int n, RollContext ctx, boolean judged) { return n == 6 && judged && ctx.charge() == RollContext.ChargeGrade.PERFECT; }

	/** When {@link #whenN6Perfect} holds and there are at least {@code k} peers, plans
	 *  one branch per {@code k}-subset of the peers, all equally likely; otherwise a
	 *  single branch with an empty set. */
	public static DieSpec.PlanBranchesFn exclusive(int k) {
		return (peers, n, ctx, judged) -> {
			List<DieSpec.BranchChoice> out = new ArrayList<>();
			if (whenN6Perfect(n, ctx, judged) && peers.size() >= k) {
				int m = peers.size();
				// idx holds k ascending positions into peers, starting at 0..k-1, and steps
				// through every k-subset in lexicographic order.
				int[] idx = new int[k];
				for (int i = 0; i < k; i++) idx[i] = i;
				List<Set<Integer>> combos = new ArrayList<>();
				while (true) {
					Set<Integer> s = new HashSet<>();
					// The set holds the peer values, not their positions in the list.
					for (int i = 0; i < k; i++) s.add(peers.get(idx[i]));
					combos.add(s);
					int t = k - 1;
					while (t >= 0 && idx[t] == m - k + t) t--;
					// With k = 0 this is reached on the first pass, so the result is one branch
					// holding an empty set with p = 1.
					if (t < 0) break;
					idx[t]++;
					for (int j = t + 1; j < k; j++) idx[j] = idx[j - 1] + 1;
				}
				// The number of branches is C(m, k), so it grows quickly with the number of peers.
				double p = 1.0 / combos.size();
				for (Set<Integer> s : combos) out.add(new DieSpec.BranchChoice(p, s));
				return out;
			}
			out.add(new DieSpec.BranchChoice(1.0, java.util.Set.of()));
			return out;
		};
	}

	// ---------- luck-delta atoms: roll context + judged flag -> luck change ----------

	/** Clamps {@code v} into {@code [lo, hi]}. */
	public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

	/** Gold: +0.5 on Perfect, +0.025 on Good or Normal, −1.0 on Bad; only for a
	 *  charged, judged roll. */
	public static double gold(RollContext ctx, boolean judged) {
		if (!judged || !ctx.charged()) return 0;
		return switch (ctx.charge()) {
			case PERFECT -> +0.5;
			case GOOD, NORMAL -> 0.025;
			case BAD -> -1.0;
			case NONE -> 0;
		};
	}
	/** Lapis: grows with lapis XP clamped to 0..20, {@code (e^(xp/20) − 1) / 10}. */
	public static double lapis(RollContext ctx, boolean judged) {
		double xp = clamp(ctx.lapisXp(), 0.0, 20.0);
		// Example: xp 10 gives (e^0.5 - 1)/10 ≈ 0.065, and xp 20 gives (e - 1)/10 ≈ 0.172.
		return xp <= 0 ? 0 : (Math.exp(xp / 20.0) - 1.0) / 10.0;
	}
	/** Emerald: +0.08 with an emerald target, plus 0.1 on Perfect. */
	public static double emerald(RollContext ctx, boolean judged) {
		return (ctx.hasEmeraldTarget() ? 0.08 : 0.0) + perfectFlat(ctx, judged, 0.1);
	}
	/** Iron: +0.1 Perfect / +0.025 Good / −0.2 Bad. */
	public static double iron(RollContext ctx, boolean judged) {
		if (!judged || !ctx.charged()) return 0;
		return switch (ctx.charge()) {
			case PERFECT -> +0.10;
			case GOOD -> +0.025;
			case BAD -> -0.2;
			case NORMAL, NONE -> 0;
		};
	}
	/** Copper: +0.05 Perfect / +0.025 Good / −0.2 Bad. */
	public static double copper(RollContext ctx, boolean judged) {
		if (!judged || !ctx.charged()) return 0;
		return switch (ctx.charge()) {
			case PERFECT -> +0.05;
			case GOOD -> +0.025;
			case BAD -> -0.2;
			case NORMAL, NONE -> 0;
		};
	}
	/** Shared judgment model: Bad −0.5, Normal −0.2, Good/Perfect 0. */
	public static double judgmentSoft(RollContext ctx, boolean judged) {
		if (!judged || !ctx.charged()) return 0;
		return switch (ctx.charge()) {
			case PERFECT, GOOD, NONE -> 0.0;
			case NORMAL -> -0.2;
			case BAD -> -0.5;
		};
	}
	/** Variant judgment model: Bad −0.5, Normal −0.2, Good −0.1, Perfect 0. */
	public static double softBng(RollContext ctx, boolean judged) {
		if (!judged || !ctx.charged()) return 0;
		return switch (ctx.charge()) {
			case PERFECT, NONE -> 0.0;
			case GOOD -> -0.1;
			case NORMAL -> -0.2;
			case BAD -> -0.5;
		};
	}
	/** Expected amethyst delta: 0.3 scaled by entity luck / 5 (clamped), plus the
	 *  soft judgment term. {@link #sampleAmethyst} draws the hit instead. */
	public static double amethyst(RollContext ctx, boolean judged) {
		return 0.3 * clamp(ctx.entityLuck() / 5.0, 0.0, 1.0) + judgmentSoft(ctx, judged);
	}

	/** Cherry: +0.1 in daylight. */
	public static double cherry(RollContext ctx, boolean judged) {
		return ctx.hasDaylight() ? 0.1 : 0.0;
	}
	/** Sculk: +0.1 below sea level without daylight, plus the soft judgment term. */
	public static double sculk(RollContext ctx, boolean judged) {
		return (ctx.belowSeaNoDaylight() ? 0.1 : 0.0) + judgmentSoft(ctx, judged);
	}

	/** Crying: +0.08 with a crying target, plus 0.1 on Perfect. */
	public static double crying(RollContext ctx, boolean judged) {
		return (ctx.hasCryingTarget() ? 0.08 : 0.0) + perfectFlat(ctx, judged, 0.1);
	}

	/** {@code flat} on a charged, judged Perfect roll, otherwise 0. */
	public static double perfectFlat(RollContext ctx, boolean judged, double flat) {
		return judged && ctx.charged() && ctx.charge() == RollContext.ChargeGrade.PERFECT ? flat : 0.0;
	}

	/** Only the soft judgment term. */
	public static double softOnly(RollContext ctx, boolean judged) {
		return judgmentSoft(ctx, judged);
	}

	// ---------- aggregate machinery ----------

	/** Default group aggregation: no delta gives 0, a non-stackable die counts once,
	 *  stackable dice sum their deltas. */
	public static double aggregateDefault(List<DieSpec> g, RollContext ctx, boolean judged) {
		// The group must be non-empty. Its head alone decides whether there is a delta and whether
		// the group stacks.
		DieSpec head = g.get(0);
		if (head.luckDelta() == null) return 0.0;
		if (!head.stackable()) return head.luckDelta().apply(ctx, judged);
		double s = 0.0;
		// Every member's luckDelta is applied, so in a stackable group each member needs a
		// non-null delta.
		for (DieSpec d : g) s += d.luckDelta().apply(ctx, judged);     // K independent hits sum
		return s;
	}

	/** Cherry groups: one daylight bonus plus one soft judgment term per member. */
	public static double aggregateCherry(List<DieSpec> g, RollContext ctx, boolean judged) {
		// The daylight bonus counts once however many cherry dice there are, while the judgment
		// term counts per member.
		return cherry(ctx, judged) + g.size() * judgmentSoft(ctx, judged);
	}

	/** Draws the amethyst bonus: each counted member hits +0.3 with chance
	 *  {@code entityLuck/5} (clamped), plus one soft judgment term per counted member;
	 *  a non-stackable group counts once. */
	public static double sampleAmethyst(List<DieSpec> g, RollContext ctx,
			boolean judged, java.util.Random r) {
		// Consumes exactly k draws from r, so a seeded Random gives the same result for the same
		// group.
		int k = g.get(0).stackable() ? g.size() : 1;
		double s = 0.0;
		// Example: entityLuck 2.5 gives p = 0.5. The mean per counted member, 0.3·p, equals the
		// non-judgment term of amethyst.
		double p = clamp(ctx.entityLuck() / 5.0, 0.0, 1.0);
		for (int i = 0; i < k; i++) if (r.nextDouble() < p) s += 0.3;
		return s + k * judgmentSoft(ctx, judged);                // k independent judgment soft hits
	}

	/** Face weights for faces 1..6: {@code 100 + 300·known[f]·luck} each, normalised
	 *  to sum to 1. Index 0 is unused. */
	public static double[] resinWeights(int[] known, double luck) {
		// known must have at least 7 entries; faces are indexed 1..6.
		double[] w = new double[7];
		double c = 100.0, a = 300.0;
		double sum = 0;
		for (int f = 1; f <= 6; f++) {
			// Example: luck 1 with known[6] = 1 and the rest 0 gives face 6 400/900 and each other
			// face 100/900. With luck 0 every face is 1/6.
			w[f] = c + a * known[f] * luck;
			sum += w[f];
		}
		for (int f = 1; f <= 6; f++) w[f] /= sum;
		return w;
	}

	// ---------- roll predicates ----------

	public static boolean n1Or6(DieSpec[] lineup, int n) { return n == 1 || n == 6; }
	public static boolean odd(DieSpec[] lineup, int n) { return (n & 1) == 1; }
	public static boolean even(DieSpec[] lineup, int n) { return (n & 1) == 0; }
	public static boolean n6(DieSpec[] lineup, int n) { return n == 6; }
	public static boolean n2to5(DieSpec[] lineup, int n) { return n >= 2 && n <= 5; }
	/** True when more than two dice in the lineup are netherite. */
	public static boolean netheriteCrowd(DieSpec[] lineup, int n) {
		if (lineup == null) return false;
		int peers = 0;
		// Every lineup entry must be non-null, since id() is called on each one.
		for (DieSpec d : lineup) if ("netherite".equals(d.id())) peers++;
		return peers > 2;
	}
}
