/*
 * Static helpers that read Streamlabs event JSON: detecting anonymous gifts and Prime
 * subscriptions by checking the top-level object and then its payload object, and mapping plan
 * codes to tier keys and display labels.
 */
package io.github.eldarex.twitchtale.streamlabs;

import io.github.eldarex.twitchtale.shaded.json.JSONObject;

public final class StreamlabsParsers {
    private StreamlabsParsers() {}

    public static boolean isAnonymousGift(JSONObject msg) {
        if (msg == null) return false;

        String condition = msg.optString("condition", "");
        // Case-insensitive prefix test, so anon_gift counts; a top-level match wins and the
        // payload is checked only otherwise.
        if (condition != null && condition.toUpperCase().startsWith("ANON_")) return true;

        JSONObject payload = msg.optJSONObject("payload");
        if (payload != null) {
            String pCond = payload.optString("condition", "");
            return pCond != null && pCond.toUpperCase().startsWith("ANON_");
        }
        return false;
    }

    public static boolean isPrimeSub(JSONObject msg) {
        if (msg == null) return false;

        // New/alt shape
        if (msg.optBoolean("is_prime", false)) return true;

        // plan string
        String plan = msg.optString("sub_plan", msg.optString("subPlan", ""));
        // The snake_case key is read first and the camelCase key only serves as its default, so
        // when both exist the snake_case value decides.
        if (plan != null && plan.equalsIgnoreCase("prime")) return true;

        // plan name string
        String planName = msg.optString("sub_plan_name", msg.optString("subPlanName", ""));
        // Any plan name containing prime in any case counts, such as PRIME sub.
        if (planName != null && planName.toLowerCase().contains("prime")) return true;

        // Common wrapper shape
        JSONObject payload = msg.optJSONObject("payload");
        if (payload != null) {
            if (payload.optBoolean("is_prime", false)) return true;

            String pPlan = payload.optString("sub_plan", payload.optString("subPlan", ""));
            if (pPlan != null && pPlan.equalsIgnoreCase("prime")) return true;

            String pName = payload.optString("sub_plan_name", payload.optString("subPlanName", ""));
            return pName != null && pName.toLowerCase().contains("prime");
        }

        return false;
    }

    public static String tierKeyFromPlan(String planCode) {
        // Null, 1000 and any unrecognised code all map to tier1; spaces are trimmed, so " 2000 "
        // gives tier2.
        if (planCode == null) return "tier1";
        return switch (planCode.trim()) {
            case "2000" -> "tier2";
            case "3000" -> "tier3";
            default -> "tier1"; // 1000 or anything else
        };
    }

    public static String prettyTier(String planCode, boolean isPrime) {
        // Prime overrides the plan code: prettyTier("3000", true) is Prime, while
        // tierKeyFromPlan("3000") stays tier3.
        if (isPrime) return "Prime";
        if (planCode == null) return "Tier 1";
        return switch (planCode.trim()) {
            case "2000" -> "Tier 2";
            case "3000" -> "Tier 3";
            default -> "Tier 1";
        };
    }
}
