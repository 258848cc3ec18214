/*
 * Holds one roll's inputs (level, desk position, roller, table and charge grade) and answers
 * derived questions: the roller's luck, daylight, the kinds of seated entities, and a one-time XP
 * drain. A query whose inputs are null returns 0 or false, so NEUTRAL answers every query without
 * touching the world. The only mutable state is the lapisXp cache. withCharge copies what is
 * cached at that moment, so a drain carries over only if lapisXp was read before the copy.
 */
package jalrorex.farkle.luck;

import java.util.UUID;
import java.util.function.Predicate;

import jalrorex.farkle.game.ChargeBar;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.Seat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/**
 * 投掷侧环境：各 DieSpec 的 hook 读这里而非散读 level。
 *
 * <ul>
 *   <li>entityLuck：投掷者的 LUCK 属性值。</li>
 *   <li>hasDaylight：level+pos 解析。</li>
 *   <li>hasEmeraldTarget：入座实体中有村民/商人/铁傀儡。</li>
 *   <li>hasCryingTarget：入座实体中有 Enemy。</li>
 *   <li>lapisXp()：首次读取时消耗经验，结果缓存。</li>
 * </ul>
 */
public final class RollContext {
    /**
     * Every world reference is null, so reading lapisXp on this shared instance only caches 0.0.
     */
    public static final RollContext NEUTRAL = new RollContext(ChargeGrade.NONE, null, null, null, null);

    /**
     * Never null after construction, because the constructor maps null to NONE.
     */
    private final ChargeGrade charge;
    private final ServerLevel level;
    private final BlockPos desk;          // 桌子坐标（immutable）
    private final LivingEntity roller;    // 投掷者
    private final FarkleTable table;
    /**
     * A null value means not yet read, and after the first read the value never changes.
     */
    private Double lapisXp;               // 惰读缓存：经验至多消耗一次

    public RollContext(ChargeGrade charge, ServerLevel level, BlockPos desk, LivingEntity roller, FarkleTable table) {
        this.charge = charge == null ? ChargeGrade.NONE : charge;
        this.level = level;
        // Stores an immutable copy, so a mutable BlockPos the caller reuses cannot move the desk
        // later.
        this.desk = desk == null ? null : desk.immutable();
        this.roller = roller;
        this.table = table;
    }

    public static RollContext of(ServerLevel level, BlockPos desk, LivingEntity roller, FarkleTable table) {
        return new RollContext(ChargeGrade.NONE, level, desk, roller, table);
    }

    /**
     * A null grade becomes NONE in the constructor.
     */
    public RollContext withCharge(ChargeGrade grade) {
        RollContext e = new RollContext(grade, level, desk, roller, table);
        e.lapisXp = this.lapisXp; // 克隆保留惰读缓存，免重复消耗经验
        return e;
    }

    /** ChargeBar.Grade → ChargeGrade。 */
    public RollContext withCharge(ChargeBar.Grade grade) {
        return withCharge(ChargeGrade.of(grade));
    }

    public ChargeGrade charge() { return charge; }

    /**
     * True for every grade other than NONE, including BAD.
     */
    public boolean charged() { return charge != null && charge != ChargeGrade.NONE; }

    public ServerLevel level() { return level; }

    public BlockPos desk() { return desk; }

    public LivingEntity roller() { return roller; }

    public FarkleTable table() { return table; }

    /** 投掷者的 LUCK 属性值；无投掷者或无该属性时为 0。 */
    public double entityLuck() {
        if (roller == null) return 0.0;
        AttributeInstance a = roller.getAttribute(Attributes.LUCK);
        // getValue includes any active attribute modifiers.
        return a == null ? 0.0 : a.getValue();
    }

    /** 维度有天光、当前为白天且桌子上方可见天空。 */
    public boolean hasDaylight() {
        if (level == null || desk == null) return false;
        // Dimensions without skylight return false before the time of day or the sky is checked.
        if (!level.dimensionType().hasSkyLight()) return false;
        // Sky visibility is tested from the block directly above the desk.
        return level.isBrightOutside() && level.canSeeSky(desk.above());
    }

    /** 桌子低于海平面且无日光。 */
    public boolean belowSeaNoDaylight() {
        if (level == null || desk == null) return false;
        // For example, a desk at y 40 with sea level 63 qualifies only while hasDaylight is false,
        // and a visible sky can still make it false.
        return desk.getY() < level.getSeaLevel() && !hasDaylight();
    }

    /** 入座实体中有村民/商人/铁傀儡。 */
    public boolean hasEmeraldTarget() {
        return anySeated(e -> e instanceof AbstractVillager || e instanceof IronGolem);
    }

    /** 入座实体中有 Enemy。 */
    public boolean hasCryingTarget() {
        return anySeated(e -> e instanceof Enemy);
    }

    /** 惰读消耗经验（封顶 20，至多 1 次）；非玩家或非服务端为 0。 */
    public double lapisXp() {
        if (lapisXp != null) return lapisXp.doubleValue();
        Player p;
        // Non-players, a null level and the client side all cache 0.0 without touching any XP.
        if (roller instanceof Player pl && level != null && !level.isClientSide()) p = pl; else { lapisXp = 0.0; return lapisXp.doubleValue(); }
        // Worked example: need 50 gives cap 10, and with 7 total XP x is 7. Need 200 with 100
        // total gives min(40, 100) = 40, capped to 20. If need is below 5, cap is 0 and nothing is
        // drained.
        int need = Math.max(0, p.getXpNeededForNextLevel());
        int cap = need / 5;
        int avail = Math.max(0, p.totalExperience);
        int x = Math.min(20, Math.min(cap, avail)); // 封顶 20
        // Negative points remove experience from the player.
        if (x > 0) p.giveExperiencePoints(-x);
        lapisXp = (double) x;
        return lapisXp.doubleValue();
    }

    /**
     * Needs both level and table. It skips empty seats, entities the level cannot find and dead
     * entities, and returns on the first match.
     */
    private boolean anySeated(Predicate<LivingEntity> test) {
        if (level == null || table == null) return false;
        GameDriver dr = table.driver();
        for (Seat s : Seat.values()) {
            UUID occ = dr.occupant(s);
            if (occ == null) continue;
            Entity e = level.getEntity(occ);
            if (e instanceof LivingEntity le && le.isAlive() && test.test(le)) return true;
        }
        return false;
    }

    /** 充能档（ChargeBar.Grade 在本包的镜像）。 */
    public enum ChargeGrade {
        NONE, BAD, NORMAL, GOOD, PERFECT;

        /**
         * A null grade maps to NONE, and any grade not listed, NORMAL included, maps to NORMAL.
         */
        public static ChargeGrade of(ChargeBar.Grade g) {
            if (g == null) return NONE;
            switch (g) {
                case BAD: return BAD;
                case GOOD: return GOOD;
                case PERFECT: return PERFECT;
                default: return NORMAL;
            }
        }
    }
}
