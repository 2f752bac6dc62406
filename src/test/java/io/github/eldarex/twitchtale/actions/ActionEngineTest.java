/*
 * Tests ActionEngine's rule matching, cooldowns, or-steps, legacy command strings, placeholders
 * and goals. Each test starts a host, joins Alice and takes her live UserData from
 * UserDataManager. It clears her rules, so only the rules added here exist. It then fires events
 * directly and counts the "[Alice] ..." lines that the say steps print. The engine reads the same
 * instance the tests change, so new rules and goals take effect without saving.
 */
package io.github.eldarex.twitchtale.actions;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.console.StandInConsole;

import io.github.eldarex.twitchtale.TestHost;
import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.user.EventAction;
import io.github.eldarex.twitchtale.user.UserData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ActionEngine driven as a StreamlabsConnection drives it, its commands reaching the stand-in's command manager. */
class ActionEngineTest {

    /**
     * A fresh folder per test, so no goal state or file carries over between tests.
     */
    @TempDir
    Path root;
    private TestHost host;
    private UserData alice;
    private ActionEngine engine;

    @BeforeEach
    void start() throws Exception {
        host = new TestHost(root, null);
        host.run("join Alice");
        // get returns the shared live instance, so the changes below reach the engine directly.
        alice = TwitchtalePlugin.getUserDataManager().get(StandInConsole.uuidOf("Alice"));
        // Removes the default rules (such as the follow thank-you) so they print nothing during
        // these tests.
        alice.eventActions = new LinkedHashMap<>();
        // The NPC-spawn callback ignores its arguments.
        engine = new ActionEngine(alice, "Alice", (world, npc) -> { });
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /** A rule whose steps are JSON (' for "), for min..max. */
    private EventAction rule(String type, String id, int min, int max, String steps) {
        // JsonParser.parseString is lenient, so steps written with single quotes and unquoted keys
        // like type:'or' parse.
        EventAction action = new EventAction();
        action.minAmount = min;
        action.maxAmount = max;
        action.steps = JsonParser.parseString(steps).getAsJsonArray();
        // Stored by id in the type's bucket, so reusing an id replaces the earlier rule.
        alice.getOrCreateActions(type).put(id, action);
        return action;
    }

    private EventAction goal(String id, String requirements) {
        // Each goal's completion step prints "goal <id>", which lines() counts.
        EventAction goal = rule("goal", id, 1, 1, "['say goal " + id + "']");
        goal.requirements = JsonParser.parseString(requirements).getAsJsonArray();
        return goal;
    }

    private void fire(String type, int amount) {
        // The amount is given twice: once to pick matching rules and once in the context that
        // fills {amount}. Bob is the event's user.
        engine.fire(type, amount, ActionContext.forStreamer("Alice").amount(amount).user("Bob"));
    }

    private int lines(String text) {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of whole lines "[Alice] text\n". Because of the newline, "low 1" does not count
        // "low 10". Pattern.quote keeps the text literal.
        return host.output().split("\\[Alice] " + Pattern.quote(text) + "\n", -1).length - 1;
    }

    @Test
    void everyEnabledRuleWhoseInclusiveRangeHoldsTheAmountFires() {
        // Ranges are inclusive, so amount 10 matches both "low" and "high".
        rule("bits", "low", 1, 10, "['say low {amount}']");
        rule("bits", "high", 10, 20, "['say high {amount}']");
        rule("bits", "off", 1, 100, "['say off']").enabled = false;
        // min 5 above max 4 leaves an empty range, which no amount matches.
        rule("bits", "empty", 5, 4, "['say empty']");
        for (int amount : new int[] {0, 1, 10, 20, 21}) fire("bits", amount);
        assertEquals(List.of(1, 1, 1, 1), List.of(lines("low 1"), lines("low 10"), lines("high 10"), lines("high 20")));
        assertEquals(List.of(0, 0, 0, 0), List.of(lines("low 0"), lines("high 21"), lines("off"), lines("empty")));
    }

    @Test
    void aCooldownHoldsItsRuleOnlyUntilItEnds() throws Exception {
        // Two fires within 300 ms: "slow" runs once and "fast" runs twice; after 350 ms "slow"
        // runs again, for a total of 2.
        rule("follow", "slow", 1, 1, "['say slow']").cooldownMs = 300;
        rule("follow", "fast", 1, 1, "['say fast']");
        fire("follow", 1);
        fire("follow", 1);
        assertEquals(List.of(1, 2), List.of(lines("slow"), lines("fast")));
        Thread.sleep(350);
        fire("follow", 1);
        assertEquals(2, lines("slow"));
    }

    @Test
    void anOrStepRunsOneOptionEachTimeAndOptionsMayBeSteps() {
        // The first step runs every time, and one of the two options runs on each fire. An option
        // may be a plain string or a command object.
        rule("raid", "1", 1, 10, "['say first',{type:'or',options:['say a',{type:'command',value:'say b'}]}]");
        for (int i = 0; i < 40; i++) fire("raid", 5);
        assertEquals(40, lines("first"));
        assertEquals(40, lines("a") + lines("b"));
        // Over 40 fires, each option must be picked at least once.
        assertTrue(lines("a") > 0 && lines("b") > 0);
    }

    @Test
    void aLegacyCommandStringRunsEachAmpersandPartAndOneOfItsOrAlternatives() {
        // '&' splits the string into the parts "say one", "say two || say three" and "say four",
        // with or without spaces around it. Each fire runs one side of the '||'.
        rule("raid", "1", 1, 10, "[]").command = "say one & say two || say three&say four";
        for (int i = 0; i < 40; i++) fire("raid", 5);
        assertEquals(List.of(40, 40, 40), List.of(lines("one"), lines("two") + lines("three"), lines("four")));
        assertTrue(lines("two") > 0 && lines("three") > 0);
    }

    @Test
    void placeholdersTakeTheEventValuesThenRandomAndMath() {
        // With amount 3: {math:{amount}*2+1} becomes 3*2+1 = 7 once {amount} is filled in, and
        // {random:4-6} gives 4, 5 or 6. {unknown} is left as written.
        rule("resub_tier1", "1", 1, 12, "['say {user} {amount} {months} {message} {streamer} {unknown} {math:{amount}*2+1} r{random:4-6}']");
        engine.fire("resub_tier1", 3, ActionContext.forStreamer("Alice").amount(3).user("Bob").months(3).put("message", "hi"));
        assertTrue(Pattern.compile("\\[Alice] Bob 3 3 hi Alice \\{unknown} 7 r[456]\n").matcher(host.output()).find(), host.output());
    }

    @Test
    void aGoalNeedsEveryRequirementCountsFromItsStartAmountAndFiresOnce() {
        goal("g", "[{type:'bits',amount:100,startAmount:40},{type:'follow',amount:1}]");
        engine.getGoalProgressViews();
        // Counting starts at startAmount 40, so 40 + 59 = 99 is still short of 100, even though
        // follow reaches 1/1.
        fire("bits", 59);
        fire("follow", 1);
        assertEquals(0, lines("goal g"));
        // This brings bits to 100. The next 500 brings it to 600 without firing the goal again.
        fire("bits", 1);
        fire("bits", 500);
        assertEquals(1, lines("goal g"));
        ActionEngine.GoalProgressView view = engine.getGoalProgressViews().get(0);
        assertTrue(view.completed());
        // Progress keeps counting past the requirement after completion, so it shows 600/100.
        assertEquals("[600/100, 1/1]", view.requirements().stream().map(r -> r.current() + "/" + r.required()).toList().toString());
    }

    @Test
    void aRepeatableGoalStartsOverFromZeroAfterEachCompletion() {
        // Starting at 1, the first subscription reaches 1 + 1 = 2 and completes the goal, and
        // progress restarts at zero. One subscription alone then gives only 1 of 2. So the second
        // completion requires one of the resub or raid events in between to have counted one
        // toward this requirement.
        goal("r", "[{type:'subscription',amount:2,startAmount:1}]").repeatable = true;
        engine.getGoalProgressViews();
        fire("subscription", 1);
        fire("resub", 6);
        fire("raid", 9);
        assertEquals(1, lines("goal r"));
        fire("subscription", 1);
        assertEquals(2, lines("goal r"));
        // The second completion reset the counter again, to 0.
        assertEquals(0, engine.getGoalProgressViews().get(0).requirements().get(0).current());
    }

    @Test
    void goalStateIsSavedAndAReloadedEngineDoesNotFireACompletedGoalAgain() throws Exception {
        goal("g", "[{type:'donation',amount:500}]");
        engine.getGoalProgressViews();
        fire("donation", 500);
        // Runs the queued save now, so the file can be read without waiting for the save delay.
        engine.flushPendingPersistence();
        JsonObject file = JsonParser.parseString(Files.readString(host.dataDir().resolve(alice.uuid + ".json"))).getAsJsonObject();
        // Progress is stored per event type, and completion is stored by goal id.
        assertEquals("{\"donation\":500}", file.get("goalProgress").toString());
        assertEquals("[\"g\"]", file.get("completedGoals").toString());
        // A new engine over the same UserData, which holds the completed goal, with no spawn
        // callback. A non-repeatable goal must not fire again.
        engine = new ActionEngine(alice, "Alice", null);
        fire("donation", 500);
        assertEquals(1, lines("goal g"));
    }
}
