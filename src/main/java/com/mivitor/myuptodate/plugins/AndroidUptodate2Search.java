/*
 * Searches local SQLite medical-content databases in three ways and returns matches as JSON arrays
 * of contentId/title rows. Title search builds a chain of LIKE queries, from strictest to loosest,
 * and returns the first whose rows survive ranking by token hits. Query/topic search reads a
 * comma-separated hit list from a per-group column of query_topic and fetches those topics in hit
 * order. When no query id is given, the text is first resolved to one through suggestions or token
 * lookups, with title search as the last fallback. Graphic search matches terms against a separate
 * thumbs database, dropping terms until some rows come back.
 */
package com.mivitor.myuptodate.plugins;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title search, query/topic search, and graphic search.
 */
public final class AndroidUptodate2Search {

    /**
     * Not instantiable; every member is static.
     */
    private AndroidUptodate2Search() {}

    /**
     * Dispatches to one search path and always wraps the resulting row list with toResultArray.
     * Graphic requests are rejected, a title flag forces title search, a blank queryId triggers
     * text resolution, and otherwise the id is searched directly.
     */
    public static JSONArray searchLocalBook(
            SQLiteDatabase queryDb,
            String textSearchString,
            String queryId,
            boolean isTitleSearch,
            String keyword,
            String contentType)
            throws Exception {
        // A null keyword becomes "X", which filterTitleResultsByGroup (case-insensitively "x")
        // treats as no group restriction.
        String group = keyword == null ? "X" : keyword;

        // Graphic search needs a second database, so this path throws instead of returning an
        // empty array; callers must use searchGraphics.
        if ("graphic".equalsIgnoreCase(contentType) || "G".equalsIgnoreCase(group)) {
            throw new IllegalStateException("Graphic search requires thumbs.db via searchGraphics()");
        }

        if (isTitleSearch) {
            return toResultArray(runTitleSearch(queryDb, textSearchString, group));
        }

        // A whitespace-only queryId counts as absent, so the typed text is resolved to a query id
        // first.
        if (queryId == null || queryId.trim().isEmpty()) {
            return toResultArray(resolveSearchFromText(queryDb, textSearchString, group));
        }

        return toResultArray(runQueryTopicSearch(queryDb, queryId, group, textSearchString));
    }

    /**
     * Resolves an optional query word from queryId, derives at most three terms, then tries term
     * sets from largest to smallest against the thumbs table. It returns the first non-empty
     * result, or an empty array.
     */
    public static JSONArray searchGraphics(SQLiteDatabase queryDb, SQLiteDatabase thumbsDb, String textSearchString, String queryId) {
        String queryWord = null;
        if (queryId != null && !queryId.trim().isEmpty() && queryDb != null) {
            String typedSearch = textSearchString == null ? "" : textSearchString.trim();
            JSONObject row = null;
            // Prefers the query row whose word equals the typed text ignoring case; if none
            // matches, the longest word stored under that id is used.
            if (!typedSearch.isEmpty()) {
                row = AndroidSqliteUtil.queryOne(
                        queryDb,
                        "SELECT word FROM query WHERE id = ? AND lower(word) = lower(?) LIMIT 1",
                        new String[] {queryId, typedSearch});
            }
            if (row == null) {
                row = AndroidSqliteUtil.queryOne(
                        queryDb,
                        "SELECT word FROM query WHERE id = ? ORDER BY length(word) DESC LIMIT 1",
                        new String[] {queryId});
            }
            // queryWord stays null when the id has no rows, so the terms then come from the typed
            // text alone.
            if (row != null && row.has("word")) {
                queryWord = row.optString("word", null);
            }
        }

        List<String> searchTerms = resolveGraphicSearchTerms(textSearchString, queryWord);
        List<List<String>> queries = buildGraphicSearchQueries(searchTerms);

        // The full term set is tried first, so a match on every term beats a looser one.
        for (List<String> terms : queries) {
            List<JSONObject> rows = queryThumbs(thumbsDb, terms);
            if (!rows.isEmpty()) {
                return AndroidSqliteUtil.toJsonArray(rows);
            }
        }
        return new JSONArray();
    }

    /**
     * Every term must appear as a case-insensitive substring of text, and at most 150 rows come
     * back, sorted by text. An empty term list returns early because the WHERE clause would
     * otherwise be left empty.
     */
    private static List<JSONObject> queryThumbs(SQLiteDatabase thumbsDb, List<String> terms) {
        if (terms.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder sql = new StringBuilder("SELECT id AS contentId, text AS title FROM thumbs WHERE ");
        String[] args = new String[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append("lower(text) LIKE ?");
            // For example, the term "knee" becomes the pattern "%knee%", matched against
            // lower(text).
            args[i] = "%" + terms.get(i).toLowerCase(Locale.US) + "%";
        }
        sql.append(" ORDER BY text LIMIT 150");
        return AndroidSqliteUtil.queryAll(thumbsDb, sql.toString(), args);
    }

    /** Picks up to three terms: the main (first) term plus the last two terms. */
    private static List<String> resolveGraphicSearchTerms(String textSearchString, String queryWord) {
        // Null inputs count as empty strings, so a missing query word simply loses the length
        // comparison below.
        String searchText = textSearchString == null ? "" : textSearchString.trim();
        String word = queryWord == null ? "" : queryWord.trim();
        // The longer source wins; for typed "knee" and query word "knee pain (adult)", the word is
        // used.
        String useText = word.length() > searchText.length() ? word : searchText;
        // Parentheses become spaces, so "pain(adult)" splits into two parts.
        String normalized = useText.replace("(", " ").replace(")", " ");
        String[] parts = normalized.split("\\s+");
        List<String> terms = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String part : parts) {
            // Every non-alphanumeric character is removed, including inner ones, so "x-ray"
            // becomes "xray". Tokens shorter than two characters, stop words and repeats are
            // dropped, keeping first-occurrence order.
            String token = part.replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.US);
            if (token.length() < 2 || STOP_WORDS.contains(token) || seen.contains(token)) {
                continue;
            }
            seen.add(token);
            terms.add(token);
        }
        if (terms.isEmpty()) {
            return Collections.emptyList();
        }
        String mainTerm = terms.get(0);
        // For example, tokens [knee, pain, adult, elderly] yield [knee, adult, elderly]: the first
        // token plus the last two.
        if (terms.size() >= 3) {
            List<String> picked = new ArrayList<>();
            picked.add(mainTerm);
            picked.add(terms.get(terms.size() - 2));
            picked.add(terms.get(terms.size() - 1));
            List<String> deduped = new ArrayList<>();
            Set<String> dedupeSeen = new HashSet<>();
            for (String term : picked) {
                if (dedupeSeen.add(term)) {
                    deduped.add(term);
                }
            }
            return deduped;
        }
        if (terms.size() >= 2) {
            // Exactly two tokens are both kept; subList returns a view backed by terms.
            return terms.subList(0, 2);
        }
        return List.of(mainTerm);
    }

    /**
     * Builds the fallback chain: the full set, then the first two terms, then the first term
     * alone, skipping empty or repeated sets. For example, [knee, adult, elderly] gives three
     * queries, [knee, pain] gives two and [knee] gives one. An empty list gives none, so
     * searchGraphics returns an empty array.
     */
    private static List<List<String>> buildGraphicSearchQueries(List<String> searchTerms) {
        List<List<String>> queries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Consumer<List<String>> add = (terms) -> {
            if (terms.isEmpty()) {
                return;
            }
            // Joining with a NUL character keeps keys distinct, so ["ab","c"] and ["a","bc"] are
            // not mistaken for the same set.
            String key = String.join("\0", terms);
            if (seen.add(key)) {
                queries.add(terms);
            }
        };
        add.accept(searchTerms);
        if (searchTerms.size() > 2) {
            add.accept(searchTerms.subList(0, 2));
        }
        if (!searchTerms.isEmpty()) {
            add.accept(List.of(searchTerms.get(0)));
        }
        return queries;
    }

    /**
     * Shared by both tokenizers; tokens are compared after lowercasing.
     */
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "for", "the", "a", "an", "and", "or", "of", "in", "on", "to", "with", "is", "are", "at", "by", "from", "as"));

    /**
     * Unlike the graphic tokenizer, this strips non-alphanumerics only at the ends of each token,
     * so "x-ray" stays "x-ray". Brackets, commas, semicolons, colons and slashes act as
     * separators.
     */
    private static List<String> extractSignificantTokens(String searchText) {
        String searchString = searchText == null ? "" : searchText.trim();
        if (searchString.isEmpty()) {
            return Collections.emptyList();
        }
        String cleaned = searchString.replaceAll("[()\\[\\],;:/\\\\]+", " ");
        String[] parts = cleaned.split("\\s+");
        List<String> tokens = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String part : parts) {
            String token = part.replaceAll("^[^a-zA-Z0-9]+|[^a-zA-Z0-9]+$", "").toLowerCase(Locale.US);
            if (token.length() < 2 || STOP_WORDS.contains(token)) {
                continue;
            }
            if (seen.add(token)) {
                tokens.add(token);
            }
        }
        // Tokens are sorted longest first, then alphabetically, so the original word order is
        // lost; "pain in knee joint" gives [joint, knee, pain]. The first token drives the prefix
        // ordering in TitleAttempt and the lookup order in findSuggestIdByTokens.
        tokens.sort((a, b) -> {
            int lenCmp = Integer.compare(b.length(), a.length());
            if (lenCmp != 0) {
                return lenCmp;
            }
            return a.compareTo(b);
        });
        return tokens;
    }

    /**
     * Counts how many words occur as substrings of the title, ignoring case; each word counts at
     * most once, so "pain" in "pain and painful" scores 1.
     */
    private static int countTitleTokenHits(String title, List<String> words) {
        String lower = title == null ? "" : title.toLowerCase(Locale.US);
        int hits = 0;
        for (String word : words) {
            if (lower.contains(word.toLowerCase(Locale.US))) {
                hits++;
            }
        }
        return hits;
    }

    /**
     * Keeps rows whose hit count reaches minHits, with a floor of 1 even when minHits is 0. Rows
     * are sorted by hits descending, then shorter title, then title ignoring case, and at most 150
     * are kept.
     */
    private static List<JSONObject> rankAndFilterTitleRows(List<JSONObject> rows, List<String> words, int minHits) {
        int threshold = Math.max(1, minHits);
        List<JSONObject> scored = new ArrayList<>();
        for (JSONObject row : rows) {
            String title = row.optString("title", "");
            int hitCount = countTitleTokenHits(title, words);
            if (hitCount < threshold) {
                continue;
            }
            try {
                // Each row is copied through a JSON round trip so the temporary sort keys never
                // touch the caller's objects. If the copy fails, the original row is kept without
                // keys and sorts as if it had score 0 and length 0.
                JSONObject clone = new JSONObject(row.toString());
                clone.put("_hitScore", hitCount);
                clone.put("_titleLen", clone.optString("title", "").length());
                scored.add(clone);
            } catch (JSONException ignored) {
                scored.add(row);
            }
        }
        scored.sort((a, b) -> {
            int scoreCmp = Integer.compare(b.optInt("_hitScore", 0), a.optInt("_hitScore", 0));
            if (scoreCmp != 0) {
                return scoreCmp;
            }
            int lenCmp = Integer.compare(a.optInt("_titleLen", 0), b.optInt("_titleLen", 0));
            if (lenCmp != 0) {
                return lenCmp;
            }
            return a.optString("title", "").compareToIgnoreCase(b.optString("title", ""));
        });
        List<JSONObject> limited = new ArrayList<>();
        int limit = Math.min(150, scored.size());
        for (int i = 0; i < limit; i++) {
            JSONObject row = scored.get(i);
            // The temporary sort keys are removed before rows are returned.
            row.remove("_hitScore");
            row.remove("_titleLen");
            limited.add(row);
        }
        return limited;
    }

    /**
     * One title query together with the words and minimum hit count used to post-filter its rows
     * in rankAndFilterTitleRows.
     */
    private static final class TitleAttempt {
        final String sql;
        final List<String> params;
        final List<String> words;
        final int minHits;

        private TitleAttempt(String sql, List<String> params, List<String> words, int minHits) {
            this.sql = sql;
            this.params = params;
            this.words = words;
            this.minHits = minHits;
        }

        /**
         * The whole search string is treated as a single LIKE term.
         */
        static TitleAttempt phrase(String phrase) {
            return single(phrase);
        }

        /**
         * The first parameter fills the WHERE substring match and the second fills the ORDER BY
         * prefix test, so their order must follow the placeholders. For "knee" they are "%knee%"
         * and "knee%", and titles starting with "knee" sort first, then shorter titles.
         */
        static TitleAttempt single(String term) {
            List<String> params = new ArrayList<>();
            params.add("%" + term + "%");
            params.add(term + "%");
            return new TitleAttempt(
                    "SELECT id AS contentId, title FROM topic WHERE title LIKE ? ORDER BY "
                            + "CASE WHEN title LIKE ? THEN 0 ELSE 1 END, length(title), title LIMIT 150",
                    params,
                    List.of(term),
                    1);
        }

        /**
         * Every word must appear, and minHits equals the word count, so the post-filter also
         * demands every word. The prefix parameter comes last because its placeholder follows the
         * WHERE placeholders; words must be non-empty for get(0).
         */
        static TitleAttempt and(List<String> words) {
            StringBuilder sql = new StringBuilder("SELECT id AS contentId, title FROM topic WHERE ");
            List<String> params = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                if (i > 0) {
                    sql.append(" AND ");
                }
                sql.append("title LIKE ?");
                params.add("%" + words.get(i) + "%");
            }
            sql.append(" ORDER BY CASE WHEN title LIKE ? THEN 0 ELSE 1 END, title LIMIT 150");
            params.add(words.get(0) + "%");
            return new TitleAttempt(sql.toString(), params, words, words.size());
        }

        /**
         * Any word may match. The SQL limit of 400 exceeds the final 150 because the minHits
         * post-filter can discard many rows.
         */
        static TitleAttempt or(List<String> words, int minHits) {
            StringBuilder sql = new StringBuilder("SELECT id AS contentId, title FROM topic WHERE ");
            List<String> params = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                if (i > 0) {
                    sql.append(" OR ");
                }
                sql.append("title LIKE ?");
                params.add("%" + words.get(i) + "%");
            }
            sql.append(" ORDER BY CASE WHEN title LIKE ? THEN 0 ELSE 1 END, title LIMIT 400");
            params.add(words.get(0) + "%");
            return new TitleAttempt(sql.toString(), params, words, minHits);
        }
    }

    /**
     * Tries attempts from strictest to loosest and returns the first whose ranked rows are
     * non-empty, after the group filter. For "knee pain adult", the tokens are [adult, knee,
     * pain], giving the phrase, an AND of three words, an OR needing two hits, then the single
     * words adult, knee and pain.
     */
    private static List<JSONObject> runTitleSearch(SQLiteDatabase queryDb, String textSearchString, String keyword) {
        String searchString = textSearchString == null ? "" : textSearchString.trim();
        if (searchString.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> sigWords = extractSignificantTokens(searchString);
        List<TitleAttempt> attempts = new ArrayList<>();
        attempts.add(TitleAttempt.phrase(searchString));
        if (sigWords.size() >= 2) {
            attempts.add(TitleAttempt.and(sigWords));
        }
        if (sigWords.size() >= 3) {
            attempts.add(TitleAttempt.or(sigWords, 2));
        } else if (sigWords.size() == 2) {
            attempts.add(TitleAttempt.or(sigWords, 1));
        }
        for (String word : sigWords) {
            attempts.add(TitleAttempt.single(word));
        }

        for (TitleAttempt attempt : attempts) {
            List<JSONObject> raw = AndroidSqliteUtil.queryAll(
                    queryDb,
                    attempt.sql,
                    attempt.params.toArray(new String[0]));
            List<JSONObject> filtered = rankAndFilterTitleRows(raw, attempt.words, attempt.minHits);
            if (!filtered.isEmpty()) {
                // The group-filtered list is returned even if it is empty; later attempts are not
                // tried.
                return filterTitleResultsByGroup(queryDb, filtered, textSearchString, keyword);
            }
        }
        return Collections.emptyList();
    }

    /**
     * For each token, longest first, tries an exact case-insensitive word match and then a prefix
     * match, each taking the highest weight. It returns the first id found, or null.
     */
    private static String findSuggestIdByTokens(SQLiteDatabase queryDb, String searchText) {
        for (String token : extractSignificantTokens(searchText)) {
            JSONObject row = AndroidSqliteUtil.queryOne(
                    queryDb,
                    "SELECT id FROM query WHERE lower(word) = lower(?) ORDER BY weight DESC LIMIT 1",
                    new String[] {token});
            if (row != null && row.has("id") && !row.isNull("id")) {
                // String.valueOf turns a numeric id into its decimal text, the form later used as
                // a query parameter.
                return String.valueOf(row.opt("id"));
            }
            row = AndroidSqliteUtil.queryOne(
                    queryDb,
                    "SELECT id FROM query WHERE word LIKE ? ORDER BY weight DESC, length(word) ASC LIMIT 1",
                    new String[] {token + "%"});
            if (row != null && row.has("id") && !row.isNull("id")) {
                return String.valueOf(row.opt("id"));
            }
        }
        return null;
    }

    /**
     * Reads the group's comma-separated topic hit list for the query id and loads those topics in
     * list order. It falls back to title search when the row or value is missing, the list is
     * empty, or no topics are found.
     */
    private static List<JSONObject> runQueryTopicSearch(
            SQLiteDatabase queryDb,
            String queryId,
            String keyword,
            String textSearchString) {
        // The group becomes part of a column name, so keep only identifier characters.
        String keywordLower = (keyword == null ? "X" : keyword).toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "");
        // For example, keyword "X" reads the column x_topic_hits.
        String hitsSql = "SELECT " + keywordLower + "_topic_hits AS hits FROM query_topic WHERE id = ? LIMIT 1";
        JSONObject hitsRow = AndroidSqliteUtil.queryOne(queryDb, hitsSql, new String[] {queryId});
        if (hitsRow == null || !hitsRow.has("hits") || hitsRow.isNull("hits")) {
            return runTitleSearch(queryDb, textSearchString, keyword);
        }

        String hitCsv = hitsRow.optString("hits", "");
        List<String> hitIdList = new ArrayList<>();
        for (String hitId : hitCsv.split(",")) {
            if (!hitId.trim().isEmpty()) {
                hitIdList.add(hitId.trim());
            }
        }
        String[] hitIds = hitIdList.toArray(new String[0]);
        if (hitIds.length == 0) {
            return runTitleSearch(queryDb, textSearchString, keyword);
        }

        // There is one placeholder per hit id. The CASE maps each id to its list position, so hits
        // "42,7" produce ORDER BY CASE id WHEN 42 THEN 0 WHEN 7 THEN 1 END, and at most 500 rows
        // come back.
        String placeholders = String.join(",", Collections.nCopies(hitIds.length, "?"));
        StringBuilder orderBy = new StringBuilder(" ORDER BY CASE id ");
        for (int i = 0; i < hitIds.length; i++) {
            orderBy.append("WHEN ").append(hitIds[i].trim()).append(" THEN ").append(i).append(' ');
        }
        orderBy.append("END LIMIT 500");

        List<JSONObject> results = AndroidSqliteUtil.queryAll(
                queryDb,
                "SELECT id AS contentId, title FROM topic WHERE id IN (" + placeholders + ")" + orderBy,
                hitIds);
        if (results.isEmpty()) {
            return runTitleSearch(queryDb, textSearchString, keyword);
        }
        return results;
    }

    /**
     * True only if the trimmed, lowercased text equals some suggestion's word; blank text is never
     * a match.
     */
    private static boolean isSearchTextInSuggestionList(List<JSONObject> suggestions, String searchText) {
        String needle = searchText.trim().toLowerCase(Locale.US);
        if (needle.isEmpty()) {
            return false;
        }
        for (JSONObject row : suggestions) {
            String word = row.optString("word", "");
            if (needle.equals(word.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolution order: a suggestion whose word equals the text, then the top suggestion, then a
     * token-based id lookup, then plain title search.
     */
    private static List<JSONObject> resolveSearchFromText(SQLiteDatabase queryDb, String textSearchString, String keyword) {
        String searchString = textSearchString == null ? "" : textSearchString.trim();
        if (searchString.isEmpty()) {
            return Collections.emptyList();
        }

        // Up to 20 suggestions, built by the same pipeline as loadLocalSuggestions.
        JSONArray suggestionRows = AndroidUptodateSuggestSearch.buildUpToDateSuggestions(
                AndroidSqliteUtil.queryAll(
                        queryDb,
                        AndroidUptodateSuggestSearch.suggestFetchSql(),
                        AndroidUptodateSuggestSearch.suggestFetchParams(searchString)),
                searchString,
                20);
        List<JSONObject> suggestions = new ArrayList<>();
        for (int i = 0; i < suggestionRows.length(); i++) {
            // Entries that are not JSON objects are skipped.
            try {
                suggestions.add(suggestionRows.getJSONObject(i));
            } catch (JSONException ignored) {
                // skip
            }
        }

        if (isSearchTextInSuggestionList(suggestions, searchString)) {
            for (JSONObject suggestion : suggestions) {
                // The match also needs an id; a matching suggestion without one falls through to
                // the top-suggestion branch.
                if (suggestion.optString("word", "").equalsIgnoreCase(searchString) && suggestion.has("id")) {
                    return runQueryTopicSearch(queryDb, String.valueOf(suggestion.opt("id")), keyword, searchString);
                }
            }
        }

        if (!suggestions.isEmpty()) {
            return runQueryTopicSearch(queryDb, String.valueOf(suggestions.get(0).opt("id")), keyword, searchString);
        }

        String queryId = findSuggestIdByTokens(queryDb, searchString);
        if (queryId != null && !queryId.isEmpty()) {
            return runQueryTopicSearch(queryDb, queryId, keyword, searchString);
        }

        return runTitleSearch(queryDb, searchString, keyword);
    }

    /**
     * A null or "x" group returns results unchanged. Otherwise it keeps, in their original order,
     * only results whose contentId is in the group's allowed set. That set comes from the full
     * text, or failing that from its first word of two or more characters, and the result is empty
     * if both lookups fail.
     */
    private static List<JSONObject> filterTitleResultsByGroup(
            SQLiteDatabase queryDb,
            List<JSONObject> results,
            String textSearchString,
            String keyword) {
        String keywordLower = (keyword == null ? "X" : keyword).toLowerCase(Locale.US);
        if ("x".equals(keywordLower) || results.isEmpty()) {
            return results;
        }

        String fullTitle = textSearchString == null ? "" : textSearchString.trim();
        String firstWordWithMin = fullTitle;
        // For "a knee pain", the fallback word is "knee"; if no word has two characters, the whole
        // text is used.
        for (String word : fullTitle.split("\\s+")) {
            if (word.length() >= 2) {
                firstWordWithMin = word;
                break;
            }
        }

        Map<String, Boolean> allowed = loadAllowedTopicIds(queryDb, fullTitle, keywordLower);
        if (allowed == null) {
            allowed = loadAllowedTopicIds(queryDb, firstWordWithMin, keywordLower);
        }
        if (allowed == null) {
            return Collections.emptyList();
        }

        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject result : results) {
            // contentId is compared as a string because the allowed keys are the trimmed CSV
            // entries.
            String id = String.valueOf(result.opt("contentId"));
            if (Boolean.TRUE.equals(allowed.get(id))) {
                filtered.add(result);
            }
        }
        return filtered;
    }

    /**
     * Finds the highest-weight query whose word starts with the given text, then returns that
     * query's group hit list as a set of ids. It returns null when there is no such query or no
     * hit list.
     */
    private static Map<String, Boolean> loadAllowedTopicIds(SQLiteDatabase queryDb, String word, String keywordLower) {
        JSONObject suggestRow = AndroidSqliteUtil.queryOne(
                queryDb,
                "SELECT id FROM query WHERE word LIKE ? ORDER BY weight DESC LIMIT 1",
                new String[] {word + "%"});
        if (suggestRow == null) {
            return null;
        }

        // The group becomes part of a column name, so keep only identifier characters.
        JSONObject hitsRow = AndroidSqliteUtil.queryOne(
                queryDb,
                "SELECT " + keywordLower.replaceAll("[^a-z0-9_]", "") + "_topic_hits AS hits FROM query_topic WHERE id = ? LIMIT 1",
                new String[] {String.valueOf(suggestRow.opt("id"))});
        if (hitsRow == null || !hitsRow.has("hits") || hitsRow.isNull("hits")) {
            return null;
        }

        // Every stored value is true; an empty hit string yields only an empty-string key, which
        // matches no result id.
        Map<String, Boolean> allowed = new HashMap<>();
        for (String id : hitsRow.optString("hits", "").split(",")) {
            allowed.put(id.trim(), true);
        }
        return allowed;
    }

    /**
     * Converts the row list to a JSONArray through AndroidSqliteUtil.toJsonArray.
     */
    private static JSONArray toResultArray(List<JSONObject> rows) {
        return AndroidSqliteUtil.toJsonArray(rows);
    }

    /**
     * Returns the raw suggestion list, up to 20 entries, used by resolveSearchFromText; blank text
     * returns an empty array without querying.
     */
    public static JSONArray loadLocalSuggestions(SQLiteDatabase queryDb, String textSearchString) {
        String searchString = textSearchString == null ? "" : textSearchString.trim();
        if (searchString.isEmpty()) {
            return new JSONArray();
        }
        return AndroidUptodateSuggestSearch.buildUpToDateSuggestions(
                AndroidSqliteUtil.queryAll(
                        queryDb,
                        AndroidUptodateSuggestSearch.suggestFetchSql(),
                        AndroidUptodateSuggestSearch.suggestFetchParams(searchString)),
                searchString,
                20);
    }
}
