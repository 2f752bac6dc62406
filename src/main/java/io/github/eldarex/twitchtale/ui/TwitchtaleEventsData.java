/*
 * Static helpers for an events configuration UI, with no state of their own. They turn loose UI
 * strings into canonical event, tier and goal keys, and map each UI event type to its bucket key
 * inside the `eventActions` map of a user data object. That map is read by reflection in
 * `readEventActionsMap` and feeds the listing methods, which drop actions marked for deletion in
 * `TwitchtaleEventsDrafts` and sort the rest with `compareActionIds`. `resolveActionDetails` finds
 * one action across candidate buckets and turns its fields into strings. Other helpers build the
 * Gson steps array from UI rows, clamp paging offsets, and convert money text to integer cents and
 * back.
 */
package io.github.eldarex.twitchtale.ui;

import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only constants and static methods and cannot be instantiated, so every call works solely
 * on its arguments.
 */
final class TwitchtaleEventsData
{
    /**
     * UI-side event type keys; `normalizeEventType` accepts exactly these seven and falls back to
     * follow for anything else.
     */
    static final String EVT_FOLLOW   = "follow";
    static final String EVT_BITS     = "bits";
    static final String EVT_RAID     = "raid";
    static final String EVT_DONATION = "donation";
    static final String EVT_SUB      = "sub";
    static final String EVT_GIFTSUB  = "giftsub";
    static final String EVT_GOAL     = "goal";

    /**
     * Bucket keys inside the `eventActions` map; they equal the UI keys except that sub becomes
     * "subscription" and giftsub becomes "subMysteryGift".
     */
    static final String JSON_FOLLOW   = "follow";
    static final String JSON_BITS     = "bits";
    static final String JSON_RAID     = "raid";
    static final String JSON_DONATION = "donation";
    static final String JSON_SUBS     = "subscription";
    static final String JSON_GIFT     = "subMysteryGift";
    static final String JSON_GOAL     = "goal";

    /**
     * Tiered buckets start with these prefixes; `tierValueFromBucket` reads the tier from the
     * key's suffix, e.g. "subscription_tier2" gives tier2.
     */
    static final String JSON_SUB_PREFIX   = "subscription_";
    static final String JSON_RESUB_PREFIX = "resub_";

    /**
     * The only scopes `resolveActionDetails` accepts; any other value, including null, yields
     * notFound.
     */
    static final String SCOPE_SINGLE = "single";
    static final String SCOPE_SUB = "sub";
    static final String SCOPE_RESUB = "resub";

    static final String TIER_PRIME = "prime";
    static final String TIER_1     = "tier1";
    static final String TIER_2     = "tier2";
    static final String TIER_3     = "tier3";

    /**
     * Page size for action lists; `clampOffsetToTotal` uses it to find the start of the last page.
     */
    static final int MAX_ACTION_SLOTS = 16;

    private TwitchtaleEventsData() {}

    /**
     * Trims and lowercases before matching, so " BITS " becomes "bits"; null, blank and unknown
     * input all become follow.
     */
    static String normalizeEventType(final String raw)
    {
        if (raw == null) return EVT_FOLLOW;

        final String t = raw.trim().toLowerCase();
        return switch (t)
        {
            // Returns the normalized text itself, which at this point equals one of the constants.
            case EVT_FOLLOW, EVT_BITS, EVT_RAID, EVT_DONATION, EVT_SUB, EVT_GIFTSUB, EVT_GOAL -> t;
            default -> EVT_FOLLOW;
        };
    }

    /**
     * Matching is exact and case-sensitive, so pass a normalized type; a null type throws
     * NullPointerException because the String switch has no null case.
     */
    static String displayName(final String type)
    {
        return switch (type)
        {
            case EVT_FOLLOW   -> "Follows";
            case EVT_BITS     -> "Bits";
            case EVT_RAID     -> "Raids";
            case EVT_DONATION -> "Donations";
            case EVT_SUB      -> "Subscriptions";
            case EVT_GIFTSUB  -> "Gifted Subscriptions";
            case EVT_GOAL     -> "Goals";
            default           -> "Unknown";
        };
    }

    /**
     * The resub flag wins over the event type; follow, sub and goal get the generic label, and a
     * null type with `isResub` false throws NullPointerException.
     */
    static String rangeLabelFor(final String eventType, final boolean isResub)
    {
        if (isResub) return "Re-Sub Range (Min / Max)";
        return switch (eventType)
        {
            case EVT_BITS     -> "Bits Range (Min / Max)";
            case EVT_RAID     -> "Raids Range (Min / Max)";
            case EVT_DONATION -> "Donation Range (Min / Max)";
            case EVT_GIFTSUB  -> "Gifted Range (Min / Max)";
            default           -> "Range (Min / Max)";
        };
    }

    /**
     * Dropdown values are the tier constants, the same values `normalizeTierValue` produces.
     */
    static List<DropdownEntryInfo> buildTierEntries()
    {
        return List.of(
                new DropdownEntryInfo(LocalizableString.fromString("Prime"), TIER_PRIME),
                new DropdownEntryInfo(LocalizableString.fromString("Tier 1"), TIER_1),
                new DropdownEntryInfo(LocalizableString.fromString("Tier 2"), TIER_2),
                new DropdownEntryInfo(LocalizableString.fromString("Tier 3"), TIER_3)
        );
    }

    /**
     * Entry values are bucket keys, not UI keys, and raid and goal are not offered as requirement
     * types.
     */
    static List<DropdownEntryInfo> buildGoalRequirementTypeEntries()
    {
        return List.of(
                new DropdownEntryInfo(LocalizableString.fromString("Follows"), JSON_FOLLOW),
                new DropdownEntryInfo(LocalizableString.fromString("Subscriptions"), JSON_SUBS),
                new DropdownEntryInfo(LocalizableString.fromString("Gifted Subs"), JSON_GIFT),
                new DropdownEntryInfo(LocalizableString.fromString("Bits"), JSON_BITS),
                new DropdownEntryInfo(LocalizableString.fromString("Donations"), JSON_DONATION)
        );
    }

    /**
     * Folds aliases into bucket keys, e.g. "Gifted_Subs" becomes "gifted_subs" and then
     * "subMysteryGift"; resub aliases count as subscriptions, and null or unknown input gives a
     * blank result that callers can treat as "no type".
     */
    static String normalizeGoalRequirementTypeOrBlank(final String raw)
    {
        final String t = raw == null ? "" : raw.trim().toLowerCase();

        return switch (t)
        {
            case "follow", "follows", "follower", "followers" -> JSON_FOLLOW;
            case "subscription", "subscriptions", "sub", "resub", "resubs" -> JSON_SUBS;
            case "submysterygift", "giftsub", "giftedsubs", "gifted_subs" -> JSON_GIFT;
            case JSON_BITS -> JSON_BITS;
            case "donation", "donations" -> JSON_DONATION;
            default -> "";
        };
    }

    /**
     * Only the suffix matters: "resub_Prime" is lowercased to "resub_prime" and gives prime, while
     * "_tier1", a missing suffix, or null all give tier1.
     */
    static String tierValueFromBucket(final String bucketKey)
    {
        if (bucketKey == null) return TIER_1;
        final String k = bucketKey.trim().toLowerCase();
        if (k.endsWith("_prime")) return TIER_PRIME;
        if (k.endsWith("_tier2")) return TIER_2;
        if (k.endsWith("_tier3")) return TIER_3;
        return TIER_1;
    }

    /**
     * Matches case-insensitively but does not trim; an unknown tier is returned unchanged, with
     * its original case.
     */
    static String prettyTierLabel(final String tier)
    {
        if (tier == null) return "";
        return switch (tier.toLowerCase())
        {
            case "prime" -> "Prime";
            case TIER_1, "tier_1", "t1" -> "Tier 1";
            case TIER_2, "tier_2", "t2" -> "Tier 2";
            case TIER_3, "tier_3", "t3" -> "Tier 3";
            default -> tier;
        };
    }

    /**
     * Only swaps underscores for spaces: "1_my_action" becomes "1 my action".
     */
    static String prettyActionId(final String id)
    {
        if (id == null) return "";
        return id.replace('_', ' ');
    }

    /**
     * Also takes the shorthand "2" and "3"; unlike `prettyTierLabel`, values such as "t2" or
     * "tier_2" fall through to tier1 here, as do null and anything unknown.
     */
    static String normalizeTierValue(final String tier)
    {
        if (tier == null) return TIER_1;
        final String t = tier.trim().toLowerCase();
        return switch (t)
        {
            case "prime" -> TIER_PRIME;
            case "2", TIER_2 -> TIER_2;
            case "3", TIER_3 -> TIER_3;
            default -> TIER_1;
        };
    }

    /**
     * Does not trim, so " 5" gives null, as do null, non-numeric text and values beyond int range.
     */
    static Integer tryParseInt(final String s)
    {
        try { return Integer.parseInt(s); } catch (Exception ignored) { return null; }
    }

    // Parse leading numeric prefix (supports ids like "1_my_action").
    static Long tryParseLeadingLong(final String s)
    {
        if (s == null) return null;
        final String t = s.trim();
        if (t.isEmpty()) return null;

        // Advances `i` past the run of leading digits; "12_abc" stops at index 2.
        int i = 0;
        while (i < t.length() && Character.isDigit(t.charAt(i))) i++;

        // No leading digit, e.g. "abc", means no numeric prefix. A digit run too long for a long
        // fails to parse and also gives null.
        if (i == 0) return null;
        try { return Long.parseLong(t.substring(0, i)); } catch (Exception ignored) { return null; }
    }

    /**
     * Removes the leading digit run and then trims, so "12_abc" gives "_abc" (the underscore
     * stays); null gives an empty string, and text without leading digits is returned trimmed.
     */
    static String stripLeadingNumber(final String s)
    {
        if (s == null) return "";
        final String t = s.trim();

        int i = 0;
        while (i < t.length() && Character.isDigit(t.charAt(i))) i++;

        if (i == 0) return t;
        return t.substring(i).trim();
    }

    /**
     * Comparator for action ids: ids that both have a numeric prefix compare by that number first,
     * so "2_x" sorts before "10_a" even though plain string order would put it after. Equal
     * numbers compare by the remainder, and a full tie falls to whole-string order, so "01_a"
     * sorts before "1_a".
     */
    static int compareActionIds(final String a, final String b)
    {
        final Long na = tryParseLeadingLong(a);
        final Long nb = tryParseLeadingLong(b);

        if (na != null && nb != null)
        {
            int cmp = Long.compare(na, nb);
            if (cmp != 0) return cmp;

            // Same numeric prefix -> tie-break by remainder so it stays stable/readable.
            cmp = String.CASE_INSENSITIVE_ORDER.compare(stripLeadingNumber(a), stripLeadingNumber(b));
            if (cmp != 0) return cmp;
        }
        else if (na != null)
        {
            return -1; // numeric-prefixed sort before non-numeric
        }
        else if (nb != null)
        {
            return 1;
        }

        // Reached when neither id has a numeric prefix, or when number and remainder both tie.
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }

    /**
     * Trims first; zero, negatives, blank, non-numeric and out-of-range input all give null.
     */
    static Integer parsePositiveIntOrNull(final String raw)
    {
        if (raw == null) return null;
        final String t = raw.trim();
        if (t.isEmpty()) return null;
        try
        {
            final int v = Integer.parseInt(t);
            return v >= 1 ? v : null;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Same as `parsePositiveIntOrNull`, except that zero is accepted.
     */
    static Integer parseNonNegativeIntOrNull(final String raw)
    {
        if (raw == null) return null;
        final String t = raw.trim();
        if (t.isEmpty()) return null;
        try
        {
            final int v = Integer.parseInt(t);
            return v >= 0 ? v : null;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Keeps a paging offset between 0 and the start of the last page. With total 40: lastPageStart
     * is (39/16)*16 = 32, so 50 becomes 32 and -5 becomes 0. An offset inside range, such as 20,
     * is not aligned, and total 0 always gives 0.
     */
    static int clampOffsetToTotal(final int offset, final int total)
    {
        final int o = Math.max(0, offset);
        if (total <= 0) return 0;

        final int lastPageStart = ((total - 1) / MAX_ACTION_SLOTS) * MAX_ACTION_SLOTS;
        return Math.min(o, lastPageStart);
    }

    /**
     * Returns the first case-insensitive match; null elements are skipped, and a null list or
     * value gives -1.
     */
    static int indexOfIgnoreCase(final List<String> list, final String value)
    {
        if (list == null || value == null) return -1;
        for (int i = 0; i < list.size(); i++)
        {
            final String v = list.get(i);
            if (v != null && v.equalsIgnoreCase(value)) return i;
        }
        return -1;
    }

    /**
     * Names at most one bucket; `resolveBucketKeys` returns it only when the key set contains it
     * exactly (case-sensitive), and otherwise returns an empty list, which callers iterate over
     * safely.
     */
    record BucketResolution(String singleBucket)
    {
        static BucketResolution single(final String bucket)
        {
            return new BucketResolution(bucket);
        }

        List<String> resolveBucketKeys(final Set<String> availableKeys)
        {
            if (availableKeys == null || availableKeys.isEmpty()) return List.of();
            return (singleBucket != null && availableKeys.contains(singleBucket)) ? List.of(singleBucket) : List.of();
        }
    }

    /**
     * Each UI type maps to its one bucket. Sub has no branch here and, like null or unknown types,
     * falls back to the follow bucket; tiered sub buckets are reached through the prefix-based
     * methods instead.
     */
    static BucketResolution resolveEventActionBuckets(final String uiType)
    {
        if (EVT_GIFTSUB.equals(uiType)) return BucketResolution.single(JSON_GIFT);
        if (EVT_FOLLOW.equals(uiType))  return BucketResolution.single(JSON_FOLLOW);
        if (EVT_BITS.equals(uiType))    return BucketResolution.single(JSON_BITS);
        if (EVT_RAID.equals(uiType))    return BucketResolution.single(JSON_RAID);
        if (EVT_DONATION.equals(uiType))return BucketResolution.single(JSON_DONATION);
        if (EVT_GOAL.equals(uiType))    return BucketResolution.single(JSON_GOAL);
        return BucketResolution.single(JSON_FOLLOW);
    }

    /**
     * Reads the field "eventActions" declared on the runtime class itself (`getDeclaredField` does
     * not search superclasses). It copies the field into a new HashMap with String keys, dropping
     * null keys; the inner bucket maps are the same objects, not copies. HashMap order is
     * arbitrary, which is why callers sort. A null `userData`, a missing field or any reflection
     * failure gives null.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readEventActionsMap(final Object userData)
    {
        if (userData == null) return null;

        try
        {
            final Field f = userData.getClass().getDeclaredField("eventActions");
            f.setAccessible(true);

            final Object obj = f.get(userData);
            // A field value that is not a Map, including null, is treated like a missing field.
            if (!(obj instanceof Map<?, ?> raw)) return null;

            final Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : raw.entrySet())
            {
                if (e.getKey() == null) continue;
                out.put(String.valueOf(e.getKey()), e.getValue());
            }
            return out;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Resolves the bucket keys that exist, gathers the action ids in them, skips ids drafted for
     * deletion for this player and bucket, and returns them sorted. The LinkedHashSet merges
     * duplicate ids across buckets; missing data gives an empty list.
     */
    @SuppressWarnings("unchecked")
    static List<String> getActionIdsForBuckets(final Object userData, final BucketResolution resolution, final UUID playerId, final TwitchtaleEventsDrafts drafts)
    {
        final Map<String, Object> eventActions = readEventActionsMap(userData);
        if (eventActions == null || resolution == null) return List.of();

        final List<String> bucketKeys = resolution.resolveBucketKeys(eventActions.keySet());
        if (bucketKeys.isEmpty()) return List.of();

        final Set<String> unique = new LinkedHashSet<>();

        for (String bucketKey : bucketKeys)
        {
            final Object perTypeObj = eventActions.get(bucketKey);
            if (!(perTypeObj instanceof Map<?, ?> perType)) continue;

            for (Object k : perType.keySet())
            {
                if (k == null) continue;
                final String id = String.valueOf(k);

                // Hide actions marked as deleted in the drafts.
                if (drafts != null && drafts.isActionDeleteDraft(playerId, bucketKey, id))
                {
                    continue;
                }

                unique.add(id);
            }
        }

        final List<String> out = new ArrayList<>(unique);
        // The sort is needed because map key order carries no meaning.
        out.sort(TwitchtaleEventsData::compareActionIds);
        return out;
    }

    /**
     * Collects every bucket whose key starts with `prefix` (case-sensitive), e.g. "subscription_"
     * matches "subscription_tier1" but not the plain "subscription" bucket. It returns one
     * "bucketKey||id" token per action that is not deleted; `prettyListLabel` splits these tokens.
     * Ids are not merged across buckets, since each token carries its bucket.
     */
    @SuppressWarnings("unchecked")
    static List<String> getTieredSlotTokensForPrefix(final Object userData, final String prefix, final UUID playerId, final TwitchtaleEventsDrafts drafts)
    {
        final Map<String, Object> eventActions = readEventActionsMap(userData);
        if (eventActions == null || prefix == null || prefix.isBlank()) return List.of();

        final List<String> buckets = new ArrayList<>();
        for (String key : eventActions.keySet())
        {
            if (key != null && key.startsWith(prefix))
            {
                buckets.add(key);
            }
        }

        // Stable and predictable tier order: prime, tier1, tier2, tier3 (alphabetical works for this).
        buckets.sort(String.CASE_INSENSITIVE_ORDER);

        final List<String> out = new ArrayList<>();

        for (String bucketKey : buckets)
        {
            final Object perTypeObj = eventActions.get(bucketKey);
            if (!(perTypeObj instanceof Map<?, ?> perType)) continue;

            final List<String> ids = new ArrayList<>();
            for (Object k : perType.keySet())
            {
                if (k != null) ids.add(String.valueOf(k));
            }

            // Sorting inside each bucket keeps the tokens grouped by bucket first and then by
            // action order.
            ids.sort(TwitchtaleEventsData::compareActionIds);

            for (String id : ids)
            {
                if (drafts != null && drafts.isActionDeleteDraft(playerId, bucketKey, id))
                {
                    continue;
                }
                // The "||" separator is what `prettyListLabel` splits on to recover the bucket and
                // the action id.
                out.add(bucketKey + "||" + id);
            }
        }

        return out;
    }

    /**
     * Result of an action lookup: whether it was found, the bucket it was found in, and its fields
     * rendered as strings.
     */
    record ActionDetails(boolean found, String bucketKey, Map<String, String> extras)
    {
        static ActionDetails found(final String bucketKey, final Map<String, String> extras)
        {
            return new ActionDetails(true, bucketKey, extras);
        }

        static ActionDetails notFound()
        {
            return new ActionDetails(false, null, Map.of());
        }

        /**
         * A null `extras` becomes an empty immutable map, so callers never need a null check.
         */
        ActionDetails
        {
            extras = extras == null ? Map.of() : extras;
        }
    }

    /**
     * Builds an ordered list of candidate buckets: the hint first, then the buckets for the scope.
     * Single scope adds the event type's resolved bucket; sub and resub add every key with their
     * prefix, sorted case-insensitively, leaving out the hint. The first candidate that holds the
     * action with at least one field wins.
     */
    static ActionDetails resolveActionDetails(final Object userData, final String uiEventType, final String scope, final String actionId, final String bucketHint)
    {
        final Map<String, Object> eventActions = readEventActionsMap(userData);
        if (eventActions == null) return ActionDetails.notFound();

        final List<String> bucketCandidates = new ArrayList<>();

        if (bucketHint != null && !bucketHint.isBlank()) bucketCandidates.add(bucketHint);

        // The switch has a `case null`, so a null scope returns notFound rather than throwing; an
        // unknown scope also returns notFound, even when a hint was given.
        switch (scope)
        {
            case SCOPE_SINGLE ->
            {
                final BucketResolution br = resolveEventActionBuckets(uiEventType);
                for (String k : br.resolveBucketKeys(eventActions.keySet()))
                {
                    if (k != null && !bucketCandidates.contains(k)) bucketCandidates.add(k);
                }
            }

            case SCOPE_SUB ->
            {
                final List<String> others = new ArrayList<>();
                for (String k : eventActions.keySet())
                {
                    if (k == null) continue;
                    if (!k.startsWith(JSON_SUB_PREFIX)) continue;
                    if (bucketHint != null && !bucketHint.isBlank() && k.equalsIgnoreCase(bucketHint)) continue;
                    others.add(k);
                }
                others.sort(String.CASE_INSENSITIVE_ORDER);
                bucketCandidates.addAll(others);
            }

            case SCOPE_RESUB ->
            {
                final List<String> others = new ArrayList<>();
                for (String k : eventActions.keySet())
                {
                    if (k == null) continue;
                    if (!k.startsWith(JSON_RESUB_PREFIX)) continue;
                    if (bucketHint != null && !bucketHint.isBlank() && k.equalsIgnoreCase(bucketHint)) continue;
                    others.add(k);
                }
                others.sort(String.CASE_INSENSITIVE_ORDER);
                bucketCandidates.addAll(others);
            }

            case null, default ->
            {
                return ActionDetails.notFound();
            }
        }

        for (String bucketKey : bucketCandidates)
        {
            Object perTypeObj = eventActions.get(bucketKey);
            if (!(perTypeObj instanceof Map<?, ?> perType)) continue;

            Object actionObj = perType.get(actionId);

            // When the exact key is absent, falls back to the first key that equals `actionId`
            // ignoring case.
            if (actionObj == null)
            {
                for (Map.Entry<?, ?> e : perType.entrySet())
                {
                    if (e.getKey() == null) continue;
                    if (String.valueOf(e.getKey()).equalsIgnoreCase(actionId))
                    {
                        actionObj = e.getValue();
                        break;
                    }
                }
            }

            // Map-shaped actions are copied with String keys; any other object is flattened field
            // by field, and a missing action (null) makes `reflectToMap` return null, so the
            // bucket is skipped.
            Map<String, Object> actionMap;
            if (actionObj instanceof Map<?, ?> m)
            {
                actionMap = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : m.entrySet())
                {
                    if (e.getKey() != null) actionMap.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            else
            {
                actionMap = reflectToMap(actionObj);
            }

            // A missing or empty action moves on to the next candidate bucket instead of ending
            // the search.
            if (actionMap == null || actionMap.isEmpty()) continue;

            final Map<String, String> extras = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : actionMap.entrySet())
            {
                final String k = String.valueOf(e.getKey());
                // The "steps" entry is left out of `extras`; every other value is turned into a
                // String, and a null value becomes the text "null".
                if ("steps".equalsIgnoreCase(k)) continue;
                extras.put(k, e.getValue() == null ? "null" : String.valueOf(e.getValue()));
            }

            return ActionDetails.found(bucketKey, extras);
        }

        return ActionDetails.notFound();
    }

    /**
     * Walks from the runtime class up through its superclasses, recording every declared field,
     * static ones included. A superclass field with the same name overwrites the subclass value
     * but keeps the earlier insertion position. Any reflection failure, such as an inaccessible
     * field, gives null for the whole object.
     */
    static Map<String, Object> reflectToMap(final Object obj)
    {
        try
        {
            if (obj == null) return null;
            final Map<String, Object> out = new LinkedHashMap<>();

            Class<?> c = obj.getClass();
            while (c != null && c != Object.class)
            {
                for (Field f : c.getDeclaredFields())
                {
                    f.setAccessible(true);
                    Object v = f.get(obj);
                    out.put(f.getName(), v);
                }
                c = c.getSuperclass();
            }

            return out;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Lowercases the base (or uses "new_action" when it is null or blank) and checks it against
     * the existing keys ignoring case. Given existing {"Jump", "jump_2"} and base "jump", the base
     * is taken, "_2" is taken, and "jump_3" is returned. After suffix 9999 the current time in
     * milliseconds is used as the suffix.
     */
    static String generateUniqueActionId(final Set<?> existingKeys, final String base)
    {
        final String b = (base == null || base.isBlank()) ? "new_action" : base.trim().toLowerCase();

        Set<String> lower = new HashSet<>();
        if (existingKeys != null)
        {
            for (Object k : existingKeys)
            {
                if (k == null) continue;
                lower.add(String.valueOf(k).toLowerCase());
            }
        }

        if (!lower.contains(b)) return b;

        for (int i = 2; i < 10_000; i++)
        {
            String candidate = b + "_" + i;
            if (!lower.contains(candidate)) return candidate;
        }

        return b + "_" + System.currentTimeMillis();
    }

    /**
     * Sets the first field with this name found from the runtime class upward; it does nothing
     * when no class declares it. Numbers are converted for int and long fields, so a Long 5 goes
     * into an int field as 5 via `intValue`. Failures after the field is found, such as a type
     * mismatch or null into a primitive field, are swallowed and leave the field unchanged.
     */
    static void setFieldIfPresent(final Object obj, final String fieldName, final Object value)
    {
        if (obj == null || fieldName == null) return;

        Class<?> c = obj.getClass();
        while (c != null && c != Object.class)
        {
            try
            {
                final Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);

                if (value == null)
                {
                    f.set(obj, null);
                    return;
                }

                final Class<?> ft = f.getType();
                if ((ft == int.class || ft == Integer.class) && value instanceof Number n)
                {
                    f.set(obj, n.intValue());
                    return;
                }
                if ((ft == long.class || ft == Long.class) && value instanceof Number n)
                {
                    f.set(obj, n.longValue());
                    return;
                }

                f.set(obj, value);
                return;
            }
            catch (NoSuchFieldException ignored)
            {
                // Only a missing field moves the search to the superclass; other exceptions end
                // the method.
                c = c.getSuperclass();
            }
            catch (Exception ignored)
            {
                return;
            }
        }
    }

    /**
     * Walks every UI step row; a row with no type counts as "command". A non-or row adds its
     * trimmed main value as a plain string, and only the value is kept, not the type. An "or" row
     * becomes {"type":"or","options":[...]} built from the main value plus the extra values: main
     * "a" with extras [" b ", null] gives options ["a","b"]. Blank rows, and or-rows without
     * options, are dropped, so positions in the array can shift.
     */
    static com.google.gson.JsonArray buildStepsFromUi(final TwitchtaleUiData data)
    {
        final com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        if (data == null) return arr;

        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++)
        {
            final String type = data.stepTypes[i] == null ? "command" : data.stepTypes[i].trim().toLowerCase();
            final String main = data.stepValues[i] == null ? "" : data.stepValues[i].trim();

            if ("or".equals(type))
            {
                final com.google.gson.JsonArray opts = new com.google.gson.JsonArray();

                if (!main.isBlank()) opts.add(main);

                for (int j = 0; j < TwitchtaleUiData.MAX_OR_EXTRA; j++)
                {
                    String v = data.stepOrValues[i][j];
                    if (v == null) continue;
                    v = v.trim();
                    if (!v.isBlank()) opts.add(v);
                }

                if (!opts.isEmpty())
                {
                    com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
                    obj.addProperty("type", "or");
                    obj.add("options", opts);
                    arr.add(obj);
                }

                continue;
            }

            if (!main.isBlank()) arr.add(main);
        }

        return arr;
    }

    /**
     * Sub and resub buttons list "bucketKey||action" tokens: "resub_tier2||big_cheer" gives "Tier
     * 2 - big cheer". `sep > 0` requires a non-empty bucket and the second bound requires a
     * non-empty action name; any other button or malformed token shows just the id with
     * underscores as spaces.
     */
    static String prettyListLabel(final String btnBaseId, final String id)
    {
        if (id == null) return "";

        if (("#SubActionBtn".equals(btnBaseId) || "#ResubActionBtn".equals(btnBaseId)))
        {
            final int sep = id.indexOf("||");
            if (sep > 0 && sep < id.length() - 2)
            {
                final String bucketKey = id.substring(0, sep);
                final String actionName = id.substring(sep + 2);

                final String tierValue = tierValueFromBucket(bucketKey);
                final String tierLabel = prettyTierLabel(tierValue);

                return tierLabel + " - " + prettyActionId(actionName);
            }
        }

        return prettyActionId(id);
    }

    /**
     * Strips "$" and commas, then rounds the amount times 100 half-up, so "$1,234.565" becomes
     * 123456.5 and then 123457 cents. Zero, negatives and amounts that round below one cent (e.g.
     * "0.004") give null, as does unparseable text.
     */
    static Integer parsePositiveMoneyCentsOrNull(final String raw)
    {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.isEmpty()) return null;

        // Allow common pasted formats: "$1,234.56" / "1,234.56"
        t = t.replace("$", "").replace(",", "").trim();

        try
        {
            BigDecimal bd = new BigDecimal(t);
            if (bd.signum() <= 0) return null;

            int cents = bd.multiply(new BigDecimal("100"))
                    .setScale(0, RoundingMode.HALF_UP)
                    .intValue();

            if (cents < 1) return null;
            return cents;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Same cleanup and rounding as `parsePositiveMoneyCentsOrNull`, but zero is allowed, so "0"
     * and "0.004" both give 0; negatives and unparseable text give null.
     */
    static Integer parseNonNegativeMoneyCentsOrNull(final String raw)
    {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.isEmpty()) return null;

        t = t.replace("$", "").replace(",", "").trim();

        try
        {
            BigDecimal bd = new BigDecimal(t);
            if (bd.signum() < 0) return null;

            return bd.multiply(new BigDecimal("100"))
                    .setScale(0, RoundingMode.HALF_UP)
                    .intValue();
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Clamps negative input to 0 and always shows two decimals without "$" or grouping, e.g. 5
     * gives "0.05" and 123457 gives "1234.57". That text parses back to the same cents with
     * `parseNonNegativeMoneyCentsOrNull`.
     */
    static String moneyStringFromCents(final int cents)
    {
        final int safe = Math.max(0, cents);
        final BigDecimal bd = new BigDecimal(safe)
                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);

        return bd.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
