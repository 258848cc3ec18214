// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (Minecraft is not served here): game profile,
// inventory, experience (vanilla's level/progress/total arithmetic) and the LUCK attribute (base 0).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.id(), Component.literal(gameProfile.name()), 0.6F, 1.8F, 1.62F);
        this.gameProfile = gameProfile;
        addAttribute(Attributes.LUCK);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Sneaking lowers the eyes and the box, as in vanilla's crouching pose. */
    @Override
    public float getEyeHeight() {
        return isShiftKeyDown() ? 1.27F : super.getEyeHeight();
    }

    @Override
    public float getBbHeight() {
        return isShiftKeyDown() ? 1.5F : super.getBbHeight();
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Drops the stack at the player's eyes as an item entity in the level. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // This stub ignores includeThrowerName, and the item gets no throw motion, pickup delay or
        // thrower; Minecraft throws the dropped item forward from the eyes.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeHeight() - 0.3 + getY(), getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = (int) Math.clamp((long) totalExperience + amount, 0L, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float points = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + points / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }
}
