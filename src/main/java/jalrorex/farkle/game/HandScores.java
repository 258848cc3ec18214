/*
 * Holds the twelve integer hand-scoring settings for one table, with fixed presets, range
 * clamping, index-based editing, and three serialisations: named ValueOutput/ValueInput keys,
 * CompoundTag keys, and network varints. Every read path and with() return a clamped() copy, but
 * the canonical constructor itself does not clamp, so a record built directly can hold any ints.
 * get(), with() and the buffer write/read all rely on the same field order as the record header.
 * The two tag formats use different key names, so data saved by one cannot be read by the other's
 * reader.
 */
package jalrorex.farkle.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The hand-scoring mappings one table plays by (each field tunable; defaults = standard). */
public record HandScores(
    int one,
    int five,
    int threeOne,
    int kind,
    int grow,
    int straight,
    int low,
    int high,
    int pairs,
    int triplets,
    int runOnes,
    int runFives)
{
  /** The standard hand mapping (the default). */
  public static final HandScores STANDARD =
      new HandScores(100, 50, 1000, 100, 2, 1500, 0, 0, 1500, 2500, 0, 0);
  /**
   * Same base values as STANDARD, but low and high are set to 500 and 750, and pairs and triplets
   * are turned off with 0.
   */
  public static final HandScores KINGDOM =
      new HandScores(100, 50, 1000, 100, 2, 1500, 500, 750, 0, 0, 0, 0);
  /**
   * Keeps only the singles, three ones, kind and grow values; every later field is 0.
   */
  public static final HandScores BASIC = new HandScores(100, 50, 1000, 100, 2, 0, 0, 0, 0, 0, 0, 0);
  /**
   * Turns every field on, with runOnes and runFives at 1, the top of their clamp range.
   */
  public static final HandScores CRAZY =
      new HandScores(100, 50, 1000, 100, 2, 1500, 500, 750, 1500, 2500, 1, 1);
  public static final HandScores NO_STRAIGHT =
      new HandScores(100, 50, 1000, 100, 2, 0, 0, 0, 1500, 2500, 0, 0);

  public record TablePreset(int target, int opening, HandScores hands) {}

  /** Clamps each field to its range and rounds it down to its step. */
  public HandScores clamped()
  {
    // Most fields have a 0 floor and are rounded down to a step of 10 or 50. For example, one=1234
    // becomes 1230 and threeOne=1234 becomes 1200. grow is only clamped to 0..8, and the two run
    // fields to 0..1.
    return new HandScores(step(this.one, 0, 10_000, 10), step(this.five, 0, 10_000, 10),
        step(this.threeOne, 0, 100_000, 50), step(this.kind, 0, 10_000, 50),
        Math.clamp(this.grow, 0, 8), step(this.straight, 0, 100_000, 50), step(this.low, 0, 100_000, 50),
        step(this.high, 0, 100_000, 50), step(this.pairs, 0, 100_000, 50), step(this.triplets, 0, 100_000, 50),
        Math.clamp(this.runOnes, 0, 1), Math.clamp(this.runFives, 0, 1));
  }

  public int get(int index)
  {
    // Index order matches the record header and with(). An out-of-range index returns 0, which
    // looks the same as a field that is set to 0.
    return switch (index)
    {
      case 0 -> this.one;
      case 1 -> this.five;
      case 2 -> this.threeOne;
      case 3 -> this.kind;
      case 4 -> this.grow;
      case 5 -> this.straight;
      case 6 -> this.low;
      case 7 -> this.high;
      case 8 -> this.pairs;
      case 9 -> this.triplets;
      case 10 -> this.runOnes;
      case 11 -> this.runFives;
      default -> 0;
    };
  }

  public HandScores with(int index, int value)
  {
    int[] values = {this.one, this.five, this.threeOne, this.kind, this.grow, this.straight, this.low,
        this.high, this.pairs, this.triplets, this.runOnes, this.runFives};
    // An out-of-range index leaves every value unchanged, but a clamped copy is still returned.
    // For example, with(4, 12) gives grow 8.
    if (index >= 0 && index < values.length)
    {
      values[index] = value;
    }
    return new HandScores(values[0], values[1], values[2], values[3], values[4], values[5], values[6],
        values[7], values[8], values[9], values[10], values[11]).clamped();
  }

  public void save(ValueOutput output)
  {
    output.putInt("ScoreOne", this.one);
    output.putInt("ScoreFive", this.five);
    output.putInt("ScoreThreeOne", this.threeOne);
    output.putInt("ScoreKind", this.kind);
    output.putInt("ScoreGrow", this.grow);
    output.putInt("ScoreStraight", this.straight);
    output.putInt("ScoreLow", this.low);
    output.putInt("ScoreHigh", this.high);
    output.putInt("ScorePairs", this.pairs);
    output.putInt("ScoreTriplets", this.triplets);
    output.putInt("ScoreRunOnes", this.runOnes);
    output.putInt("ScoreRunFives", this.runFives);
  }

  public static HandScores load(ValueInput input)
  {
    // The presence of ScoreOne marks data as written; without it, STANDARD is returned even if
    // other Score keys exist.
    if (input.getInt("ScoreOne").isEmpty())
    {
      return STANDARD; // never written
    }
    return new HandScores(input.getIntOr("ScoreOne", STANDARD.one),
        input.getIntOr("ScoreFive", STANDARD.five),
        input.getIntOr("ScoreThreeOne", STANDARD.threeOne), input.getIntOr("ScoreKind", STANDARD.kind),
        input.getIntOr("ScoreGrow", STANDARD.grow), input.getIntOr("ScoreStraight", STANDARD.straight),
        input.getIntOr("ScoreLow", STANDARD.low), input.getIntOr("ScoreHigh", STANDARD.high),
        input.getIntOr("ScorePairs", STANDARD.pairs), input.getIntOr("ScoreTriplets", STANDARD.triplets),
        input.getIntOr("ScoreRunOnes", 0), input.getIntOr("ScoreRunFives", 0)).clamped();
  }

  public void write(CompoundTag tag)
  {
    // These shorter key names are the only ones read(CompoundTag) looks for.
    tag.putInt("one", this.one);
    tag.putInt("five", this.five);
    tag.putInt("threeOne", this.threeOne);
    tag.putInt("kind", this.kind);
    tag.putInt("grow", this.grow);
    tag.putInt("straight", this.straight);
    tag.putInt("low", this.low);
    tag.putInt("high", this.high);
    tag.putInt("pairs", this.pairs);
    tag.putInt("triplets", this.triplets);
    tag.putInt("runOnes", this.runOnes);
    tag.putInt("runFives", this.runFives);
  }

  /**
   * Every missing field falls back to its standard value (runOnes/runFives to 0); a null or
   * empty tag gives {@link #STANDARD}.
   */
  public static HandScores read(CompoundTag tag)
  {
    if (tag == null || tag.isEmpty())
    {
      return STANDARD;
    }
    return new HandScores(
        tag.getIntOr("one", STANDARD.one), tag.getIntOr("five", STANDARD.five),
        tag.getIntOr("threeOne", STANDARD.threeOne), tag.getIntOr("kind", STANDARD.kind),
        tag.getIntOr("grow", STANDARD.grow), tag.getIntOr("straight", STANDARD.straight),
        tag.getIntOr("low", STANDARD.low), tag.getIntOr("high", STANDARD.high),
        tag.getIntOr("pairs", STANDARD.pairs), tag.getIntOr("triplets", STANDARD.triplets),
        tag.getIntOr("runOnes", 0), tag.getIntOr("runFives", 0)).clamped();
  }

  public void write(RegistryFriendlyByteBuf buf)
  {
    // Write order must stay identical to read(RegistryFriendlyByteBuf), because the stream has no
    // field names.
    buf.writeVarInt(this.one);
    buf.writeVarInt(this.five);
    buf.writeVarInt(this.threeOne);
    buf.writeVarInt(this.kind);
    buf.writeVarInt(this.grow);
    buf.writeVarInt(this.straight);
    buf.writeVarInt(this.low);
    buf.writeVarInt(this.high);
    buf.writeVarInt(this.pairs);
    buf.writeVarInt(this.triplets);
    buf.writeVarInt(this.runOnes);
    buf.writeVarInt(this.runFives);
  }

  public static HandScores read(RegistryFriendlyByteBuf buf)
  {
    // Java evaluates arguments left to right, so the twelve reads fill the fields in header order.
    // Clamping bounds whatever values the sender supplied.
    return new HandScores(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()).clamped();
  }

  /** Base score of a set of one face under these mappings (no multiplier). */
  public int setBase(int face)
  {
    // A face of 1 uses its own fixed value (1000 in STANDARD). Other faces scale linearly: face 4
    // with kind 100 gives 400. A kind of 0 or below gives 0 for every face but 1.
    if (face == 1)
    {
      return this.threeOne;
    }
    return this.kind > 0 ? face * this.kind : 0;
  }

  /** Scoring value of a single die of this face (1 or 5 only). */
  public int single(int face)
  {
    if (face == 1)
    {
      return this.one;
    }
    // Faces other than 1 and 5 score 0 as singles.
    if (face == 5)
    {
      return this.five;
    }
    return 0;
  }

  private static int step(int value, int min, int max, int step)
  {
    int clamped = Math.clamp(value, min, max);
    // Integer division truncates toward zero, and clamped is never negative because every caller
    // passes min 0, so this rounds down. For example, 1234 / 50 * 50 = 1200.
    return clamped / step * step;
  }
}
