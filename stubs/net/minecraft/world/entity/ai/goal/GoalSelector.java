// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Keeps the goals with their priorities; goals are never run (AI does nothing). */
public class GoalSelector {
    private final Map<Goal, Integer> goals = new LinkedHashMap<>();

    public void m_25352_(int priority, Goal g) { goals.put(g, priority); }
    public void m_25363_(Goal g) { goals.remove(g); }
    public void m_262460_(Predicate<Goal> filter) { goals.keySet().removeIf(filter); }
    public Map<Goal, Integer> getGoals() { return goals; }
}
