package jalrorex.farkle.game;

import java.util.OptionalLong;

import net.minecraft.nbt.CompoundTag;

public final class FarkleTable
{
  private final Game game = new Game();
  private final GameDriver driver = new GameDriver();
  private boolean started;
  /** Table game-time when this match began (0 = never started). */
  private long matchStartGameTime;
  /** Game-time when each seat last poured / re-poured; 0 = settled (no animation). */
  private final long[] pourAt = new long[Seat.values().length];

  public Game game()
  {
    return this.game;
  }

  public GameDriver driver()
  {
    return this.driver;
  }

  public boolean started()
  {
    return this.started;
  }

  public long matchStartGameTime()
  {
    return this.matchStartGameTime;
  }

  public void setMatchStartGameTime(long gameTime)
  {
    this.matchStartGameTime = Math.max(0L, gameTime);
  }

  /** Game ticks since the match began; 0 when the match is not started. */
  public int elapsedTicks(long gameTime)
  {
    if (!this.started || this.matchStartGameTime <= 0L)
    {
      return 0;
    }
    long elapsed = gameTime - this.matchStartGameTime;
    if (elapsed <= 0L)
    {
      return 0;
    }
    return elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) elapsed;
  }

  public void begin()
  {
    this.started = true;
    this.driver.begin(this.game);
  }

  public void begin(Seat opening)
  {
    this.started = true;
    this.driver.begin(this.game, opening);
  }

  public CompoundTag saveState()
  {
    CompoundTag tag = new CompoundTag();
    tag.putBoolean("started", this.started);
    if (this.matchStartGameTime > 0L)
    {
      tag.putLong("matchStart", this.matchStartGameTime);
    }
    tag.put("game", this.game.save());
    tag.put("driver", this.driver.save());
    return tag;
  }

  /**
   * Restores the table from a saved state. When {@code fresh} is false, seats whose dice changed
   * restart their pour animation and all other seats are settled. A fresh load leaves the pour
   * timestamps untouched.
   */
  public void applyState(CompoundTag state, long gameTime, boolean fresh)
  {
    long[] prevSeed = new long[Seat.values().length];
    boolean[] prevHad = new boolean[Seat.values().length];
    if (!fresh)
    {
      for (Seat seat : Seat.values())
      {
        prevHad[seat.ordinal()] = this.game.seed(seat).isPresent();
        prevSeed[seat.ordinal()] = this.game.seed(seat).orElse(0L);
      }
    }

    this.started = state.getBooleanOr("started", false);
    this.matchStartGameTime = state.getLongOr("matchStart", 0L);
    this.game.copyFrom(Game.load(state.getCompoundOrEmpty("game")));
    this.driver.read(state.getCompoundOrEmpty("driver"));

    if (fresh)
    {
      return;
    }
    for (Seat seat : Seat.values())
    {
      OptionalLong seed = this.game.seed(seat);
      boolean changed = seed.isPresent() != prevHad[seat.ordinal()]
          || (seed.isPresent() && seed.getAsLong() != prevSeed[seat.ordinal()]);
      this.pourAt[seat.ordinal()] = (changed && seed.isPresent()) ? gameTime : 0L;
    }
  }

  /** Ticks since the seat's dice last poured, capped at 1000 (settled). */
  public int pourAge(Seat seat, long gameTime)
  {
    long at = this.pourAt[seat.ordinal()];
    if (at == 0L)
    {
      return 1000;
    }
    long age = gameTime - at;
    if (age < 0L)
    {
      return 0;
    }
    return age > 1000L ? 1000 : (int) age;
  }

  /** Restarts the pour animation for a seat. */
  public void replay(Seat seat, long gameTime)
  {
    this.pourAt[seat.ordinal()] = gameTime;
  }

  public void settle(Seat seat)
  {
    this.pourAt[seat.ordinal()] = 0L;
  }
}
