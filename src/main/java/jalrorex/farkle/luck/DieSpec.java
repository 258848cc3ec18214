/*
 * Describes a die as a record of optional function hooks: a judgment trigger, three ways to
 * contribute luck (per-die delta, whole-pool aggregate, random sample), a weight rewriter, a
 * per-slot path choice, and a named mutex group with its own branch planner. Dice are made through
 * Builder, which fills unset hooks with null, except that resolve defaults to DieHooks::fair and
 * stackable defaults to true. build() is the only place the record is checked, and it checks just
 * that resolve is present.
 */
package jalrorex.farkle.luck;

import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 骰子声明式定义：各行为以函数字段给出，由 Builder 组装。
 */
public record DieSpec(
        String id,
        boolean stackable,
        DieSpec.TriggerFn triggersJudgment,
        DieSpec.LuckDeltaFn luckDelta,       // nullable
        DieSpec.LuckAggregateFn luckAggregate,// nullable：整集合 δ(cherry)
        DieSpec.LuckSampleFn luckSample,     // nullable：amethyst 采样
        DieSpec.PostWeightsFn postWeights,   // nullable：resin 改写权重
        DieSpec.ResolveFn resolve,           // PathChoice 产出
        String mutexId,                      // nullable：跨骰命名互斥组（目前仅 gilded）
        DieSpec.PlanBranchesFn planBranches  // nullable：互斥组的分支规划（目前仅 gilded exclusive）
) {
    @FunctionalInterface public interface TriggerFn { boolean test(DieSpec[] pool, int n); }
    @FunctionalInterface public interface LuckDeltaFn { double apply(RollContext env, boolean judged); }
    @FunctionalInterface public interface LuckAggregateFn { double apply(List<DieSpec> pool, RollContext env, boolean judged); }
    @FunctionalInterface public interface LuckSampleFn { double apply(List<DieSpec> pool, RollContext env, boolean judged, Random rng); }
    /** 输入原始权重 + Luck，输出新权重。 */
    @FunctionalInterface public interface PostWeightsFn { double[] apply(int[] rawWeights, double luck); }

    /** PathChoice：'F' 公平,'R','P','B' 带权重；weights 仅 B 非空。 */
    public record PathChoice(char kind, int[] weights) {
        /**
         * weights is null unless kind is 'B'; B stores the caller's array by reference, so later
         * edits to that array show through the record.
         */
        public static PathChoice F() { return new PathChoice('F', null); }
        public static PathChoice R() { return new PathChoice('R', null); }
        public static PathChoice P() { return new PathChoice('P', null); }
        public static PathChoice B(int[] weights) { return new PathChoice('B', weights); }
    }
    /**
     * The active set is passed alongside slot and n so a resolver can pick its path from which
     * indices are active in the current branch.
     */
    @FunctionalInterface public interface ResolveFn { PathChoice apply(int slot, int n, RollContext env, boolean judged, Set<Integer> active); }

    /** 一个分支：概率 + 该分支下的激活下标集合。 */
    public record BranchChoice(double prob, Set<Integer> active) {}
    /**
     * Returns one BranchChoice per branch, each pairing a probability with the set of peer indices
     * active in that branch.
     */
    @FunctionalInterface public interface PlanBranchesFn { List<BranchChoice> apply(List<Integer> peers, int n, RollContext env, boolean judged); }

    public static Builder builder(String id) { return new Builder(id); }

    public static final class Builder {
        private final String id;
        /**
         * A die is stackable unless stackable(false) is called.
         */
        private boolean stackable = true;
        private TriggerFn triggersJudgment;
        private LuckDeltaFn luckDelta;
        private LuckAggregateFn luckAggregate;
        private LuckSampleFn luckSample;
        private PostWeightsFn postWeights;
        /**
         * Because of this default, build() fails only if resolve(null) was called explicitly.
         */
        private ResolveFn resolve = DieHooks::fair;
        private String mutexId;
        private PlanBranchesFn planBranches;
        private Builder(String id) { this.id = id; }
        public Builder stackable(boolean v) { this.stackable = v; return this; }
        public Builder triggers(TriggerFn f) { this.triggersJudgment = f; return this; }
        public Builder luck(LuckDeltaFn f) { this.luckDelta = f; return this; }
        public Builder luckAggregate(LuckAggregateFn f) { this.luckAggregate = f; return this; }
        public Builder luckSample(LuckSampleFn f) { this.luckSample = f; return this; }
        public Builder postWeights(PostWeightsFn f) { this.postWeights = f; return this; }
        public Builder resolve(ResolveFn f) { this.resolve = f; return this; }
        /**
         * The group id and its planner are always set together, so calling mutex(null, null)
         * clears both.
         */
        public Builder mutex(String mutexId, PlanBranchesFn planBranches) {
            this.mutexId = mutexId;
            this.planBranches = planBranches;
            return this;
        }
        public DieSpec build() {
            // Only resolve is required; every other hook may stay null.
            if (resolve == null) throw new IllegalStateException("DieSpec '" + id + "' needs resolve()");
            return new DieSpec(id, stackable, triggersJudgment, luckDelta, luckAggregate,
                    luckSample, postWeights, resolve, mutexId, planBranches);
        }
    }
}
