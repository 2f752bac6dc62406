/*
 * Static helpers that read loosely typed fields from StreamElements JSON payloads. Each lookup
 * tries candidate keys in order and falls back to a neutral default instead of throwing. Two
 * classifiers map raw token and tier strings to fixed keys.
 */
package io.github.eldarex.twitchtale.streamelements;

import io.github.eldarex.twitchtale.shaded.json.JSONObject;

import java.text.NumberFormat;
import java.util.Locale;

final class StreamElementsParsers {
  private StreamElementsParsers() {}

  /**
   * Two or more dots, as in the three-part "a.b.c", give "jwt"; null or anything else gives
   * "apikey".
   */
  static String guessTokenType(String token) {
    if (token == null) return "apikey";
    String t = token.trim();

    int dots = 0;
    for (int i = 0; i < t.length(); i++) {
      if (t.charAt(i) == '.') dots++;
    }
    return (dots >= 2) ? "jwt" : "apikey";
  }

  static String bestDisplayName(JSONObject obj) {
    if (obj == null) return "Unknown";

    String s = bestString(obj, "displayName", "display_name", "username", "name", "sender", "from", "user", "login");
    return s.isBlank() ? "Unknown" : s;
  }

  /**
   * The first key with a non-blank value wins, and null keys are skipped.
   */
  static String bestString(JSONObject obj, String... keys) {
    if (obj == null || keys == null) return "";
    for (String k : keys) {
      if (k == null) continue;
      String v = obj.optString(k, "");
      if (!v.isBlank()) return v;
    }
    return "";
  }

  /**
   * Numbers are truncated by intValue and strings are rounded, so "2.5" gives 3. An unparsable
   * value moves on to the next key.
   */
  static int bestInt(JSONObject obj, String... keys) {
    if (obj == null || keys == null) return 0;

    for (String k : keys) {
      if (k == null) continue;
      try {
        Object raw = obj.opt(k);
        if (raw instanceof Number) return ((Number) raw).intValue();
        if (raw instanceof String s && !s.isBlank()) return (int) Math.round(Double.parseDouble(s.trim()));
      } catch (Exception ignored) {
      }
    }
    return 0;
  }

  /**
   * Checks run prime, then 3, 2 and 1. "Tier 2" lowercases to "tier 2", which misses every
   * contains test because of the space, so it lands in the default branch through its trailing
   * "2".
   */
  static String tierKeyFromAny(String tierRaw) {
    if (tierRaw == null) return "tier1";
    String t = tierRaw.trim().toLowerCase();
    if (t.isBlank()) return "tier1";

    if (t.contains("prime")) return "prime";

    if (t.contains("3000") || t.contains("tier3")) return "tier3";
    if (t.contains("2000") || t.contains("tier2")) return "tier2";
    if (t.contains("1000") || t.contains("tier1")) return "tier1";

    return switch (t) {
      case "3" -> "tier3";
      case "2" -> "tier2";
      case "1" -> "tier1";
      default -> t.endsWith("3") ? "tier3" : t.endsWith("2") ? "tier2" : "tier1";
    };
  }

  /**
   * Output is always US-style, with any other currency code appended: 5 with "eur" gives "$5.00
   * EUR".
   */
  static String formatCurrency(double amount, String currency) {
    try {
      String cur = currency == null ? "" : currency.trim().toUpperCase();

      NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
      String usd = nf.format(amount);
      return (cur.isBlank() || "USD".equals(cur)) ? usd : (usd + " " + cur);
    } catch (Exception ignored) {
      return String.valueOf(amount);
    }
  }
}
