/*
 * Turns dice items, item stacks and item id strings into registered DieSpecs, and anything
 * unrecognised falls back to the plain die. It also builds a RollContext for a roll and attaches a
 * charge grade to it. Every fallback goes through DieRegistry, so DieRegistry.bootstrap must run
 * first.
 */
package jalrorex.farkle.luck;

import jalrorex.farkle.game.ChargeBar;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.item.DiceItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 物品/环境 → DieSpec、RollContext 的桥接。
 */
public final class RollBridge {
    private RollBridge() {}

    /** Item→DieSpec。非 DiceItem→plain。 */
    public static DieSpec ofItem(Item item) {
        // A DiceItem whose dieId is null, empty or unregistered also yields plain, through
        // getOrPlain.
        if (item instanceof DiceItem di) return DieRegistry.getOrPlain(di.dieId());
        return DieRegistry.plain();
    }

    public static DieSpec ofStack(ItemStack stack) {
        // A null stack and an empty stack both map to plain.
        return stack == null || stack.isEmpty() ? DieRegistry.plain() : ofItem(stack.getItem());
    }

    /** itemIds → DieSpec[]。 */
    public static DieSpec[] ofItemIds(String[] itemIds) {
        // itemIds itself must be non-null; null elements become plain, and the output keeps the
        // input's order and length.
        DieSpec[] out = new DieSpec[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) out[i] = ofItemId(itemIds[i]);
        return out;
    }

    /** itemId→DieSpec（按注册名约定 &lt;ns&gt;:dice_&lt;id&gt;；未知降级 plain）。 */
    public static DieSpec ofItemId(String itemId) {
        if (itemId == null || itemId.isEmpty()) return DieRegistry.plain();
        // The namespace is stripped if present. For example, "a:dice_gold" gives path "dice_gold",
        // then id "gold", and "dice_gold" with no colon works the same way.
        int colon = itemId.indexOf(':');
        String path = colon >= 0 ? itemId.substring(colon + 1) : itemId;
        // The bare "dice" path is the plain die.
        if ("dice".equals(path)) return DieRegistry.plain();
        if (path.startsWith("dice_")) {
            String id = path.substring("dice_".length());
            if ("oxidized_copper".equals(id)) id = "copper_rust"; // 物品别名，对应铜锈骰
            return DieRegistry.getOrPlain(id);
        }
        return DieRegistry.plain();
    }

    /** 组装投掷侧环境。 */
    public static RollContext context(ServerLevel level, BlockPos desk, LivingEntity roller, FarkleTable table) {
        return RollContext.of(level, desk, roller, table);
    }

    /** 注入充能档；env 为 null 时基于 NEUTRAL。 */
    public static RollContext withCharge(RollContext env, ChargeBar.Grade grade) {
        // withCharge builds a new context, so NEUTRAL itself is never changed.
        RollContext e = env == null ? RollContext.NEUTRAL : env;
        return e.withCharge(grade);
    }
}
