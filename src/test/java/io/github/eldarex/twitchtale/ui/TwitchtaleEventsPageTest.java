/*
 * Drives the Events page through TestHost console commands and checks two things: the page dump,
 * which "page Alice" prints as "#Id.Property = value" lines, and the eventActions buckets in
 * Alice's saved JSON file. Each test starts from the default rules in a fresh directory, with the
 * page already open. Save and Cancel both close the page, so a test that edits again first reruns
 * /twitchtale. The last test scans the page and HUD sources for "#Id" literals and checks each one
 * against the .ui resources.
 */
package io.github.eldarex.twitchtale.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.console.StandInConsole;

import io.github.eldarex.twitchtale.TestHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The Events page as the singleplayer owner Alice drives it from the console. */
class TwitchtaleEventsPageTest {

    @TempDir
    Path root;
    TestHost host;

    @BeforeEach
    void open() throws Exception {
        host = new TestHost(root, "Alice");
        host.run("join Alice", "Alice: /twitchtale");
    }

    @AfterEach
    void close() {
        host.close();
    }

    /** Runs "click/type/fill Alice ..." for each line given as "click #Id" or "type #Id text". */
    String ui(String... lines) {
        // Each line splits at its first space into a verb and the rest, and Alice is inserted
        // between them. A line such as "type #StepValue2" with no text sets the field to empty.
        // The outputs of all commands are joined and returned.
        String out = "";
        for (String line : lines) {
            String[] p = line.split(" ", 2);
            out += host.run(p[0] + " Alice " + p[1]);
        }
        return out;
    }

    void shows(String... lines) {
        // Each expected line must equal a whole dump line. A failure prints the full dump.
        List<String> dump = List.of(host.run("page Alice").split("\n"));
        for (String line : lines) assertTrue(dump.contains(line), () -> line + " not in\n" + String.join("\n", dump));
    }

    JsonObject bucket(String key) throws Exception {
        // Rereads the file on every call, so it shows what is on disk now rather than what the
        // page holds.
        Path file = host.dataDir().resolve(StandInConsole.uuidOf("Alice") + ".json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("eventActions").getAsJsonObject(key);
    }

    String saved() {
        // Save must both report success and close the page.
        String out = ui("click #SaveButton");
        assertTrue(out.contains("[Alice] Twitchtale saved.") && out.contains("[Alice] page closed"), out);
        return out;
    }

    @Test
    void opensOnTheFollowTabWithItsActionsAndNothingSelected() {
        assertTrue(host.output().contains("[Alice] page opened Pages/Twitchtale/Twitchtale_Events.ui"), host.output());
        shows("#TabEventsSelected.Visible = true", "#TabSettingsUnselected.Visible = true",
                "#TabFollowSelected.Visible = true", "#TabFollowUnselected.Visible = false", "#TabBitsUnselected.Visible = true",
                "#MiddleTitle.Text = Actions - Follows", "#ActionBtn0.Text = 1", "#ActionToggle0.Value = true",
                "#ActionRow1.Visible = false", "#ActionPageLabel.Text = 1 actions", "#ActionNextButton.Visible = false",
                "#RightTitle.Text = Details - Follows", "#NoActionPlaceholder.Visible = true", "#ActionEditorGroup.Visible = false");
    }

    @Test
    void eventTabsShowTheirListsAndSubsShowSubAndResubTiers() {
        Map.of("#TabBitsUnselected", "Bits", "#TabRaidsUnselected", "Raids", "#TabDonationsUnselected", "Donations",
                "#TabGiftSubsUnselected", "Gifted Subscriptions", "#TabGoalsUnselected", "Goals").forEach((tab, title) -> {
            ui("click " + tab);
            shows(tab.replace("Unselected", "Selected") + ".Visible = true", "#TabFollowSelected.Visible = false",
                    "#MiddleTitle.Text = Actions - " + title, "#ActionBtn0.Text = 1", "#MiddleSubsWrapper.Visible = false");
        });
        ui("click #TabSubsUnselected");
        // Subs shows separate sub and resub lists, each with four defaults labelled tier then id,
        // such as "Prime - 1". Row 4 stays hidden.
        shows("#MiddleSingleWrapper.Visible = false", "#MiddleSubsWrapper.Visible = true", "#SubActionBtn0.Text = Prime - 1",
                "#SubActionBtn1.Text = Tier 1 - 1", "#SubActionBtn3.Text = Tier 3 - 1", "#SubActionRow4.Visible = false",
                "#ResubActionBtn2.Text = Tier 2 - 1", "#SubActionPageLabel.Text = 4 actions", "#ResubActionPageLabel.Text = 4 actions");
        ui("click #SubActionBtn2");
        // A sub action shows the tier dropdown but no range, while a resub action also shows a
        // range labelled for re-subs.
        shows("#ActionEditorGroup.Visible = true", "#TierGroup.Visible = true", "#TierDropdown.Value = tier2", "#RangeGroup.Visible = false");
        ui("click #ResubActionBtn0");
        shows("#TierDropdown.Value = prime", "#RangeGroup.Visible = true", "#RangeLabel.Text = Re-Sub Range (Min / Max)");
        // Switching tabs clears the selection.
        ui("click #TabFollowUnselected");
        shows("#MiddleTitle.Text = Actions - Follows", "#MiddleSingleWrapper.Visible = true", "#ActionEditorGroup.Visible = false");
    }

    @Test
    void selectingAnActionShowsItsStepsOrOptionsRangeAndGoalRequirements() {
        ui("click #ActionBtn0");
        // The default follow action has two steps: a command, then an "or" step with three
        // options. Only the last shown option (Opt2) offers an add button, and rows Opt3 and step
        // 2 are hidden.
        shows("#RightTitle.Text = Action - 1", "#ActionNameInput.Value = 1", "#NoActionPlaceholder.Visible = false",
                "#RangeGroup.Visible = false", "#TierGroup.Visible = false", "#GoalRequirementsGroup.Visible = false",
                "#StepsSectionLabel.Text = Steps", "#StepType0.Value = command", "#StepOrGroup0.Visible = false",
                "#StepValue0.Value = say [follow] Thanks for the follow, {user}!",
                "#StepType1.Value = or", "#StepOrGroup1.Visible = true", "#StepValue1.Value = say [follow] Welcome in, {user}!",
                "#StepOrValue1Opt1.Value = say [follow] Appreciate you, {user}!",
                "#StepOrValue1Opt2.Value = say [follow] Enjoy the stream, {user}!", "#StepOrRow1Opt3.Visible = false",
                "#StepOrAdd1Opt1.Visible = false", "#StepOrAdd1Opt2.Visible = true", "#StepOrRemove1Opt2.Visible = true",
                "#StepRow2.Visible = false");
        ui("click #TabDonationsUnselected", "click #ActionBtn0");
        // Donation ranges are shown as money, 0.01 on both ends.
        shows("#RangeGroup.Visible = true", "#RangeLabel.Text = Donation Range (Min / Max)",
                "#MinAmountInput.Value = 0.01", "#MaxAmountInput.Value = 0.01");
        ui("click #TabGoalsUnselected", "click #ActionBtn0");
        // Goals show three requirement rows, and the donation row is formatted as money, 0.00 of
        // 5.00.
        shows("#StepsSectionLabel.Text = Commands / OR", "#GoalRepeatableGroup.Visible = true", "#GoalRepeatableCheckbox.Value = false",
                "#GoalRequirementsGroup.Visible = true", "#GoalRequirementType0.Value = subMysteryGift",
                "#GoalRequirementStart0.Value = 0", "#GoalRequirementAmount0.Value = 5", "#GoalRequirementType2.Value = donation",
                "#GoalRequirementStart2.Value = 0.00", "#GoalRequirementAmount2.Value = 5.00", "#GoalRequirementRow3.Visible = false");
    }

    @Test
    void pagingShowsSixteenActionsAPageAndRemovalClampsToTheLastPage() {
        // With 17 adds there are 18 actions, and labels sort as plain strings: "1", "new action",
        // "new action 10" to "new action 17", then "new action 2". Index 15 is therefore "new
        // action 7", and page two holds 8 and 9.
        for (int i = 0; i < 17; i++) ui("click #AddActionButton");
        host.run("Alice: /twitchtale");
        shows("#ActionPageLabel.Text = 1-16 of 18", "#ActionPrevButton.Visible = false", "#ActionNextButton.Visible = true",
                "#ActionBtn15.Text = new action 7");
        ui("click #ActionNextButton");
        shows("#ActionPageLabel.Text = 17-18 of 18", "#ActionPrevButton.Visible = true", "#ActionNextButton.Visible = false",
                "#ActionBtn0.Text = new action 8", "#ActionBtn1.Text = new action 9", "#ActionRow2.Visible = false");
        ui("click #ActionBtn1");
        // Labels show spaces where the stored id has underscores.
        shows("#ActionNameInput.Value = new_action_9");
        // Removing 9 and then 8 leaves 16 actions. The now-empty second page clamps back to the
        // first, and the label switches to the single-page form.
        ui("click #RemoveActionButton", "click #ActionBtn0", "click #RemoveActionButton");
        shows("#ActionPageLabel.Text = 16 actions", "#ActionBtn0.Text = 1", "#ActionNextButton.Visible = false");
    }

    @Test
    void addedActionsAreStoredAtOnceAndRemovalWaitsForSave() throws Exception {
        ui("click #AddActionButton");
        shows("#ActionBtn1.Text = new action", "#ActionNameInput.Value = new_action", "#StepRow0.Visible = false");
        // An added action is written to the file at once, while its removal only reaches the file
        // on save.
        assertTrue(bucket("follow").has("new_action"));
        ui("click #RemoveActionButton");
        shows("#ActionRow1.Visible = false", "#ActionEditorGroup.Visible = false");
        assertTrue(bucket("follow").has("new_action"));
        saved();
        assertEquals(Set.of("1"), bucket("follow").keySet());
    }

    @Test
    void editedNameToggleAndStepsAreSaved() throws Exception {
        // After the new step becomes step 2, removing step 0 shifts the "or" step to 0 and the new
        // step to 1. Setting step 1 to "or" keeps its typed value as option 0. The empty option
        // added later is dropped on save, so step 1 saves with two options.
        ui("click #ActionBtn0", "type #ActionNameInput welcome", "type #ActionToggle0 false",
                "click #AddStepButton", "type #StepValue2 say added", "click #StepRemove0",
                "click #StepOrRemove0Opt2", "type #StepType1 or", "type #StepOrValue1Opt1 say other");
        shows("#StepValue0.Value = say [follow] Welcome in, {user}!", "#StepOrRow0Opt2.Visible = false",
                "#StepOrGroup1.Visible = true", "#StepOrValue1Opt1.Value = say other", "#ActionToggle0.Value = false");
        ui("click #StepOrAdd1Opt1");
        shows("#StepOrRow1Opt2.Visible = true", "#StepOrValue1Opt2.Value = ");
        saved();
        JsonObject follow = bucket("follow");
        assertEquals(Set.of("welcome"), follow.keySet());
        assertFalse(follow.getAsJsonObject("welcome").get("enabled").getAsBoolean());
        assertEquals("[{\"type\":\"or\",\"options\":[\"say [follow] Welcome in, {user}!\",\"say [follow] Appreciate you, {user}!\"]},"
                        + "{\"type\":\"or\",\"options\":[\"say added\",\"say other\"]}]",
                follow.getAsJsonObject("welcome").get("steps").toString());
    }

    @Test
    void rangesAreSavedAndDonationsAreReadAsMoney() throws Exception {
        // The donation range is stored in cents: $1,234.565 becomes 123457, and 0.004, under one
        // cent, becomes 1. Bits are stored as typed.
        ui("click #TabBitsUnselected", "click #ActionBtn0", "type #MinAmountInput 10", "type #MaxAmountInput 20",
                "click #TabDonationsUnselected", "click #ActionBtn0", "type #MinAmountInput $1,234.565", "type #MaxAmountInput 0.004");
        saved();
        JsonObject bits = bucket("bits").getAsJsonObject("1"), donation = bucket("donation").getAsJsonObject("1");
        assertEquals(List.of(10, 20), List.of(bits.get("minAmount").getAsInt(), bits.get("maxAmount").getAsInt()));
        assertEquals(List.of(123457, 1), List.of(donation.get("minAmount").getAsInt(), donation.get("maxAmount").getAsInt()));
    }

    @Test
    void aTierChangeMovesSubAndResubActionsToTheTierBucketOnSave() throws Exception {
        ui("click #TabSubsUnselected", "click #SubAddActionButton");
        shows("#SubActionBtn2.Text = Tier 1 - new action", "#TierDropdown.Value = tier1");
        assertTrue(bucket("subscription_tier1").has("new_action"));
        // A tier change relabels the action at once, but the action only moves between buckets on
        // save.
        ui("type #TierDropdown tier3");
        shows("#SubActionBtn2.Text = Tier 3 - new action", "#TierDropdown.Value = tier3");
        ui("click #ResubAddActionButton", "type #TierDropdown prime", "type #MinAmountInput 3", "type #MaxAmountInput 6");
        shows("#ResubActionBtn2.Text = Prime - new action");
        saved();
        assertEquals(Set.of("1"), bucket("subscription_tier1").keySet());
        assertEquals(Set.of("1", "new_action"), bucket("subscription_tier3").keySet());
        assertEquals(Set.of("1"), bucket("resub_tier1").keySet());
        assertEquals(6, bucket("resub_prime").getAsJsonObject("new_action").get("maxAmount").getAsInt());
    }

    @Test
    void aMoveOrRenameOntoAnotherActionsIdTakesAFreeIdAndLosesNoAction() throws Exception {
        // Moving tier1's "1" into tier3, which already holds a "1", stores it as "1_2". Likewise,
        // renaming the new bits action to "1" gives it "1_2", and the existing "1" keeps its own
        // steps.
        ui("click #TabSubsUnselected", "click #SubActionBtn1", "type #TierDropdown tier3");
        saved();
        host.run("Alice: /twitchtale");
        ui("click #TabBitsUnselected", "click #AddActionButton", "type #ActionNameInput 1", "click #AddStepButton",
                "type #StepValue0 say renamed");
        saved();
        assertEquals(Set.of(), bucket("subscription_tier1").keySet());
        JsonObject tier3 = bucket("subscription_tier3"), bits = bucket("bits");
        assertEquals("[\"say [sub tier3] Thanks for the Tier 3 sub, {user}!\"]", tier3.getAsJsonObject("1").get("steps").toString());
        assertEquals("[\"say [sub tier1] Thanks for the Tier 1 sub, {user}!\"]", tier3.getAsJsonObject("1_2").get("steps").toString());
        assertEquals("[\"say [bits] Thanks {user} for {amount} bits!\"]", bits.getAsJsonObject("1").get("steps").toString());
        assertEquals("[\"say renamed\"]", bits.getAsJsonObject("1_2").get("steps").toString());
    }

    @Test
    void goalRequirementRowsAreEditedAndSavedWithDonationsInCents() throws Exception {
        // Removing row 1 shifts the donation row up to index 1. The added row defaults to
        // subMysteryGift 0 of 1.
        ui("click #TabGoalsUnselected", "click #ActionBtn0", "click #GoalRequirementRemove1", "click #AddRequirementButton");
        shows("#GoalRequirementType1.Value = donation", "#GoalRequirementRow2.Visible = true",
                "#GoalRequirementType2.Value = subMysteryGift", "#GoalRequirementStart2.Value = 0", "#GoalRequirementAmount2.Value = 1");
        // Donation starts and amounts are saved in cents, so 1.5 becomes 150 and 12.50 becomes
        // 1250. The extra row with amount 0 is not saved.
        ui("type #GoalRequirementType2 follow", "type #GoalRequirementAmount2 3", "type #GoalRequirementStart1 1.5",
                "type #GoalRequirementAmount1 12.50", "click #AddRequirementButton", "type #GoalRequirementAmount3 0",
                "type #GoalRepeatableCheckbox true");
        saved();
        JsonObject goal = bucket("goal").getAsJsonObject("1");
        assertTrue(goal.get("repeatable").getAsBoolean());
        List<String> rows = new ArrayList<>();
        goal.getAsJsonArray("requirements").forEach(r -> rows.add(r.getAsJsonObject().get("type").getAsString() + " "
                + r.getAsJsonObject().get("startAmount") + "/" + r.getAsJsonObject().get("amount")));
        assertEquals(List.of("subMysteryGift 0/5", "donation 150/1250", "follow 0/3"), rows);
    }

    @Test
    void anOrRowWithOneOptionIsSavedAsACommandAndEmptyRowsAreDropped() throws Exception {
        // Step 0 and the new step 2 are emptied and dropped. Step 1 is left with only option 0, so
        // it saves as a plain command string.
        ui("click #ActionBtn0", "click #AddStepButton", "type #StepValue2", "type #StepType2 or", "type #StepValue0",
                "click #StepOrRemove1Opt2", "type #StepOrValue1Opt1");
        saved();
        assertEquals("[\"say [follow] Welcome in, {user}!\"]", bucket("follow").getAsJsonObject("1").get("steps").toString());
    }

    @Test
    void cancelClosesWithoutSaving() throws Exception {
        String before = bucket("follow").toString();
        // Neither the rename nor the removal may reach the file, because Cancel discards them.
        ui("click #ActionBtn0", "type #ActionNameInput renamed", "click #RemoveActionButton");
        assertTrue(ui("click #CancelButton").contains("[Alice] page closed"));
        assertEquals(before, bucket("follow").toString());
        assertTrue(host.run("page Alice").contains("Alice has no page open"));
    }

    @Test
    void saveHandsOnValuesTypedWithoutAValueChangedEvent() throws Exception {
        // "fill" sets a value without firing a value-changed event, yet Save still picks it up.
        ui("click #ActionBtn0", "fill #ActionNameInput welcome", "fill #StepValue0 say filled");
        saved();
        assertEquals(Set.of("welcome"), bucket("follow").keySet());
        assertEquals("\"say filled\"", bucket("follow").getAsJsonObject("welcome").getAsJsonArray("steps").get(0).toString());
    }

    /** Every "#Id" literal in the page and HUD sources is an element, or a numbered element family, of its document. */
    @Test
    void everyIdTheCodeNamesIsInItsDocument() throws Exception {
        // The path is resolved against the working directory, so the sources must sit in src
        // beside its parent directory.
        Path src = Path.of("../src/main/java/io/github/eldarex/twitchtale");
        String events = "Pages/Twitchtale/Twitchtale_Events.ui", settings = "Pages/Twitchtale/Twitchtale_Settings.ui";
        // Maps each source file to the documents its ids must appear in. TabBarHelper must match
        // both pages.
        Map<String, List<String>> docs = Map.of("ui/TwitchtaleEventsPage.java", List.of(events),
                "ui/TwitchtaleEventsDrafts.java", List.of(events), "ui/TwitchtaleEventsData.java", List.of(events),
                "ui/TabBarHelper.java", List.of(events, settings), "ui/TwitchtaleSettingsPage.java", List.of(settings),
                "hud/GoalProgressHud.java", List.of("Twitchtale_GoalHud.ui"));
        // Matches "#Word" literals that end in a quote or continue with a dot, as in "#Id" or
        // "#Id.Text".
        Pattern literal = Pattern.compile("\"#(\\w+)(\"|\\.)");
        int checked = 0;
        for (var e : docs.entrySet()) {
            for (String doc : e.getValue()) {
                Set<String> ids = ids(doc);
                Matcher m = literal.matcher(Files.readString(src.resolve(e.getKey())));
                while (m.find()) {
                    String id = m.group(1);
                    // Only a whole literal may stand for a numbered family. "#ActionBtn" passes
                    // because the document has ActionBtn0.
                    boolean family = m.group(2).equals("\"") && ids.stream().anyMatch(i -> i.matches(id + "\\d.*"));
                    assertTrue(ids.contains(id) || family, "#" + id + " (" + e.getKey() + ") is not in " + doc);
                    checked++;
                }
            }
        }
        // Requiring more than 100 matches stops the check from passing when the pattern finds
        // almost nothing.
        assertTrue(checked > 100, "only " + checked + " ids found");
    }

    static Set<String> ids(String doc) throws Exception {
        // Loads the document from the classpath under Common/UI/Custom/.
        try (InputStream in = TwitchtaleEventsPageTest.class.getClassLoader().getResourceAsStream("Common/UI/Custom/" + doc)) {
            // Removes // line comments so that commented-out elements are not counted.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("//[^\n]*", "");
            Set<String> ids = new HashSet<>();
            // Elements are declared as "Type #Id {". Each id may appear only once in a document,
            // because a repeat makes add return false.
            Matcher m = Pattern.compile("\\w+\\s*#(\\w+)\\s*\\{").matcher(text);
            while (m.find()) assertTrue(ids.add(m.group(1)), "#" + m.group(1) + " twice in " + doc);
            return ids;
        }
    }
}
