// Stand-in for Minecraft's net.minecraft.advancements.CriterionTriggerInstance (Minecraft is not served here):
// the decoded conditions of one criterion.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
