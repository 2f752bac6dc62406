/*
 * Calls the static helpers of StreamElementsParsers directly on strings and JSONObject values,
 * with no network involved.
 */
package io.github.eldarex.twitchtale.streamelements;

import io.github.eldarex.twitchtale.shaded.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StreamElementsParsersTest {

    @Test
    void tokenTypeIsJwtOnlyWithTwoDots() {
        // The surrounding spaces do not stop a three-part token from counting as jwt. A two-part
        // token and null both fall back to apikey.
        assertEquals("jwt", StreamElementsParsers.guessTokenType(" aaa.bbb.ccc "));
        assertEquals("apikey", StreamElementsParsers.guessTokenType("aaa.bbb"));
        assertEquals("apikey", StreamElementsParsers.guessTokenType(null));
    }

    @Test
    void bestDisplayNamePrefersTheDisplayNameAndSkipsBlanks() {
        assertEquals("Bob", StreamElementsParsers.bestDisplayName(new JSONObject("{\"username\":\"bob\",\"displayName\":\"Bob\"}")));
        // A blank displayName is skipped in favour of username.
        assertEquals("bob", StreamElementsParsers.bestDisplayName(new JSONObject("{\"displayName\":\" \",\"username\":\"bob\"}")));
        // With no name key, or a null object, the result is "Unknown".
        assertEquals("Unknown", StreamElementsParsers.bestDisplayName(new JSONObject("{\"amount\":5}")));
        assertEquals("Unknown", StreamElementsParsers.bestDisplayName(null));
    }

    @Test
    void bestIntTakesTheFirstReadableKey() {
        JSONObject o = new JSONObject("{\"a\":\"x\",\"b\":\"12.6\",\"c\":12.9,\"d\":3}");
        // Key "a" holds "x" and is unreadable, so it is skipped. "b" is the string "12.6", which
        // rounds to 13, and the scan stops there.
        assertEquals(13, StreamElementsParsers.bestInt(o, "missing", "a", "b", "d"));
        // The number 12.9 gives 12, so numeric values are truncated while numeric strings are
        // rounded.
        assertEquals(12, StreamElementsParsers.bestInt(o, "c", "d"));
        // When no listed key is readable the result is 0.
        assertEquals(0, StreamElementsParsers.bestInt(o, "a", "missing"));
    }

    @Test
    void bestStringTakesTheFirstNonBlankValue() {
        JSONObject o = new JSONObject("{\"tier\":\"\",\"plan\":\"2000\"}");
        // The empty tier is skipped and subPlan is missing, so plan supplies "2000".
        assertEquals("2000", StreamElementsParsers.bestString(o, "tier", "subPlan", "plan"));
        // If only blank keys are listed the result is the empty string.
        assertEquals("", StreamElementsParsers.bestString(o, "tier"));
    }

    /**
     * Empty and "usd" currencies add no suffix. " eur " is trimmed and upper-cased after a grouped
     * two-decimal dollar amount.
     */
    @ParameterizedTest
    @CsvSource({"5, , $5.00", "4.35, usd, $4.35", "1234.5, ' eur ', '$1,234.50 EUR'"})
    void currencyUsesTheUsDollarLayoutAndAppendsOtherCodes(double amount, String currency, String expected) {
        assertEquals(expected, StreamElementsParsers.formatCurrency(amount, currency));
    }

    /**
     * Any value containing prime maps to prime, even with 3000 after it. Plan codes, "TierN", a
     * bare digit and "tier N" map to their tier. Empty or unknown text such as "gold" falls back
     * to tier1.
     */
    @ParameterizedTest
    @CsvSource({"'', tier1", "Prime, prime", "prime 3000, prime", "1000, tier1", "2000, tier2", "Tier3, tier3",
        "3, tier3", "tier 2, tier2", "gold, tier1"})
    void tierKeys(String raw, String key) {
        assertEquals(key, StreamElementsParsers.tierKeyFromAny(raw));
    }
}
