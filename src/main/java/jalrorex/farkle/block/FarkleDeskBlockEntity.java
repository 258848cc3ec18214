/*
 * Stores one farkle desk's table setup: seat count, target score, opening score, bot fill and hand
 * scores. Every value that enters through setSetup or loadAdditional passes through a clamp, so
 * stored values stay in range. Static per-side lists track loaded instances; onLoad adds an
 * instance and setRemoved removes it. Callers change the setup with setSetup and then call commit
 * to save and resync clients, and removing the block ends the table's game through FarkleTables.
 */
package jalrorex.farkle.block;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class FarkleDeskBlockEntity extends BlockEntity {
    public static final int MIN_PLAYERS = 1;
    public static final int MAX_PLAYERS = 4;
    /**
     * Targets are multiples of TARGET_STEP within this range, so clampTarget(2_500) gives 2_000
     * and clampTarget(500) gives 1_000.
     */
    public static final int MIN_TARGET = 1_000;
    public static final int MAX_TARGET = 1_000_000;
    public static final int TARGET_STEP = 1_000;
    /**
     * Openings are multiples of 50 from 0 to 50_000, and 0 means no opening is required.
     */
    public static final int MIN_OPENING = 0;
    public static final int MAX_OPENING = 50_000;
    public static final int OPENING_STEP = 50;
    public static final int DEFAULT_OPENING = 500;
    /**
     * These lists are shared by all levels on a side and are scanned linearly; the contains checks
     * in onLoad keep them free of duplicates if onLoad runs again.
     */
    private static final List<FarkleDeskBlockEntity> CLIENT_VISIBLE = new ArrayList<>();
    private static final List<FarkleDeskBlockEntity> SERVER_LOADED = new ArrayList<>();
    private int players = 1;
    private int targetScore = FarkleRules.TARGET;
    private int openingScore = DEFAULT_OPENING;
    private boolean botFill = false;
    private HandScores hands = HandScores.STANDARD;

    public FarkleDeskBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModFarkle.FARKLE_DESK_BE.get(), pos, blockState);
    }

    public static List<FarkleDeskBlockEntity> clientVisible() { return CLIENT_VISIBLE; }
    public static List<FarkleDeskBlockEntity> serverLoaded() { return SERVER_LOADED; }
    public int players() { return players; }
    public int targetScore() { return targetScore; }
    public int openingScore() { return openingScore; }
    public boolean requiresOpening() { return openingScore > 0; }
    public boolean botFill() { return botFill; }
    public HandScores hands() { return hands; }

    /**
     * This only updates the fields; commit must follow to mark the entity for saving and push the
     * change to clients. A null hands value falls back to STANDARD.
     */
    public void setSetup(int players, int targetScore, int openingScore, boolean botFill, HandScores hands) {
        this.players = clampPlayers(players);
        this.targetScore = clampTarget(targetScore);
        this.openingScore = clampOpening(openingScore);
        this.botFill = botFill;
        this.hands = hands == null ? HandScores.STANDARD : hands.clamped();
    }

    public static int clampPlayers(int value) { return Math.clamp(value, MIN_PLAYERS, MAX_PLAYERS); }
    public static int clampTarget(int value) {
        int clamped = Math.clamp(value, MIN_TARGET, MAX_TARGET);
        // Integer division rounds down after clamping, and MAX_TARGET is itself a multiple of the
        // step, so the maximum survives unchanged.
        return clamped / TARGET_STEP * TARGET_STEP;
    }
    public static int clampOpening(int value) {
        int clamped = Math.clamp(value, MIN_OPENING, MAX_OPENING);
        // Example: 75 clamps to 75 and rounds down to 50; -10 clamps to 0.
        return clamped / OPENING_STEP * OPENING_STEP;
    }

    /** 配置类改动的统一出口：标记落盘，并通知追踪该方块的客户端重新同步。 */
    public void commit() {
        setChanged();
        if (level instanceof ServerLevel serverLevel) {
            // blockChanged queues this position for resending to tracking clients, which then
            // receive getUpdatePacket.
            serverLevel.getChunkSource().blockChanged(worldPosition);
        }
    }

    @Override
    public void onLoad() {
        // 显式请求刷新模型数据。
        requestModelDataUpdate();
        // Client-side instances go only into CLIENT_VISIBLE and server-side ones only into
        // SERVER_LOADED, so the two lists stay separate when both sides share one process.
        if (level != null && level.isClientSide() && !CLIENT_VISIBLE.contains(this)) CLIENT_VISIBLE.add(this);
        if (level instanceof ServerLevel serverLevel) {
            if (!SERVER_LOADED.contains(this)) SERVER_LOADED.add(this);
            // A desk saved with botFill on gets its bot lobby set up again when it loads.
            if (botFill) FarkleTables.ensureBotLobby(serverLevel, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removing from both lists is harmless on the side where this instance was never added.
        CLIENT_VISIBLE.remove(this);
        SERVER_LOADED.remove(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // 方块移除前结束该桌的牌局。
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel serverLevel) {
            // The game at this position is ended on the server before the block is removed.
            FarkleTables.end(serverLevel, pos);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Keys are written at the top level, while loading also accepts a "Setup" child and
        // lowercase keys.
        out.putInt("Players", players);
        out.putInt("Target", targetScore);
        out.putInt("OpeningScore", openingScore);
        out.putBoolean("BotFill", botFill);
        hands.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // The "Setup" child is used when present; otherwise the top-level input is read.
        ValueInput setup = in.child("Setup").orElse(in);
        // Fallbacks nest: "Players" first, then "players", then 1, and the result is clamped.
        players = clampPlayers(setup.getIntOr("Players", setup.getIntOr("players", 1)));
        targetScore = clampTarget(setup.getIntOr("Target", setup.getIntOr("target", FarkleRules.TARGET)));
        // Integer.MIN_VALUE serves as a marker for an absent key, because a stored value is only
        // reread once the key is known to exist.
        if (setup.getIntOr("OpeningScore", Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            openingScore = clampOpening(setup.getIntOr("OpeningScore", DEFAULT_OPENING));
        } else {
            // 兼容旧存档的布尔开局设置：true 为默认开局分，false 为不要求开局。
            boolean legacyOpening = setup.getBooleanOr("Opening", setup.getBooleanOr("opening", true));
            openingScore = legacyOpening ? DEFAULT_OPENING : 0;
        }
        botFill = setup.getBooleanOr("BotFill", setup.getBooleanOr("botFill", false));
        hands = HandScores.load(setup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag carries the fields written by saveAdditional, which the client reads back
        // through loadAdditional.
        return saveCustomOnly(registries);
    }
}
