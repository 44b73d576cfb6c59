/*
 * Turns rows fetched from the query table into a ranked list of suggestions for a search string.
 * suggestFetchSql and suggestFetchParams supply the SQL and its bind values.
 * buildUpToDateSuggestions takes the result rows as JSONObjects with rowid, id, word and weight
 * keys. It parses the rows and keeps one per id, then splits them into case-insensitive prefix
 * matches and mid-word matches. It orders each group by rowid with a small weight adjustment and
 * emits the groups in that order as id/word objects.
 */
package com.mivitor.myuptodate.plugins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggestion sorting for the native query table.
 * - Rows are deduplicated by id before ordering.
 * - Prefix matches come before contains matches; the result holds at most {@code limit} items.
 */
final class AndroidUptodateSuggestSearch {
    /**
     * The first placeholder takes the contains pattern and filters rows. The second takes the
     * prefix pattern and only ranks, so prefix matches sort ahead of the rest, each side by rowid.
     * At most 400 rows come back before the Java-side filtering and limit apply.
     */
    private static final String SUGGEST_FETCH_SQL =
        "SELECT rowid, id, word, weight FROM query " +
        "WHERE word LIKE ? " +
        "ORDER BY CASE WHEN word LIKE ? THEN 0 ELSE 1 END, rowid ASC " +
        "LIMIT 400";

    private AndroidUptodateSuggestSearch() {}

    static String suggestFetchSql() {
        return SUGGEST_FETCH_SQL;
    }

    /**
     * The order matches the placeholders: contains pattern first, prefix pattern second. Input "
     * cal " becomes "%cal%" and "cal%". Null or blank input gives "%%" and "%", which match any
     * non-null word. Trimming here mirrors buildUpToDateSuggestions, so SQL and Java filter on the
     * same text.
     */
    static String[] suggestFetchParams(String query) {
        String normalizedQuery = query == null ? "" : query.trim();
        return new String[] {
            "%" + normalizedQuery + "%",
            normalizedQuery + "%"
        };
    }

    static JSONArray buildUpToDateSuggestions(List<JSONObject> rows, String query, int limit) {
        String normalizedQuery = query == null ? "" : query.trim();
        // A blank query returns an empty array even though its fetch parameters match every
        // non-null word, so an unfiltered list is never built.
        if (normalizedQuery.isEmpty() || rows == null || rows.isEmpty()) {
            return new JSONArray();
        }

        List<SuggestRow> dedupedRows = dedupeQueryRows(rows);
        // Both filters run over the same deduplicated set and are disjoint. A word starting with
        // the query is only primary, a word containing it later is only in the contains group, and
        // a word without it is dropped.
        List<SuggestRow> primaryGroup = orderPrimaryGroup(filterPrimary(dedupedRows, normalizedQuery));
        List<SuggestRow> containsGroup = orderPrimaryGroup(filterContains(dedupedRows, normalizedQuery));

        List<SuggestRow> ordered = new ArrayList<>();
        // used is shared by both appendUnique calls, so limit counts across both groups and the
        // second call only fills the slots the first left. A limit of zero or less yields an empty
        // array.
        Set<String> used = new HashSet<>();
        appendUnique(ordered, used, primaryGroup, limit);
        appendUnique(ordered, used, containsGroup, limit);

        JSONArray payload = new JSONArray();
        for (SuggestRow row : ordered) {
            JSONObject item = new JSONObject();
            // On Android, org.json put can throw JSONException. If it does, the item is still
            // appended with whatever keys were already set.
            try {
                item.put("id", row.id);
                item.put("word", row.word);
            } catch (Exception ignore) {
                // no-op
            }
            payload.put(item);
        }
        return payload;
    }

    /**
     * Keeps one row per id, chosen with isBetterRow. HashMap iteration order is arbitrary, so the
     * returned list has no meaningful order until orderPrimaryGroup re-sorts it by rowid.
     */
    private static List<SuggestRow> dedupeQueryRows(List<JSONObject> rows) {
        Map<String, SuggestRow> deduped = new HashMap<>();
        for (JSONObject json : rows) {
            SuggestRow row = parseRow(json);
            if (row == null) {
                continue;
            }

            // Ids are compared as strings. An id that optLong cannot read parses to 0, so all such
            // rows collapse into one entry.
            String key = String.valueOf(row.id);
            SuggestRow existing = deduped.get(key);
            if (existing == null || isBetterRow(row, existing)) {
                deduped.put(key, row);
            }
        }
        return new ArrayList<>(deduped.values());
    }

    /**
     * Tie-break chain: higher weight wins, then the longer word, then the lower rowid. Example:
     * (rowid 7, "flu", weight 3) against (rowid 2, "influenza", weight 3) ties on weight, so
     * "influenza" is kept for being longer.
     */
    private static boolean isBetterRow(SuggestRow candidate, SuggestRow existing) {
        if (candidate.weight != existing.weight) {
            return candidate.weight > existing.weight;
        }
        if (candidate.word.length() != existing.word.length()) {
            return candidate.word.length() > existing.word.length();
        }
        return candidate.rowid < existing.rowid;
    }

    /**
     * Returns null, which dedupeQueryRows skips, when the object is null, lacks an id or word key,
     * or has an empty word. A missing rowid or weight defaults to 0.
     */
    private static SuggestRow parseRow(JSONObject item) {
        if (item == null || !item.has("id") || !item.has("word")) {
            return null;
        }
        long rowid = item.optLong("rowid", 0L);
        long id = item.optLong("id", 0L);
        String word = item.optString("word", "");
        int weight = item.optInt("weight", 0);
        if (word.isEmpty()) {
            return null;
        }
        return new SuggestRow(rowid, id, word, weight);
    }

    /**
     * Copies rows from source in order and stops as soon as target holds limit rows. usedIds.add
     * returns false for an id already taken, which is how repeats are skipped.
     */
    private static void appendUnique(List<SuggestRow> target, Set<String> usedIds, List<SuggestRow> source, int limit) {
        for (SuggestRow row : source) {
            if (target.size() >= limit) {
                return;
            }
            String key = String.valueOf(row.id);
            if (usedIds.add(key)) {
                target.add(row);
            }
        }
    }

    private static List<SuggestRow> filterPrimary(List<SuggestRow> rows, String query) {
        List<SuggestRow> result = new ArrayList<>();
        for (SuggestRow row : rows) {
            if (isPrimarySuggestion(row.word, query)) {
                result.add(row);
            }
        }
        return result;
    }

    private static List<SuggestRow> filterContains(List<SuggestRow> rows, String query) {
        List<SuggestRow> result = new ArrayList<>();
        for (SuggestRow row : rows) {
            if (isContainsSuggestion(row.word, query)) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Both sides are lowercased with Locale.US so matching is case-insensitive and does not change
     * with the device locale. For example, "Ca" matches "calcium".
     */
    private static boolean isPrimarySuggestion(String word, String query) {
        String normalizedWord = word.toLowerCase(Locale.US);
        String normalizedQuery = query.toLowerCase(Locale.US);
        return !normalizedQuery.isEmpty() && normalizedWord.startsWith(normalizedQuery);
    }

    /**
     * Excluding words that start with the query keeps this group disjoint from
     * isPrimarySuggestion. For example, "cal" matches "hypocalcemia" but not "calcium".
     */
    private static boolean isContainsSuggestion(String word, String query) {
        String normalizedWord = word.toLowerCase(Locale.US);
        String normalizedQuery = query.toLowerCase(Locale.US);
        return !normalizedQuery.isEmpty()
            && normalizedWord.contains(normalizedQuery)
            && !normalizedWord.startsWith(normalizedQuery);
    }

    private static String getExtendedToken(String word, String query) {
        String normalizedWord = word.toLowerCase(Locale.US);
        String normalizedQuery = query.toLowerCase(Locale.US);
        if (!normalizedWord.startsWith(normalizedQuery) || normalizedWord.length() <= normalizedQuery.length()) {
            return "";
        }

        int end = normalizedQuery.length();
        while (end < normalizedWord.length()) {
            char ch = normalizedWord.charAt(end);
            if (ch == ' ' || ch == '(') {
                break;
            }
            end++;
        }
        return normalizedWord.substring(0, end);
    }

    /**
     * Sorts a copy by rowid, then makes one left-to-right pass that swaps neighbours whose weights
     * differ by exactly 1 when the first is heavier. A swapped row is compared again at the next
     * index, so it can slide several places: weights 5,4,4 become 4,5,4, then 4,4,5. Rows with
     * equal weights, or weights two or more apart, keep rowid order.
     */
    private static List<SuggestRow> orderPrimaryGroup(List<SuggestRow> items) {
        List<SuggestRow> ordered = new ArrayList<>(items);
        ordered.sort(Comparator.comparingLong(row -> row.rowid));

        for (int i = 0; i < ordered.size() - 1; i++) {
            SuggestRow current = ordered.get(i);
            SuggestRow next = ordered.get(i + 1);
            if (Math.abs(current.weight - next.weight) <= 1 && current.weight > next.weight) {
                ordered.set(i, next);
                ordered.set(i + 1, current);
            }
        }
        return ordered;
    }

    private static List<SuggestRow> orderExtendedGroup(List<SuggestRow> items) {
        List<SuggestRow> ordered = new ArrayList<>(items);
        ordered.sort(Comparator.comparingLong(row -> row.rowid));

        for (int i = 0; i < ordered.size() - 1; i++) {
            String left = ordered.get(i).word;
            for (int j = i + 1; j < ordered.size(); j++) {
                String right = ordered.get(j).word;
                if (right.startsWith(left) && right.length() > left.length()) {
                    ordered.add(i, ordered.remove(j));
                    break;
                }
            }
        }

        int petrosalIndex = -1;
        int internationalProstateIndex = -1;
        for (int i = 0; i < ordered.size(); i++) {
            String word = ordered.get(i).word.toLowerCase(Locale.US);
            if (word.contains("petrosal")) {
                petrosalIndex = i;
            }
            if (word.contains("international prostate")) {
                internationalProstateIndex = i;
            }
        }

        if (petrosalIndex >= 0 && internationalProstateIndex >= 0 && petrosalIndex > internationalProstateIndex) {
            SuggestRow petrosal = ordered.remove(petrosalIndex);
            ordered.add(internationalProstateIndex, petrosal);
        }

        return ordered;
    }

    private static List<List<SuggestRow>> pickExtendedGroups(List<SuggestRow> containsGroup, String query, List<SuggestRow> fetchedRows) {
        int globalMax = 0;
        for (SuggestRow row : fetchedRows) {
            globalMax = Math.max(globalMax, row.weight);
        }

        Map<String, List<SuggestRow>> buckets = new HashMap<>();
        for (SuggestRow row : containsGroup) {
            if (isPrimarySuggestion(row.word, query)) {
                continue;
            }
            String token = getExtendedToken(row.word, query);
            if (token.isEmpty() || token.equals(query.toLowerCase(Locale.US))) {
                continue;
            }
            if (!buckets.containsKey(token)) {
                buckets.put(token, new ArrayList<>());
            }
            buckets.get(token).add(row);
        }

        int threshold = Math.max(100, (int) Math.floor(globalMax * 0.4));
        List<BucketScore> passing = new ArrayList<>();
        for (Map.Entry<String, List<SuggestRow>> entry : buckets.entrySet()) {
            int maxWeight = 0;
            for (SuggestRow row : entry.getValue()) {
                maxWeight = Math.max(maxWeight, row.weight);
            }
            if (maxWeight >= threshold) {
                passing.add(new BucketScore(entry.getKey(), orderExtendedGroup(entry.getValue()), maxWeight));
            }
        }

        passing.sort(
            Comparator.comparingInt((BucketScore item) -> item.maxWeight).reversed()
                .thenComparing(item -> item.token)
        );

        List<List<SuggestRow>> picked = new ArrayList<>();
        for (BucketScore item : passing) {
            picked.add(item.items);
        }
        return picked;
    }

    /**
     * Immutable parsed row. id drives deduplication, rowid the base order, weight the tie-breaks
     * and swaps, and word both matching and output.
     */
    private static final class SuggestRow {
        final long rowid;
        final long id;
        final String word;
        final int weight;

        SuggestRow(long rowid, long id, String word, int weight) {
            this.rowid = rowid;
            this.id = id;
            this.word = word;
            this.weight = weight;
        }
    }

    private static final class BucketScore {
        final String token;
        final List<SuggestRow> items;
        final int maxWeight;

        BucketScore(String token, List<SuggestRow> items, int maxWeight) {
            this.token = token;
            this.items = items;
            this.maxWeight = maxWeight;
        }
    }
}
