/*
 * Desk block for the dice game, carrying a FarkleDeskBlockEntity and a horizontal facing that is
 * set when the block is placed. A right-click, with or without an item, goes to sit. On the
 * server, sit asks FarkleTables.beginPick for a seat and turns the JoinResult into an interaction
 * result, sending a chat notice for some refusals.
 */
package jalrorex.farkle.block;

import com.mojang.serialization.MapCodec;

import jalrorex.farkle.DeskNotice;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.GameDriver;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 牌桌方块：右键坐下（潜行时不落座）。
 */
public class FarkleDeskBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<FarkleDeskBlock> CODEC = simpleCodec(FarkleDeskBlock::new);

    /** 低矮的桌面底盘。 */
    private static final VoxelShape SHAPE = Block.box(0.5, 0.0, 0.5, 15.5, 2.0, 15.5);

    public FarkleDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default and is replaced by getStateForPlacement. FACING must already
        // be added in createBlockStateDefinition, or setValue throws.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<FarkleDeskBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FarkleDeskBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return sit(level, pos, player);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack itemStack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // 手持物品右键也一律当作落座
        return sit(level, pos, player);
    }

    private InteractionResult sit(Level level, BlockPos pos, Player player) {
        // PASS is returned when this position holds no desk block entity, so the click is not
        // handled here.
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity)) return InteractionResult.PASS;
        // 潜行时不落座。
        if (player.isShiftKeyDown() || level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;

        // The casts assume that a player acting in a ServerLevel is a ServerPlayer.
        var result = FarkleTables.beginPick(serverLevel, pos, (ServerPlayer) player);
        // A player who is too far is refused with no notice, unlike the taken, full and closed
        // cases below.
        if (result == GameDriver.JoinResult.TOO_FAR) return InteractionResult.FAIL;
        if (result == GameDriver.JoinResult.TAKEN) {
            DeskNotice.send((ServerPlayer) player, "farkle.msg.taken");
            return InteractionResult.FAIL;
        }
        if (result == GameDriver.JoinResult.FULL) {
            DeskNotice.send((ServerPlayer) player, "farkle.msg.full");
            return InteractionResult.FAIL;
        }
        if (result == GameDriver.JoinResult.CLOSED) {
            DeskNotice.send((ServerPlayer) player, "farkle.msg.closed");
            return InteractionResult.FAIL;
        }
        // ALREADY and every other result, including a successful seating, end in SUCCESS.
        if (result == GameDriver.JoinResult.ALREADY)
            return InteractionResult.SUCCESS;
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal direction, so the desk's front faces the
        // player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
