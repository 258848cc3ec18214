package jalrorex.farkle.game;

/**
 * The named game presets: a (退池分, 先手门槛, 牌型表) triple given a name.
 *
 * <p>Membership IS the preset: a triple's preset is found by equality against
 * this list (see {@link #matchingId}).
 */
public final class TablePresets {

	/** A named rule triple. {@code langKey} is the translation key of its
	 *  display name; {@code id} identifies it. */
	public record Named(String id, String langKey, int target, int opening, HandScores hands) {

		public HandScores.TablePreset asTable() {
			return new HandScores.TablePreset(target, opening, hands);
		}

		/** Engine-equivalent: a null hands chart and the STANDARD chart are the
		 *  same table. */
		public boolean matches(int target, int opening, HandScores hands) {
			HandScores chart = hands == null ? HandScores.STANDARD : hands;
			return this.target == target && this.opening == opening && this.hands.equals(chart);
		}
	}

	public static final Named STANDARD = new Named("standard", "farkle.setup.preset.standard",
			10000, 500, HandScores.STANDARD);
	public static final Named KINGDOM = new Named("kingdom", "farkle.setup.preset.kingdom",
			2000, 0, HandScores.KINGDOM);
	public static final Named BASIC = new Named("basic", "farkle.setup.preset.basic",
			5000, 300, HandScores.BASIC);
	public static final Named CRAZY = new Named("crazy", "farkle.setup.preset.crazy",
			10000, 0, HandScores.CRAZY);

	public static final Named BLITZ = new Named("blitz", "farkle.setup.preset.blitz",
			2000, 0, HandScores.STANDARD);
	public static final Named MARATHON = new Named("marathon", "farkle.setup.preset.marathon",
			20000, 500, HandScores.STANDARD);
	public static final Named KINGDOM_BLITZ = new Named("kingdom_blitz", "farkle.setup.preset.kingdom_blitz",
			1000, 0, HandScores.KINGDOM);
	public static final Named NO_STRAIGHT = new Named("no_straight", "farkle.setup.preset.no_straight",
			10000, 500, HandScores.NO_STRAIGHT);

	public static final Named[] ALL = { STANDARD, KINGDOM, BASIC, CRAZY, BLITZ, MARATHON, KINGDOM_BLITZ,
			NO_STRAIGHT };

	/** The preset with this id, or {@code null} (no id / unknown id). */
	public static Named byId(String id) {
		if (id == null || id.isEmpty()) return null;
		for (Named preset : ALL) {
			if (preset.id().equals(id)) return preset;
		}
		return null;
	}

	/** Whether the triple is EXACTLY the named preset. */
	public static boolean matchesPreset(String id, int target, int opening, HandScores hands) {
		Named preset = byId(id);
		return preset != null && preset.matches(target, opening, hands);
	}

	/** The id of the first preset a triple equals, or {@code null}. */
	public static String matchingId(int target, int opening, HandScores hands) {
		for (Named preset : ALL) {
			if (preset.matches(target, opening, hands)) return preset.id();
		}
		return null;
	}

	private TablePresets() {}
}
