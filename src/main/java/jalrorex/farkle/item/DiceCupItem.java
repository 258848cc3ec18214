package jalrorex.farkle.item;

import net.minecraft.world.item.Item;

/**
 * The dice cup item.
 */
public class DiceCupItem extends Item {

	public DiceCupItem(Properties properties) {
		super(properties);
	}

}
