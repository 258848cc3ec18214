/*
 * Keeps each seat's dice and score plus the seat that holds the round, and converts all of it to
 * and from NBT. Each seat has a seed, an array of loose pips with a matching array of item ids,
 * and an array of arranged dice with positions on the table. Every mutator copies and checks its
 * input, so a seat's pips stay in 1..6 and its loose plus arranged dice never exceed
 * DiceLayout.DICE_COUNT. Loading goes back through those same mutators, and copyFrom uses them to
 * replace one game's state with another's.
 */
package jalrorex.farkle.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import jalrorex.farkle.ModFarkle;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Game
{
  /**
   * Indexed by Seat ordinal. A seed is stored only when the seat has loose dice, because
   * setUnarranged stores null for an empty pip array and clearDice nulls it.
   */
  private final Long[] seeds = new Long[Seat.values().length];
  private final int[][] unarranged = new int[Seat.values().length][0];
  /**
   * Kept the same length as the seat's row in unarranged, so die i's item id sits at the same
   * index as its pip.
   */
  private final String[][] unarrangedItems = new String[Seat.values().length][0];
  private final ArrangedDie[][] arranged = new ArrangedDie[Seat.values().length][0];
  private final int[] scores = new int[Seat.values().length];
  private Seat roundSeat = Seat.NORTH;

  /** itemId is an item registry id; empty or unknown ids resolve to the default die. */
  public record ArrangedDie(
      int pip,
      float localX,
      float localZ,
      String itemId)
  {
    /**
     * Gives the die the default die item id.
     */
    public ArrangedDie(int pip, float localX, float localZ)
    {
      this(pip, localX, localZ, defaultDieId());
    }

    public ItemStack stack()
    {
      return stackOf(this.itemId);
    }
  }

  public OptionalLong seed(Seat seat)
  {
    Long seed = this.seeds[index(seat)];
    return seed == null ? OptionalLong.empty() : OptionalLong.of(seed);
  }

  /**
   * Returns a clone so callers cannot change the stored pips without passing validation.
   */
  public int[] unarranged(Seat seat)
  {
    return this.unarranged[index(seat)].clone();
  }

  public String[] unarrangedItems(Seat seat)
  {
    return this.unarrangedItems[index(seat)].clone();
  }

  /**
   * An index outside the array yields the default die rather than throwing.
   */
  public ItemStack unarrangedStack(Seat seat, int dieIndex)
  {
    String[] items = this.unarrangedItems[index(seat)];
    if (dieIndex < 0 || dieIndex >= items.length)
    {
      return defaultStack();
    }
    return stackOf(items[dieIndex]);
  }

  public List<ArrangedDie> arranged(Seat seat)
  {
    return List.copyOf(Arrays.asList(this.arranged[index(seat)]));
  }

  public void setUnarranged(Seat seat, long seed, int[] pips)
  {
    setUnarranged(seat, seed, pips, null);
  }

  /**
   * The total check uses the new loose count against the seat's current arranged count. It runs
   * before any field is written, so a throw leaves the seat unchanged. A null itemIds array fills
   * every slot with the default id.
   */
  public void setUnarranged(Seat seat, long seed, int[] pips, String[] itemIds)
  {
    int[] copy = copyPips(pips);
    checkTotal(copy.length, this.arranged[index(seat)].length);
    int seatIndex = index(seat);
    this.unarranged[seatIndex] = copy;
    this.unarrangedItems[seatIndex] = copyItems(itemIds, copy.length);
    this.seeds[seatIndex] = copy.length == 0 ? null : seed;
  }

  /**
   * Checked against the loose dice already stored, so when both change, the order of the two
   * setters decides which pair of counts is tested.
   */
  public void setArranged(Seat seat, List<ArrangedDie> arranged)
  {
    ArrangedDie[] copy = copyArranged(arranged);
    checkTotal(this.unarranged[index(seat)].length, copy.length);
    this.arranged[index(seat)] = copy;
  }

  public void clearDice(Seat seat)
  {
    int seatIndex = index(seat);
    this.seeds[seatIndex] = null;
    this.unarranged[seatIndex] = new int[0];
    this.unarrangedItems[seatIndex] = new String[0];
    this.arranged[seatIndex] = new ArrangedDie[0];
  }

  /**
   * Empty when the seat has no seed or no loose dice. Otherwise the seed, the loose count and the
   * arranged count go to DiceLayout.positions.
   */
  public List<DiceLayout.SeatSpot> unarrangedSpots(Seat seat)
  {
    int seatIndex = index(seat);
    if (this.seeds[seatIndex] == null || this.unarranged[seatIndex].length == 0)
    {
      return List.of();
    }
    return DiceLayout.positions(seat, this.seeds[seatIndex], this.unarranged[seatIndex].length,
        this.arranged[seatIndex].length);
  }

  public int score(Seat seat)
  {
    return this.scores[index(seat)];
  }

  public boolean hasScore(Seat seat)
  {
    return this.scores[index(seat)] != 0;
  }

  public void setScore(Seat seat, int score)
  {
    if (score < 0)
    {
      throw new IllegalArgumentException("score < 0: " + score);
    }
    this.scores[index(seat)] = score;
  }

  public Seat roundSeat()
  {
    return this.roundSeat;
  }

  public void setRoundSeat(Seat seat)
  {
    if (seat == null)
    {
      throw new IllegalArgumentException("roundSeat");
    }
    this.roundSeat = seat;
  }

  /**
   * Scores of zero and seats with no dice are left out. A fresh game therefore saves only
   * roundSeat, and load reads missing entries back as zero and empty.
   */
  public CompoundTag save()
  {
    CompoundTag tag = new CompoundTag();
    tag.putString("roundSeat", this.roundSeat.name());
    CompoundTag scoreTag = new CompoundTag();
    CompoundTag diceTag = new CompoundTag();
    for (Seat seat : Seat.values())
    {
      int score = this.scores[seat.ordinal()];
      if (score != 0)
      {
        scoreTag.putInt(seat.name(), score);
      }
      CompoundTag seatTag = saveSeat(seat.ordinal());
      if (!seatTag.isEmpty())
      {
        diceTag.put(seat.name(), seatTag);
      }
    }
    if (!scoreTag.isEmpty())
    {
      tag.put("scores", scoreTag);
    }
    if (!diceTag.isEmpty())
    {
      tag.put("dice", diceTag);
    }
    return tag;
  }

  /**
   * A null or empty tag gives a new game with North as the round seat and no scores or dice.
   */
  public static Game load(CompoundTag tag)
  {
    Game game = new Game();
    if (tag == null || tag.isEmpty())
    {
      return game;
    }
    game.setRoundSeat(parseSeat(tag.getStringOr("roundSeat", Seat.NORTH.name())));
    CompoundTag scoreTag = tag.getCompoundOrEmpty("scores");
    CompoundTag diceTag = tag.getCompoundOrEmpty("dice");
    for (Seat seat : Seat.values())
    {
      int score = scoreTag.getIntOr(seat.name(), 0);
      // Clamp negative saved scores instead of throwing.
      game.setScore(seat, Math.max(score, 0));
      if (diceTag.contains(seat.name()))
      {
        game.loadSeat(seat, diceTag.getCompoundOrEmpty(seat.name()));
      }
    }
    return game;
  }

  private CompoundTag saveSeat(int seatIndex)
  {
    CompoundTag tag = new CompoundTag();
    // The seed and item list are written only together with loose dice, which matches the rule
    // that a seed implies loose dice.
    if (this.unarranged[seatIndex].length > 0 && this.seeds[seatIndex] != null)
    {
      tag.putLong("seed", this.seeds[seatIndex]);
      tag.putIntArray("unarranged", this.unarranged[seatIndex]);
      tag.put("uitems", stringList(this.unarrangedItems[seatIndex]));
    }
    if (this.arranged[seatIndex].length > 0)
    {
      ListTag list = new ListTag();
      for (ArrangedDie die : this.arranged[seatIndex])
      {
        CompoundTag dieTag = new CompoundTag();
        dieTag.putInt("pip", die.pip());
        dieTag.putFloat("x", die.localX());
        dieTag.putFloat("z", die.localZ());
        if (die.itemId() != null && !die.itemId().isEmpty())
        {
          dieTag.putString("item", die.itemId());
        }
        list.add(dieTag);
      }
      tag.put("arranged", list);
    }
    return tag;
  }

  /**
   * Missing fields default here: pip 1, position 0.5/0.5, and the default item id.
   */
  private void loadSeat(Seat seat, CompoundTag tag)
  {
    int[] pips = tag.getIntArray("unarranged").orElse(new int[0]);
    String[] items = readStringList(tag.getListOrEmpty("uitems"), pips.length);
    List<ArrangedDie> lined = new ArrayList<>();
    ListTag list = tag.getListOrEmpty("arranged");
    for (Tag entry : list)
    {
      if (entry instanceof CompoundTag dieTag)
      {
        lined.add(new ArrangedDie(dieTag.getIntOr("pip", 1), dieTag.getFloatOr("x", 0.5F),
            dieTag.getFloatOr("z", 0.5F), dieTag.getStringOr("item", defaultDieId())));
      }
    }
    // Invalid data degrades to an empty seat instead of failing the load.
    int seatIndex = index(seat);
    try
    {
      if (pips.length > 0)
      {
        // Loose dice are set before arranged ones, so setArranged counts the loaded loose dice. If
        // it then throws, the catch also wipes the loose dice already set.
        setUnarranged(seat, tag.getLongOr("seed", 0L), pips, items);
      }
      if (!lined.isEmpty())
      {
        setArranged(seat, lined);
      }
    }
    catch (IllegalArgumentException ignored)
    {
      this.seeds[seatIndex] = null;
      this.unarranged[seatIndex] = new int[0];
      this.unarrangedItems[seatIndex] = new String[0];
      this.arranged[seatIndex] = new ArrangedDie[0];
    }
  }

  /**
   * Rejects a null array and any pip outside 1..6. The clone is checked, so later changes to the
   * caller's array cannot get past the check.
   */
  private static int[] copyPips(int[] pips)
  {
    if (pips == null)
    {
      throw new IllegalArgumentException("pips");
    }
    int[] copy = pips.clone();
    for (int pip : copy)
    {
      if (pip < 1 || pip > 6)
      {
        throw new IllegalArgumentException("pip: " + pip);
      }
    }
    return copy;
  }

  /**
   * Pads or truncates to the pip count. For example, length 3 with itemIds {"a"} gives {"a",
   * default, default}. Null or empty entries also become the default id.
   */
  private static String[] copyItems(String[] itemIds, int length)
  {
    String[] copy = new String[length];
    for (int i = 0; i < length; i++)
    {
      copy[i] = itemIds == null || i >= itemIds.length || itemIds[i] == null || itemIds[i].isEmpty()
          ? defaultDieId() : itemIds[i];
    }
    return copy;
  }

  /**
   * Null dice, pips outside 1..6 and non-finite coordinates are rejected. An empty or null item id
   * becomes the default id.
   */
  private static ArrangedDie[] copyArranged(List<ArrangedDie> dice)
  {
    if (dice == null)
    {
      throw new IllegalArgumentException("arranged");
    }
    ArrangedDie[] copy = new ArrangedDie[dice.size()];
    for (int i = 0; i < dice.size(); i++)
    {
      ArrangedDie die = dice.get(i);
      if (die == null)
      {
        throw new IllegalArgumentException("arranged die");
      }
      if (die.pip() < 1 || die.pip() > 6)
      {
        throw new IllegalArgumentException("pip: " + die.pip());
      }
      if (!Float.isFinite(die.localX()) || !Float.isFinite(die.localZ()))
      {
        throw new IllegalArgumentException("arranged position");
      }
      String itemId = die.itemId() == null || die.itemId().isEmpty() ? defaultDieId() : die.itemId();
      copy[i] = new ArrangedDie(die.pip(), die.localX(), die.localZ(), itemId);
    }
    return copy;
  }

  private static void checkTotal(int loose, int lined)
  {
    if (loose + lined > DiceLayout.DICE_COUNT)
    {
      throw new IllegalArgumentException("more than 6 dice");
    }
  }

  /**
   * Seat.valueOf throws IllegalArgumentException for a name that is not a Seat constant, and that
   * is caught here.
   */
  private static Seat parseSeat(String name)
  {
    try
    {
      return Seat.valueOf(name);
    }
    catch (IllegalArgumentException ignored)
    {
      // Unknown seat names fall back to North.
      return Seat.NORTH;
    }
  }

  /**
   * Every per-seat accessor goes through this method, so a null seat fails as
   * IllegalArgumentException instead of NullPointerException.
   */
  private static int index(Seat seat)
  {
    if (seat == null)
    {
      throw new IllegalArgumentException("seat");
    }
    return seat.ordinal();
  }

  /** The item registry id of the default die. */
  public static String defaultDieId()
  {
    // Read from the item registry at each call, so the die item must be registered before this
    // runs.
    return BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get()).toString();
  }

  public static ItemStack defaultStack()
  {
    return new ItemStack(ModFarkle.DICE.get());
  }

  /** Resolves an item-id string to a stack; empty / unknown ids fall back to the default die. */
  public static ItemStack stackOf(String itemId)
  {
    if (itemId == null || itemId.isEmpty())
    {
      return defaultStack();
    }
    try
    {
      // Identifier.parse can throw on a malformed string, and the catch below turns that into the
      // default stack.
      Optional<Holder.Reference<Item>> holder = BuiltInRegistries.ITEM.get(Identifier.parse(itemId));
      return holder.isEmpty() ? defaultStack()
          : new ItemStack(holder.get().value());
    }
    catch (RuntimeException ignored)
    {
      return defaultStack();
    }
  }

  private static ListTag stringList(String[] values)
  {
    ListTag list = new ListTag();
    for (String value : values)
    {
      list.add(StringTag.valueOf((value == null || value.isEmpty())
          ? defaultDieId() : value));
    }
    return list;
  }

  /**
   * Like copyItems, this sizes the result to the pip count. When pips has 3 entries but only one
   * string was saved, the last two slots get the default id.
   */
  private static String[] readStringList(ListTag list, int length)
  {
    String[] out = new String[length];
    for (int i = 0; i < length; i++)
    {
      out[i] = i < list.size() ? list.getString(i).orElse(defaultDieId()) : defaultDieId();
    }
    return out;
  }

  /**
   * clearDice runs first so that setUnarranged's total check compares against zero arranged dice
   * and not this game's stale count. Loose dice are copied only when the loaded seat has a seed,
   * which holds exactly when it has loose dice. setScore throws on a negative value, but a loaded
   * game's scores are already non-negative.
   */
  public void copyFrom(Game loaded)
  {
    for (Seat seat : Seat.values())
    {
      clearDice(seat);
      loaded.seed(seat).ifPresent(
          seed -> setUnarranged(seat, seed, loaded.unarranged(seat), loaded.unarrangedItems(seat)));
      setArranged(seat, loaded.arranged(seat));
      setScore(seat, loaded.score(seat));
    }
    setRoundSeat(loaded.roundSeat());
  }
}
