// Stand-in for Minecraft's GoalSelector (not served here): runs goals by priority each AI tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    /**
     * Every usable goal runs together, with no flag-based exclusion as in Minecraft.
     */
    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            } else if (!e.running && e.goal.canUse()) {
                e.running = true;
                e.goal.start();
            }
            if (e.running) e.goal.tick();
        }
    }
}
