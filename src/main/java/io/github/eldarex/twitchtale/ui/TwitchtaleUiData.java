/*
 * Defines the event payload decoded for Twitchtale pages, along with the key names those pages use
 * when binding events. The static block registers one key per scalar field, each paired with a
 * setter and a getter. It then generates indexed keys for step rows, their extra OR values and
 * goal requirement rows, so each array slot is filled from its own key. The row-limit constants
 * size both the arrays and the key loops, and the two must agree.
 */
package io.github.eldarex.twitchtale.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * BuilderCodec for UI event data sent from Twitchtale custom pages.
 */
public final class TwitchtaleUiData {

    /**
     * Event bindings must use these same names for their values to decode. In the settings page,
     * KEY_SOURCE and KEY_SOCKET carry the values of "#SourceDropdown.Value" and
     * "#SocketInput.Value".
     */
    static final String KEY_BUTTON = "Button";
    static final String KEY_TAB = "Tab";
    static final String KEY_SOURCE = "@Source";
    static final String KEY_SOCKET = "@Socket";
    static final String KEY_EVENT_TYPE = "EventType";
    static final String KEY_VALUE = "Value";
    static final String KEY_ACTION_NAME = "@ActionName";
    static final String KEY_MIN_AMOUNT = "@MinAmount";
    static final String KEY_MAX_AMOUNT = "@MaxAmount";
    static final String KEY_TIER = "@Tier";
    static final String KEY_ACTION_ENABLED = "@ActionEnabled";
    static final String KEY_REPEATABLE = "@Repeatable";
    static final String KEY_FIELD = "Field";
    /**
     * These limits fix array sizes and how many keys are generated. 12 step rows, each with a
     * type, a value and 5 OR keys, give 12 × 7 = 84 step keys.
     */
    static final int MAX_STEP_ROWS = 12;
    static final int MAX_OR_EXTRA = 5;
    /**
     * 6 requirement rows with 3 keys each give 18 requirement keys.
     */
    static final int MAX_GOAL_REQUIREMENT_ROWS = 6;
    static final String KEY_REQUIREMENT_INDEX = "RequirementIndex";
    static final String KEY_STEP_INDEX = "StepIndex";
    static final String KEY_OR_INDEX = "OrIndex";
    private static final String KEY_STEP_TYPE_PREFIX = "@StepType";
    private static final String KEY_STEP_VALUE_PREFIX = "@StepValue";
    private static final String KEY_STEP_OR_PREFIX = "@StepOr";
    private static final String KEY_REQUIREMENT_TYPE_PREFIX = "@RequirementType";
    private static final String KEY_REQUIREMENT_START_PREFIX = "@RequirementStart";
    private static final String KEY_REQUIREMENT_AMOUNT_PREFIX = "@RequirementAmount";
    static final String KEY_ACTION_SCOPE = "ActionScope";
    static final String KEY_ACTION_SLOT = "ActionSlot";

    /**
     * Built once in the static block. Each decode starts from TwitchtaleUiData::new, so its arrays
     * are freshly allocated.
     */
    public static final BuilderCodec<TwitchtaleUiData> CODEC;

    static {
        // A new instance starts with every field null, which the page handlers test for, for
        // example a null button.
        BuilderCodec.Builder<TwitchtaleUiData> b = BuilderCodec.builder(TwitchtaleUiData.class, TwitchtaleUiData::new)
                .append(new KeyedCodec<>(KEY_BUTTON, Codec.STRING), (d, s) -> d.button = s, d -> d.button).add()
                .append(new KeyedCodec<>(KEY_TAB, Codec.STRING), (d, s) -> d.tab = s, d -> d.tab).add()
                .append(new KeyedCodec<>(KEY_SOURCE, Codec.STRING), (d, s) -> d.source = s, d -> d.source).add()
                .append(new KeyedCodec<>(KEY_SOCKET, Codec.STRING), (d, s) -> d.socket = s, d -> d.socket).add()
                .append(new KeyedCodec<>(KEY_EVENT_TYPE, Codec.STRING), (d, s) -> d.eventType = s, d -> d.eventType).add()
                .append(new KeyedCodec<>(KEY_ACTION_SCOPE, Codec.STRING), (d, s) -> d.actionScope = s, d -> d.actionScope).add()
                .append(new KeyedCodec<>(KEY_ACTION_SLOT, Codec.STRING), (d, s) -> d.actionSlot = s, d -> d.actionSlot).add()
                .append(new KeyedCodec<>(KEY_ACTION_NAME, Codec.STRING), (d, s) -> d.actionName = s, d -> d.actionName).add()
                .append(new KeyedCodec<>(KEY_MIN_AMOUNT, Codec.STRING), (d, s) -> d.minAmount = s, d -> d.minAmount).add()
                .append(new KeyedCodec<>(KEY_MAX_AMOUNT, Codec.STRING), (d, s) -> d.maxAmount = s, d -> d.maxAmount).add()
                .append(new KeyedCodec<>(KEY_TIER, Codec.STRING), (d, s) -> d.tier = s, d -> d.tier).add()
                .append(new KeyedCodec<>(KEY_ACTION_ENABLED, Codec.BOOLEAN), (d, enabled) -> d.actionEnabled = enabled, d -> d.actionEnabled).add()
                .append(new KeyedCodec<>(KEY_REPEATABLE, Codec.BOOLEAN), (d, repeatable) -> d.repeatable = repeatable, d -> d.repeatable).add()
                .append(new KeyedCodec<>(KEY_FIELD, Codec.STRING), (d, s) -> d.field = s, d -> d.field).add()
                .append(new KeyedCodec<>(KEY_STEP_INDEX, Codec.STRING), (d, s) -> d.stepIndex = s, d -> d.stepIndex).add()
                .append(new KeyedCodec<>(KEY_OR_INDEX, Codec.STRING), (d, s) -> d.orIndex = s, d -> d.orIndex).add()
                .append(new KeyedCodec<>(KEY_REQUIREMENT_INDEX, Codec.STRING), (d, s) -> d.requirementIndex = s, d -> d.requirementIndex).add()
                .append(new KeyedCodec<>(KEY_VALUE, Codec.STRING), (d, s) -> d.value = s, d -> d.value).add();
        for (int i = 0; i < MAX_STEP_ROWS; i++) {
            // The loop index is copied because the setter and getter lambdas can only capture an
            // effectively final variable.
            int idx = i;
            b.append(new KeyedCodec<>(KEY_STEP_TYPE_PREFIX + i, Codec.STRING), (d, s) -> d.stepTypes[idx] = s, d -> d.stepTypes[idx]).add();
            b.append(new KeyedCodec<>(KEY_STEP_VALUE_PREFIX + i, Codec.STRING), (d, s) -> d.stepValues[idx] = s, d -> d.stepValues[idx]).add();
            for (int j = 1; j <= MAX_OR_EXTRA; j++) {
                // OR keys are numbered from 1 but stored from slot 0. Example: "@StepOr2_1" goes
                // to stepOrValues[2][0], and "@StepOr2_5" to stepOrValues[2][4].
                int jIdx = j - 1;
                String key = KEY_STEP_OR_PREFIX + i + "_" + j;
                b.append(new KeyedCodec<>(key, Codec.STRING), (d, s) -> d.stepOrValues[idx][jIdx] = s, d -> d.stepOrValues[idx][jIdx]).add();
            }
        }
        for (int i = 0; i < MAX_GOAL_REQUIREMENT_ROWS; i++) {
            int idx = i;
            // Example: "@RequirementAmount5" fills requirementAmounts[5], the last of the 6 rows.
            b.append(new KeyedCodec<>(KEY_REQUIREMENT_TYPE_PREFIX + i, Codec.STRING), (d, s) -> d.requirementTypes[idx] = s, d -> d.requirementTypes[idx]).add();
            b.append(new KeyedCodec<>(KEY_REQUIREMENT_START_PREFIX + i, Codec.STRING), (d, s) -> d.requirementStartAmounts[idx] = s, d -> d.requirementStartAmounts[idx]).add();
            b.append(new KeyedCodec<>(KEY_REQUIREMENT_AMOUNT_PREFIX + i, Codec.STRING), (d, s) -> d.requirementAmounts[idx] = s, d -> d.requirementAmounts[idx]).add();
        }
        // Only keys appended before this call are part of the codec.
        CODEC = b.build();
    }

    public String button;
    public String tab;
    public String source;
    public String socket;
    public String eventType;
    public String value;
    public String stepIndex;
    public String orIndex;
    public String requirementIndex;
    public String actionScope;
    public String actionSlot;
    public String actionName;
    public String minAmount;
    public String maxAmount;
    public String tier;
    /**
     * Boolean wrappers let a flag that was not set stay null, separate from an explicit false.
     */
    public Boolean actionEnabled;
    public Boolean repeatable;
    public String field;
    /**
     * The codec's setters write into these final arrays by index. Their sizes must match the
     * static block's loop bounds, or indexing past the end throws.
     */
    public final String[] stepTypes = new String[MAX_STEP_ROWS];
    public final String[] stepValues = new String[MAX_STEP_ROWS];
    public final String[][] stepOrValues = new String[MAX_STEP_ROWS][MAX_OR_EXTRA];
    public final String[] requirementTypes = new String[MAX_GOAL_REQUIREMENT_ROWS];
    public final String[] requirementStartAmounts = new String[MAX_GOAL_REQUIREMENT_ROWS];
    public final String[] requirementAmounts = new String[MAX_GOAL_REQUIREMENT_ROWS];
}
