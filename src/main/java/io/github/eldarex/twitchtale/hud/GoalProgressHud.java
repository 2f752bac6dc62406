/*
 * Renders up to four goal rows, each with a title and percentage, a progress bar and a requirement
 * summary, on one custom HUD. build and setGoalsImmediate show target values straight away.
 * animateTowards moves each displayed fraction one eased step toward its target, sends the change
 * through update, and returns whether more steps remain, which GoalHudService uses to decide when
 * to stop its timer. displayedFractions holds the values currently shown between calls, keyed by
 * goal display name.
 */
package io.github.eldarex.twitchtale.hud;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import io.github.eldarex.twitchtale.actions.ActionEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public final class GoalProgressHud extends CustomUIHud {

    /**
     * Key under which the HUD is registered. GoalHudService also uses it to remove the HUD.
     */
    public static final String HUD_KEY = "twitchtale.goal-progress";

    private static final int MAX_VISIBLE_GOALS = 4;
    private List<ActionEngine.GoalProgressView> visibleGoals = List.of();
    /**
     * Fraction currently on screen per goal key, always within 0..1 after clamp.
     */
    private final Map<String, Double> displayedFractions = new HashMap<>();

    public GoalProgressHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, HUD_KEY);
    }

    @Override
    public void build(@Nonnull UICommandBuilder cmd) {
        cmd.append("Twitchtale_GoalHud.ui");
        applyAnimatedSnapshot(cmd, this.visibleGoals, true);
    }

    /**
     * Resets the animation state so that every visible goal is shown at its target, with nothing
     * left to ease.
     */
    public void setGoalsImmediate(List<ActionEngine.GoalProgressView> goals) {
        this.visibleGoals = filterVisible(goals);
        this.displayedFractions.clear();
        for (ActionEngine.GoalProgressView goal : this.visibleGoals) {
            this.displayedFractions.put(goalKey(goal), clamp(goal.fraction()));
        }
    }

    /**
     * Each call advances one step. The caller keeps calling until this returns false.
     */
    public boolean animateTowards(List<ActionEngine.GoalProgressView> goals) {
        this.visibleGoals = filterVisible(goals);
        UICommandBuilder cmd = new UICommandBuilder();
        boolean stillAnimating = applyAnimatedSnapshot(cmd, this.visibleGoals, false);
        this.update(false, cmd);
        return stillAnimating;
    }

    /**
     * Drops null entries and keeps the first four in order. For example, [A, null, B, C, D, E]
     * gives [A, B, C, D]. The result is immutable.
     */
    private static List<ActionEngine.GoalProgressView> filterVisible(List<ActionEngine.GoalProgressView> goals) {
        if (goals == null || goals.isEmpty()) {
            return List.of();
        }

        List<ActionEngine.GoalProgressView> out = new ArrayList<>();
        for (ActionEngine.GoalProgressView goal : goals) {
            if (goal == null) {
                continue;
            }
            out.add(goal);
            if (out.size() >= MAX_VISIBLE_GOALS) {
                break;
            }
        }
        return List.copyOf(out);
    }

    private boolean applyAnimatedSnapshot(UICommandBuilder cmd, List<ActionEngine.GoalProgressView> goals, boolean snapImmediately) {
        boolean hasGoals = goals != null && !goals.isEmpty();
        cmd.set("#GoalHudRoot.Visible", hasGoals);

        Set<String> activeKeys = new HashSet<>();
        boolean stillAnimating = false;

        // All four rows are written on every call, so rows left over from an earlier, longer list
        // are hidden.
        for (int i = 0; i < MAX_VISIBLE_GOALS; i++) {
            boolean visible = hasGoals && i < goals.size();
            cmd.set("#GoalRow" + i + ".Visible", visible);
            if (!visible) {
                continue;
            }

            ActionEngine.GoalProgressView goal = goals.get(i);
            String key = goalKey(goal);
            activeKeys.add(key);

            double target = clamp(goal.fraction());
            // A goal key not seen before starts at its target, so new or renamed goals appear
            // without animating.
            double displayed = this.displayedFractions.getOrDefault(key, target);
            if (snapImmediately) {
                displayed = target;
            } else {
                displayed = stepTowards(displayed, target);
                if (Math.abs(target - displayed) > 0.0001) {
                    stillAnimating = true;
                }
            }

            this.displayedFractions.put(key, displayed);

            // Rounded to the nearest percent. For example, 0.675 shows as 68%.
            int displayedPercent = (int) Math.round(displayed * 100.0);
            cmd.set("#GoalTitle" + i + ".TextSpans", Message.raw(goal.displayName() + " (" + displayedPercent + "%)"));
            cmd.set("#GoalBar" + i + ".Value", (float) displayed);
            cmd.set("#GoalDetails" + i + ".TextSpans", Message.raw(renderDetails(goal.requirements())));
        }

        // Drops values for goals no longer shown, so a goal that returns later starts at its
        // target again.
        this.displayedFractions.keySet().removeIf(key -> !activeKeys.contains(key));
        return stillAnimating;
    }

    /**
     * Moves 18% of the remaining gap, with a minimum step of 0.01, and snaps once the gap fits in
     * one step. For example, from 0.2 toward 0.7 the step is 0.09, giving 0.29. A gap of 0.008
     * snaps straight to the target.
     */
    private static double stepTowards(double current, double target) {
        double diff = target - current;
        if (Math.abs(diff) <= 0.0001) {
            return target;
        }

        double step = Math.max(0.01, Math.abs(diff) * 0.18);
        if (Math.abs(diff) <= step) {
            return target;
        }

        return current + Math.copySign(step, diff);
    }

    /**
     * Goals are matched across updates only by display name, so two goals with the same name share
     * one displayed value.
     */
    private static String goalKey(ActionEngine.GoalProgressView goal) {
        return goal.displayName();
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static String renderDetails(List<ActionEngine.GoalRequirementProgress> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < requirements.size(); i++) {
            if (i > 0) {
                out.append(" • ");
            }
            out.append(renderRequirement(requirements.get(i)));
        }
        return out.toString();
    }

    /**
     * The type is trimmed, and null becomes empty. An unknown type falls to the default case and
     * is shown as written, before the counts.
     */
    private static String renderRequirement(ActionEngine.GoalRequirementProgress requirement) {
        String type = requirement.type() == null ? "" : requirement.type().trim();
        return switch (type) {
            case "follow" -> "Follows " + requirement.current() + "/" + requirement.required();
            case "donation" -> "Donations " + formatCurrency(requirement.current()) + "/" + formatCurrency(requirement.required());
            case "bits" -> "Bits " + requirement.current() + "/" + requirement.required();
            case "subscription" -> "Subscriptions " + requirement.current() + "/" + requirement.required();
            case "subMysteryGift" -> "Gifted Subs " + requirement.current() + "/" + requirement.required();
            default -> type + " " + requirement.current() + "/" + requirement.required();
        };
    }

    /**
     * Converts a count in cents to dollars, for example 1250 becomes "$12.50".
     */
    private static String formatCurrency(int cents) {
        return String.format("$%.2f", cents / 100.0);
    }
}
