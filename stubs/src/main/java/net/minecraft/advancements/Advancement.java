// Stand-in for Minecraft's net.minecraft.advancements.Advancement (Minecraft is not served here): the criteria
// by name and the requirements (every inner list needs one of its criteria done); display and rewards are not kept.
package net.minecraft.advancements;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record Advancement(Map<String, Criterion<?>> criteria, List<List<String>> requirements) {
    public boolean isDone(Set<String> doneCriteria) {
        for (List<String> anyOf : requirements) {
            if (anyOf.stream().noneMatch(doneCriteria::contains)) return false;
        }
        return true;
    }
}
