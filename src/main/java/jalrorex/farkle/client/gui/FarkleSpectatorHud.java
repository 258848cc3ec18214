package jalrorex.farkle.client.gui;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.client.BankPresentation;
import jalrorex.farkle.client.TurnScoreFeed;
import jalrorex.farkle.client.VictoryPresentation;
import jalrorex.farkle.client.emote.FarkleEmoteBubbles;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * While a Farkle match runs and the local player is NOT seated at its desk, draws the scoreboard
 * in the bottom-left corner along with the match overlays. The desk is found from the block under
 * the crosshair; no desk there (or no match there), no panel.
 */
public final class FarkleSpectatorHud {
	private FarkleSpectatorHud() {
	}

	public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui) return;
		// Any open screen, including this mod's own, hides the panel.
		if (minecraft.screen != null) return;
		BlockPos desk = lookingAtDesk(minecraft);
		if (desk == null) return;
		// Null when this client holds no table for that desk.
		FarkleTable table = FarkleTables.client(desk);
		if (table == null || !table.started()) return;
		if (table.driver().seated(minecraft.player.getUUID())) return;

		FarkleBoardView board = FarkleBoardView.capture(desk, minecraft.player.getUUID());
		// Bottom-left corner with a 4px margin.
		int y0 = minecraft.getWindow().getGuiScaledHeight() - FarkleScoreboardPanel.HEIGHT - FarkleScoreboardPanel.EDGE;
		FarkleScoreboardPanel.draw(graphics, minecraft.font, board, FarkleScoreboardPanel.EDGE, y0);
		// The overlays are drawn after the panel, so they paint over it where they overlap.
		TurnScoreFeed.render(graphics, minecraft.font,
				minecraft.getWindow().getGuiScaledWidth(),
				minecraft.getWindow().getGuiScaledHeight());
		BankPresentation.renderOverlay(graphics, minecraft.font,
				minecraft.getWindow().getGuiScaledWidth(),
				minecraft.getWindow().getGuiScaledHeight());
		VictoryPresentation.renderOverlay(graphics, minecraft.font,
				minecraft.getWindow().getGuiScaledWidth(),
				minecraft.getWindow().getGuiScaledHeight());
		FarkleEmoteBubbles.render(graphics, minecraft.font,
				minecraft.getWindow().getGuiScaledWidth(),
				minecraft.getWindow().getGuiScaledHeight(), desk);
	}

	/** The desk the local player is looking at, or null for anything that isn't one. */
	private static BlockPos lookingAtDesk(Minecraft minecraft) {
		// A miss can still be a BlockHitResult with type MISS, so both the class and the type are
		// checked.
		if (!(minecraft.hitResult instanceof BlockHitResult hit)
				|| minecraft.hitResult.getType() != HitResult.Type.BLOCK) return null;
		BlockPos pos = hit.getBlockPos();
		// Checks the block state rather than the block entity, so any Farkle desk block counts.
		if (!minecraft.level.getBlockState(pos).is(ModFarkle.FARKLE_DESK.get())) return null;
		return pos;
	}
}
