package jalrorex.farkle.game;

import java.util.List;

/**
 * Records one match's configuration and result. A value object with no Minecraft types.
 */
public record MatchResult(
    int configuredPlayers,
    int target,
    int opening,
    HandScores hands,
    /** Elapsed match time in game ticks (20 per second); render with {@link #formatTime}. */
    int elapsedTicks,
    int finalScore,
    /** This seat's own pours this match. */
    int seatPours,
    /** Every seat's pours at this table; render as a pair via {@link #formatPours}. */
    int totalPours,
    /** Loadout item ids. */
    List<String> loadoutIds)
{
  public MatchResult
  {
    hands = hands == null ? HandScores.STANDARD : hands;
    loadoutIds = loadoutIds == null ? List.of() : List.copyOf(loadoutIds);
    elapsedTicks = Math.max(0, elapsedTicks);
    finalScore = Math.max(0, finalScore);
    configuredPlayers = Math.max(1, configuredPlayers);
    seatPours = Math.max(0, seatPours);
    totalPours = Math.max(seatPours, totalPours);
  }

  public boolean solo()
  {
    return this.configuredPlayers == 1;
  }

  /** Points the final score ran past the target; 0 when it did not. */
  public int overshoot()
  {
    return Math.max(0, this.finalScore - this.target);
  }

  public String presetId()
  {
    return TablePresets.matchingId(this.target, this.opening, this.hands);
  }

  /** Whether the match played the given preset's configuration. */
  public boolean matchesPreset(String id)
  {
    return TablePresets.matchesPreset(id, this.target, this.opening, this.hands);
  }

  /** Formats a game-tick duration as {@code m:ss}. */
  public static String formatTime(int elapsedTicks)
  {
    int totalSec = Math.max(0, elapsedTicks) / 20;
    int minutes = totalSec / 60;
    int seconds = totalSec % 60;
    return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
  }

  /** Formats the two pour readouts as {@code own/total}. */
  public static String formatPours(int ownPours, int totalPours)
  {
    return Math.max(0, ownPours) + "/" + Math.max(0, totalPours);
  }
}
