/*
 * Keeps one static, insertion-ordered map from die id to DieSpec, which bootstrap fills with every
 * built-in die, using DieSpec builders directly or through the two private helpers. Lookups come
 * in three strengths: get throws on an unknown id, getOrPlain falls back to the plain die, and
 * plain throws until bootstrap has run. isBootstrapped only checks for the "plain" entry, which
 * bootstrap registers first, so bootstrap must run before any fallback lookup.
 */
package jalrorex.farkle.luck;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 骰子注册表 + bootstrap()。
 */
public final class DieRegistry {
    /** 各偏置骰子的面权重（下标 0..5 对应点数 1..6）。 */
    public static final int[] W_IRON = {1, 1, 1, 1, 3, 1};
    /**
     * Face 5 carries 10 and face 1 carries 3 of a total of 17, and the other faces carry 1 each.
     */
    public static final int[] W_DIAMOND = {3, 1, 1, 1, 10, 1};
    /**
     * Same shape as diamond, but the weight of 10 sits on face 6 instead of face 5.
     */
    public static final int[] W_NETHERITE = {3, 1, 1, 1, 1, 10};
    /**
     * Only face 1 has a nonzero weight, so every other face is excluded.
     */
    public static final int[] W_GILDED = {1, 0, 0, 0, 0, 0};
    /**
     * Face 2 has weight 100 against 1 for each other face, 105 in total.
     */
    public static final int[] W_COPPER_RUST = {1, 100, 1, 1, 1, 1};
    public static final int[] W_PRISMARINE = {1, 1, 100, 1, 1, 1};
    public static final int[] W_WARPED = {1, 1, 1, 100, 1, 1};
    /**
     * Face 5 has weight 50 against 1 for each other face, 55 in total.
     */
    public static final int[] W_DRIPSTONE = {1, 1, 1, 1, 50, 1};

    /**
     * LinkedHashMap keeps registration order, so view() iterates in bootstrap order starting with
     * plain.
     */
    private static final Map<String, DieSpec> BY_ID = new LinkedHashMap<>();

    private DieRegistry() {}

    /** 注册全部既有骰子（幂等）。 */
    public static void bootstrap() {
        if (isBootstrapped()) return; // 幂等：已注册过则直接返回，防重复 register
        // plain goes in first; its presence is what isBootstrapped and plain() test for.
        register(DieSpec.builder("plain").resolve(DieHooks::fair).build());

        // gold cannot stack and uses the n1Or6 trigger, while lapis and emerald can stack and pass
        // a null trigger.
        register(lucky("gold", DieHooks::gold, false, DieHooks::n1Or6));
        register(lucky("lapis", DieHooks::lapis, true, null));
        register(lucky("emerald", DieHooks::emerald, true, null));

        // iron is built by hand because it resolves through alwaysBias with W_IRON instead of the
        // lucky resolver the helper uses.
        register(DieSpec.builder("iron").stackable(false)
                .triggers(DieHooks::odd).luck(DieHooks::iron)
                .resolve(DieHooks.alwaysBias(W_IRON)).build());
        register(lucky("copper", DieHooks::copper, false, DieHooks::even));
        // amethyst never calls stackable, so it keeps whatever the builder's default is, and it
        // adds a luck sampler.
        register(DieSpec.builder("amethyst")
                .luck(DieHooks::amethyst).luckSample(DieHooks::sampleAmethyst)
                .resolve(DieHooks::lucky).build());
        register(DieSpec.builder("cherry").stackable(false)
                .luck(DieHooks::cherry).luckAggregate(DieHooks::aggregateCherry)
                .resolve(DieHooks::lucky).build());
        register(lucky("sculk", DieHooks::sculk, true, null));
        register(lucky("crying_obsidian", DieHooks::crying, true, null));
        // diamond and netherite share the softBng luck hook and differ only in their trigger and
        // in the weight table given to n1Or6.
        register(DieSpec.builder("diamond").triggers(DieHooks::n2to5)
                .luck(DieHooks::softBng)
                .resolve(DieHooks.n1Or6(W_DIAMOND)).build());
        register(DieSpec.builder("netherite").triggers(DieHooks::netheriteCrowd)
                .luck(DieHooks::softBng)
                .resolve(DieHooks.n1Or6(W_NETHERITE)).build());
        // gilded is the only die here with a mutex group; it passes "gilded" together with
        // exclusive(1).
        register(DieSpec.builder("gilded").triggers(DieHooks::n6)
                .resolve(DieHooks.activeBias(W_GILDED))
                .mutex("gilded", DieHooks.exclusive(1)).build());
        // These four dice differ only in id and weight table; the shared setup lives in
        // perfectBias.
        register(perfectBias("copper_rust", W_COPPER_RUST));
        register(perfectBias("prismarine", W_PRISMARINE));
        register(perfectBias("warped", W_WARPED));
        register(perfectBias("dripstone", W_DRIPSTONE));
        // resin：输出权重经 postWeights 改写
        register(DieSpec.builder("resin").luck(DieHooks::softOnly)
                .postWeights(DieHooks::resinWeights).resolve(DieHooks::post).build());
    }

    /**
     * A null spec fails with NullPointerException("spec"). A duplicate id throws
     * IllegalStateException and leaves the existing entry in place, which is why bootstrap guards
     * against a second run.
     */
    public static void register(DieSpec spec) {
        Objects.requireNonNull(spec, "spec");
        if (BY_ID.containsKey(spec.id())) throw new IllegalStateException("die already registered: " + spec.id());
        BY_ID.put(spec.id(), spec);
    }

    /**
     * A null id finds nothing in the map and so also ends in IllegalArgumentException.
     */
    public static DieSpec get(String id) {
        DieSpec s = BY_ID.get(id);
        if (s == null) throw new IllegalArgumentException("unknown die: " + id);
        return s;
    }

    /** id 为空或未知时降级为 plain。 */
    public static DieSpec getOrPlain(String id) {
        // Falls back only on a missing id; it still throws through plain() if bootstrap has not
        // run.
        if (id == null || id.isEmpty()) return plain();
        DieSpec s = BY_ID.get(id);
        return s != null ? s : plain();
    }

    public static DieSpec plain() {
        DieSpec s = BY_ID.get("plain");
        if (s == null) throw new IllegalStateException("DieRegistry.bootstrap() not called");
        return s;
    }

    /**
     * The returned view is read-only but live, so later registrations show up in it.
     */
    public static Map<String, DieSpec> view() {
        return Collections.unmodifiableMap(BY_ID);
    }

    public static boolean isBootstrapped() {
        return BY_ID.containsKey("plain");
    }

    /**
     * trig is passed through unchanged and may be null; the resolver is always DieHooks::lucky.
     */
    private static DieSpec lucky(String id, DieSpec.LuckDeltaFn luck, boolean stackable, DieSpec.TriggerFn trig) {
        return DieSpec.builder(id).stackable(stackable).triggers(trig)
                .luck(luck).resolve(DieHooks::lucky).build();
    }

    /**
     * Every die built here triggers on n6, uses softOnly luck and resolves with perfectAll over
     * its own weights.
     */
    private static DieSpec perfectBias(String id, int[] weights) {
        return DieSpec.builder(id).triggers(DieHooks::n6).luck(DieHooks::softOnly)
                .resolve(DieHooks.perfectAll(weights)).build();
    }
}
