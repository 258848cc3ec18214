// Stand-in for Minecraft's net.minecraft.advancements.Criterion (Minecraft is not served here): a trigger and
// the conditions decoded for it.
package net.minecraft.advancements;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
}
