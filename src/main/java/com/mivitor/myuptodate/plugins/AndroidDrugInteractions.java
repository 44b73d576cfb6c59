/*
 * Answers offline drug-interaction requests from a read-only SQLite database and returns JSON
 * objects that always carry a "success" flag. Each public entry point first locates the database,
 * either through a storage-access tree (copied into the app cache) or from a plain folder. It then
 * opens the database and closes it in a finally block. Selected drug ids are widened to the
 * categories that contain them, and monographs are matched on object and precipitant ids and
 * narrowed by per-monograph generic exceptions. Matches are rated A to X from their numeric risk,
 * given category member lists, and cut down to a whitelisted field set before return. Name search
 * runs separately, through prefix queries, an alias table and a scoring sort.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the constructor is private, so the class holds no instance state;
 * every call opens and closes its own database handle and builds fresh caches.
 */
public final class AndroidDrugInteractions {

    /**
     * Folder looked up under the book storage root when the caller passes a null or blank folder
     * name.
     */
    private static final String FOLDER_NAME = "Lexicomp_Drug_Interactions_202606";
    /**
     * Tried in this order in both the tree and the plain-file branch, so the first name wins when
     * both files exist; the first entry is also the path returned when neither exists on plain
     * storage.
     */
    private static final String[] DB_FILE_NAMES = {"interact_.db", "interact.db"};
    /**
     * Upper bound on rows returned by finalizeDrugRows, applied after scoring and sorting.
     */
    private static final int SEARCH_RESULT_LIMIT = 40;
    /**
     * Row cap written into QUICK_PREFIX_ITEM_SQL; it is larger than SEARCH_RESULT_LIMIT, so the
     * in-memory scoring reorders a wider candidate set before trimming to 40.
     */
    private static final int QUICK_SCAN_LIMIT = 120;
    /**
     * Maps lowercase abbreviations to a full generic name; keys must be lowercase because
     * resolveSearchTerms looks them up with the lowercased, trimmed query. Filled once in the
     * static block and only read afterwards.
     */
    private static final Map<String, String> DRUG_SEARCH_ALIASES = new HashMap<>();

    /**
     * All three positional parameters take the same id. The query returns the id itself, every
     * category listing it as a generic member, and the id again if it is a category. DISTINCT
     * collapses the overlap, so drug 10 in categories 500 and 600 yields 10, 500 and 600.
     */
    private static final String EXPAND_ENTITY_IDS_SQL =
        "SELECT DISTINCT entity_id AS id FROM ("
            + "SELECT ? AS entity_id "
            + "UNION ALL "
            + "SELECT category_id AS entity_id FROM category_generic_xref WHERE generic_id = ? "
            + "UNION ALL "
            + "SELECT id AS entity_id FROM category WHERE id = ?"
            + ")";

    /**
     * Members of one category, restricted to generic items (brand_id IS NULL); the inner grouping
     * picks one name per id with MIN, so an id with several generic names appears once.
     */
    private static final String CATEGORY_MEMBERS_SQL =
        "SELECT i.id, i.name "
            + "FROM category_generic_xref x "
            + "JOIN (SELECT id, MIN(name) AS name FROM item WHERE brand_id IS NULL GROUP BY id) i ON i.id = x.generic_id "
            + "WHERE x.category_id = ? "
            + "ORDER BY i.name COLLATE NOCASE";

    /**
     * Used by getCategory; an empty result marks the id as not being a category.
     */
    private static final String CATEGORY_BY_ID_SQL =
        "SELECT id, name FROM category WHERE id = ?";

    /**
     * memberCount counts every xref row of each category, including members later dropped by
     * normalizeCategoryMembers. Ascending order puts the narrowest class first, and
     * attachInteractingMembers relies on that when it stops at the first match.
     */
    private static final String DRUG_CATEGORIES_WITH_COUNTS_SQL =
        "SELECT c.id, c.name, "
            + "(SELECT COUNT(*) FROM category_generic_xref x2 WHERE x2.category_id = c.id) AS memberCount "
            + "FROM category_generic_xref x "
            + "JOIN category c ON c.id = x.category_id "
            + "WHERE x.generic_id = ? "
            + "ORDER BY memberCount ASC, c.name COLLATE NOCASE ASC";

    /**
     * Exact, case-insensitive picklist lookup, used only as a last resort for short queries. Type
     * 'M' is reported as generic and the other allowed type as trade, although the join always
     * resolves to a generic item id. At most 20 rows come back.
     */
    private static final String EXACT_PICKLIST_ITEM_SQL =
        "SELECT i.id, p.description AS name, "
            + "CASE WHEN p.type = 'M' THEN 'generic' ELSE 'trade' END AS entryType "
            + "FROM allergy_picklist p "
            + "JOIN item i ON i.brand_id IS NULL AND LOWER(i.name) = LOWER(p.description) "
            + "WHERE p.type IN ('M', 'T') AND LOWER(p.description) = LOWER(?) "
            + "ORDER BY LENGTH(p.description), p.description "
            + "LIMIT 20";

    /**
     * Parameters are the LIKE prefix, the plain term and the prefix again. Rows rank exact matches
     * first, then prefix matches, then generics before brands, then shorter names. The LIMIT is
     * appended from QUICK_SCAN_LIMIT when the class loads.
     */
    private static final String QUICK_PREFIX_ITEM_SQL =
        "SELECT i.id, i.name, CASE WHEN i.brand_id IS NULL THEN 'generic' ELSE 'trade' END AS entryType "
            + "FROM item i "
            + "WHERE i.name LIKE ? COLLATE NOCASE "
            + "ORDER BY CASE WHEN LOWER(i.name) = LOWER(?) THEN 0 WHEN i.name LIKE ? COLLATE NOCASE THEN 1 ELSE 2 END, "
            + "CASE WHEN i.brand_id IS NULL THEN 0 ELSE 1 END, "
            + "LENGTH(i.name), i.name COLLATE NOCASE "
            + "LIMIT " + QUICK_SCAN_LIMIT;

    /**
     * Format pattern with four %s slots that checkInteractionsInternal fills in the order A, B, B,
     * A, so a monograph matches whichever way the two groups sit as object and precipitant. Side
     * names fall back from the generic item name to the category name. Rows are ordered by
     * severity id, then higher risk, then monograph id.
     */
    private static final String CHECK_INTERACTIONS_SQL =
        "SELECT DISTINCT m.id, m.summary, m.management, m.discussion, m.footnotes, m.dependencies, "
            + "m.filter, m.risk, m.severity_id AS severityId, s.severity, m.onset_id AS onsetId, "
            + "o.onset, m.reliability_id AS reliabilityId, r.reliability, m.object_id AS objectId, "
            + "m.precipitant_id AS precipitantId, "
            + "COALESCE(obj_item.name, obj_cat.name) AS objectName, "
            + "COALESCE(pre_item.name, pre_cat.name) AS precipitantName "
            + "FROM monograph m "
            + "LEFT JOIN severity s ON s.id = m.severity_id "
            + "LEFT JOIN onset o ON o.id = m.onset_id "
            + "LEFT JOIN reliability r ON r.id = m.reliability_id "
            + "LEFT JOIN (SELECT id, MIN(name) AS name FROM item WHERE brand_id IS NULL GROUP BY id) obj_item ON obj_item.id = m.object_id "
            + "LEFT JOIN category obj_cat ON obj_cat.id = m.object_id "
            + "LEFT JOIN (SELECT id, MIN(name) AS name FROM item WHERE brand_id IS NULL GROUP BY id) pre_item ON pre_item.id = m.precipitant_id "
            + "LEFT JOIN category pre_cat ON pre_cat.id = m.precipitant_id "
            + "WHERE (m.object_id IN (%s) AND m.precipitant_id IN (%s)) "
            + "OR (m.object_id IN (%s) AND m.precipitant_id IN (%s)) "
            + "ORDER BY m.severity_id ASC, m.risk DESC, m.id ASC";

    /**
     * Same columns as CHECK_INTERACTIONS_SQL, but a monograph matches when either side lies in the
     * single drug's expanded id set; both %s slots get the same placeholder list.
     */
    private static final String SINGLE_DRUG_INTERACTIONS_SQL =
        "SELECT DISTINCT m.id, m.summary, m.management, m.discussion, m.footnotes, m.dependencies, "
            + "m.filter, m.risk, m.severity_id AS severityId, s.severity, m.onset_id AS onsetId, "
            + "o.onset, m.reliability_id AS reliabilityId, r.reliability, m.object_id AS objectId, "
            + "m.precipitant_id AS precipitantId, "
            + "COALESCE(obj_item.name, obj_cat.name) AS objectName, "
            + "COALESCE(pre_item.name, pre_cat.name) AS precipitantName "
            + "FROM monograph m "
            + "LEFT JOIN severity s ON s.id = m.severity_id "
            + "LEFT JOIN onset o ON o.id = m.onset_id "
            + "LEFT JOIN reliability r ON r.id = m.reliability_id "
            + "LEFT JOIN (SELECT id, MIN(name) AS name FROM item WHERE brand_id IS NULL GROUP BY id) obj_item ON obj_item.id = m.object_id "
            + "LEFT JOIN category obj_cat ON obj_cat.id = m.object_id "
            + "LEFT JOIN (SELECT id, MIN(name) AS name FROM item WHERE brand_id IS NULL GROUP BY id) pre_item ON pre_item.id = m.precipitant_id "
            + "LEFT JOIN category pre_cat ON pre_cat.id = m.precipitant_id "
            + "WHERE m.object_id IN (%s) OR m.precipitant_id IN (%s) "
            + "ORDER BY m.severity_id ASC, m.risk DESC, m.id ASC";

    // Used as a String.format pattern, so literal percent signs are doubled.
    private static final String DUPLICATE_THERAPY_SQL =
        "SELECT DISTINCT dt.dup_therapy_id AS id, dt.dup_therapy_description AS description, "
            + "dt.significance, dt.dup_allowance AS allowance, cg1.generic_id AS drug1Id, "
            + "item1.name AS drug1Name, cg2.generic_id AS drug2Id, "
            + "item2.name AS drug2Name, c.name AS categoryName "
            + "FROM category_generic_xref cg1 "
            + "JOIN category_generic_xref cg2 ON cg1.category_id = cg2.category_id AND cg1.generic_id < cg2.generic_id "
            + "JOIN category c ON c.id = cg1.category_id "
            + "JOIN dup_therapy dt "
            + "ON UPPER(REPLACE(REPLACE(c.name, '-', ' '), '(', ' ')) = UPPER(REPLACE(REPLACE(dt.dup_therapy_description, '-', ' '), '(', ' ')) "
            + "OR UPPER(c.name) LIKE '%%' || UPPER(dt.dup_therapy_description) || '%%' "
            + "JOIN (SELECT id, MIN(name) AS name FROM item WHERE brand_id IS NULL GROUP BY id) item1 ON item1.id = cg1.generic_id "
            + "JOIN (SELECT id, MIN(name) AS name FROM item WHERE brand_id IS NULL GROUP BY id) item2 ON item2.id = cg2.generic_id "
            + "WHERE cg1.generic_id IN (%s) AND cg2.generic_id IN (%s) "
            + "AND dt.dup_allowance = 0 "
            + "ORDER BY dt.significance ASC, dt.dup_therapy_description ASC";

    /**
     * Returns the category and generic pairs for which a monograph does not apply; read by
     * isExcludedByGenericException.
     */
    private static final String GENERIC_EXCEPTION_SQL =
        "SELECT category_id AS categoryId, generic_id AS genericId "
            + "FROM monograph_generic_exception_xref WHERE monograph_id = ?";

    /**
     * Brand rows share the generic's id and have a non-null brand_id; their names feed
     * resolveLexiEntityDisplayName.
     */
    private static final String BRAND_NAMES_BY_ENTITY_SQL =
        "SELECT name FROM item WHERE id = ? AND brand_id IS NOT NULL";

    static {
        // With these entries, "HCTZ" is searched as hydrochlorothiazide, and an alias query never
        // falls back to the abbreviation itself.
        DRUG_SEARCH_ALIASES.put("apap", "acetaminophen");
        DRUG_SEARCH_ALIASES.put("hctz", "hydrochlorothiazide");
        DRUG_SEARCH_ALIASES.put("tmp", "trimethoprim");
        DRUG_SEARCH_ALIASES.put("smx", "sulfamethoxazole");
    }

    private AndroidDrugInteractions() {
    }

    /**
     * Per-request memo of category lookups, shared by getCategory, getCategoryMembers and
     * getDrugCategories. A new instance is built for each check, so cached rows never outlive one
     * database handle.
     */
    private static final class MemberCaches {
        final Map<Integer, JSONObject> categoryById = new HashMap<>();
        final Map<Integer, List<JSONObject>> membersByCategory = new HashMap<>();
        final Map<Integer, List<JSONObject>> drugCategories = new HashMap<>();
        /**
         * Ids already found not to be categories, so repeated generic ids skip another
         * CATEGORY_BY_ID_SQL query.
         */
        final Set<Integer> missingCategories = new HashSet<>();
    }

    /**
     * raw is the trimmed user text; primary is the alias target or, when there is no alias, the
     * same text.
     */
    private static final class SearchTerms {
        private final String raw;
        private final String primary;

        private SearchTerms(String raw, String primary) {
            this.raw = raw;
            this.primary = primary;
        }
    }

    /**
     * Returns success with an empty "drugs" array for null or blank input, without touching
     * storage. Otherwise it resolves the database, searches, and returns up to SEARCH_RESULT_LIMIT
     * rows of id, name and entryType.
     */
    public static JSONObject searchDrugs(Context context, String rawQuery, String folder) throws Exception {
        String query = rawQuery == null ? "" : rawQuery.trim();
        JSONObject result = new JSONObject();
        result.put("success", true);
        if (query.isEmpty()) {
            result.put("drugs", new JSONArray());
            return result;
        }

        File dbFile = resolveInteractDbFile(context, folder);
        // A null file comes from the tree branch when nothing is found; a non-existent file comes
        // from the plain-folder fallback path.
        if (dbFile == null || !dbFile.exists()) {
            return error("پایگاه داده تداخل دارویی یافت نشد.");
        }

        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(dbFile);
        try {
            List<JSONObject> drugs = searchDrugRows(db, query);
            result.put("drugs", AndroidSqliteUtil.toJsonArray(drugs));
            return result;
        } finally {
            db.close();
        }
    }

    /**
     * Wraps the internal check so any exception, including a failed open, is logged and turned
     * into a success:false object. The exception message is used when it is non-blank; otherwise a
     * fixed fallback message is returned.
     */
    public static JSONObject checkInteractions(Context context, JSONArray drugIdsInput, boolean includeDuplicateTherapy, String folder) throws Exception {
        try {
            return checkInteractionsInternal(context, drugIdsInput, includeDuplicateTherapy, folder);
        } catch (Exception error) {
            Log.e("MivitorOfflineRead", "checkInteractions failed", error);
            String message = error.getMessage();
            return error(message == null || message.trim().isEmpty()
                ? "تحلیل تداخل آفلاین با خطا متوقف شد."
                : message.trim());
        }
    }

    private static JSONObject checkInteractionsInternal(Context context, JSONArray drugIdsInput, boolean includeDuplicateTherapy, String folder) throws Exception {
        // Ids come back deduplicated, positive and in input order.
        List<Integer> drugIds = parseDrugIds(drugIdsInput);
        // Fewer than two distinct ids leaves no pair to check, so an empty but successful result
        // with checkedPairs 0 is returned before any file access.
        if (drugIds.size() < 2) {
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("interactions", new JSONArray());
            result.put("duplicateTherapies", new JSONArray());
            result.put("checkedPairs", 0);
            return result;
        }

        File dbFile = resolveInteractDbFile(context, folder);
        if (dbFile == null || !dbFile.exists()) {
            return error("پایگاه داده تداخل دارویی یافت نشد.");
        }

        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(dbFile);
        try {
            // Each selected drug maps to itself plus its categories. Later phases test both
            // monograph sides against these sets, so the map must cover every selected id before
            // the pair loop starts.
            Map<Integer, Set<Integer>> expandedByDrug = new HashMap<>();
            for (int drugId : drugIds) {
                expandedByDrug.put(drugId, new HashSet<>(expandEntityIds(db, drugId)));
            }

            // Monographs keyed by id in first-seen order; a monograph found for more than one pair
            // is kept once here and fanned back out to every matching pair below.
            Map<Integer, JSONObject> rawInteractions = new LinkedHashMap<>();
            int checkedPairs = 0;
            for (int i = 0; i < drugIds.size(); i++) {
                for (int j = i + 1; j < drugIds.size(); j++) {
                    int drugA = drugIds.get(i);
                    int drugB = drugIds.get(j);
                    // Counts every unordered pair, including pairs skipped as empty, so n drugs
                    // give n(n-1)/2; four drugs report 6.
                    checkedPairs++;
                    List<Integer> groupA = new ArrayList<>(expandedByDrug.get(drugA));
                    List<Integer> groupB = new ArrayList<>(expandedByDrug.get(drugB));
                    // An empty group would produce an empty IN list, which is invalid SQL, so such
                    // pairs are skipped.
                    if (groupA.isEmpty() || groupB.isEmpty()) {
                        continue;
                    }

                    // Placeholder counts follow the A, B, B, A order of the %s slots. The argument
                    // list below must follow the same order, or ids bind to the wrong IN list.
                    String sql = String.format(
                        CHECK_INTERACTIONS_SQL,
                        placeholders(groupA.size()),
                        placeholders(groupB.size()),
                        placeholders(groupB.size()),
                        placeholders(groupA.size())
                    );

                    List<String> args = new ArrayList<>();
                    args.addAll(stringValues(groupA));
                    args.addAll(stringValues(groupB));
                    args.addAll(stringValues(groupB));
                    args.addAll(stringValues(groupA));

                    // Exceptions here are judged against just the two drugs of this pair.
                    List<JSONObject> rows = filterInteractionsForRegimen(db, AndroidSqliteUtil.queryAll(db, sql, args.toArray(new String[0])), drugA, drugB);
                    for (JSONObject row : rows) {
                        int id = row.optInt("id", 0);
                        // Rows without a positive id are dropped; for a repeated id the first row
                        // is kept and is not rated again.
                        if (id <= 0 || rawInteractions.containsKey(id)) {
                            continue;
                        }
                        enrichInteractionRow(row);
                        rawInteractions.put(id, row);
                    }
                }
            }

            List<JSONObject> interactions = new ArrayList<>();
            Set<String> seenResultKeys = new HashSet<>();
            MemberCaches memberCaches = new MemberCaches();
            // Always empty at this point; it is only passed through to the suppression check
            // below.
            Set<String> duplicatePairKeys = Collections.emptySet();

            // In this second phase, each monograph is matched back to every selected drug whose
            // expanded set holds its object or precipitant id. Take drugs 10, 20 and 30, where 10
            // and 30 both belong to object category 500 and 20 is the precipitant. That single
            // monograph yields results for pairs 10:20 and 20:30.
            for (JSONObject raw : rawInteractions.values()) {
                int objectId = raw.optInt("objectId", 0);
                int precipitantId = raw.optInt("precipitantId", 0);
                if (objectId <= 0 || precipitantId <= 0) {
                    continue;
                }

                List<Integer> matchedSelectedDrugsForObject = new ArrayList<>();
                List<Integer> matchedSelectedDrugsForPrecipitant = new ArrayList<>();
                for (int selectedDrugId : drugIds) {
                    Set<Integer> expanded = expandedByDrug.get(selectedDrugId);
                    if (expanded != null && expanded.contains(objectId)) {
                        matchedSelectedDrugsForObject.add(selectedDrugId);
                    }
                    if (expanded != null && expanded.contains(precipitantId)) {
                        matchedSelectedDrugsForPrecipitant.add(selectedDrugId);
                    }
                }

                for (int objectDrugId : matchedSelectedDrugsForObject) {
                    for (int precipitantDrugId : matchedSelectedDrugsForPrecipitant) {
                        // A drug that covers both sides cannot pair with itself.
                        if (objectDrugId == precipitantDrugId) {
                            continue;
                        }

                        int drug1Id = Math.min(objectDrugId, precipitantDrugId);
                        int drug2Id = Math.max(objectDrugId, precipitantDrugId);
                        // The key is the monograph id plus the smaller and larger drug id, so the
                        // same pair reached in either direction is emitted once.
                        String resultKey = raw.opt("id") + ":" + drug1Id + ":" + drug2Id;
                        if (seenResultKeys.contains(resultKey)) {
                            continue;
                        }

                        Set<Integer> activeDrugIds = new HashSet<>();
                        activeDrugIds.add(objectDrugId);
                        activeDrugIds.add(precipitantDrugId);
                        // Exceptions are queried again for each candidate pair. This check uses
                        // the actual object and precipitant drugs, which may differ from the pair
                        // the monograph was first found under.
                        List<JSONObject> exceptions = AndroidSqliteUtil.queryAll(
                            db,
                            GENERIC_EXCEPTION_SQL,
                            new String[] { String.valueOf(raw.optInt("id", 0)) }
                        );
                        if (isExcludedByGenericException(exceptions, raw, activeDrugIds)) {
                            continue;
                        }

                        if (isSuppressedByDuplicateTherapyClassOverlap(
                            expandedByDrug,
                            objectId,
                            precipitantId,
                            objectDrugId,
                            precipitantDrugId,
                            duplicatePairKeys
                        )) {
                            continue;
                        }

                        seenResultKeys.add(resultKey);
                        // Copied through its JSON text so each pair gets its own object, and the
                        // shared row in rawInteractions is left untouched for later pairs.
                        JSONObject expanded = new JSONObject(raw.toString());
                        expanded.put("drug1Id", drug1Id);
                        expanded.put("drug2Id", drug2Id);
                        expanded.put("objectDrugId", objectDrugId);
                        expanded.put("precipitantDrugId", precipitantDrugId);
                        expanded.put("resultKey", resultKey);
                        // Member groups are optional extras, so a failure is logged and the
                        // interaction is still returned without them.
                        try {
                            attachInteractingMembers(db, expanded, memberCaches);
                        } catch (Exception memberError) {
                            Log.w("MivitorOfflineRead", "attachInteractingMembers failed for " + resultKey, memberError);
                        }
                        interactions.add(expanded);
                    }
                }
            }

            // Keeps one interaction per unordered drug pair before sorting, so the final list has
            // at most one row per pair.
            interactions = selectLexiPreferredPerPair(interactions);
            sortInteractions(interactions);

            JSONArray duplicateTherapies = new JSONArray();
            // Duplicate-therapy results are best effort: on failure the array stays empty and the
            // interactions are still returned.
            if (includeDuplicateTherapy) {
                try {
                    duplicateTherapies = queryDuplicateTherapies(db, drugIds);
                } catch (Exception duplicateError) {
                    Log.w("MivitorOfflineRead", "Duplicate therapy query failed; returning interactions only.", duplicateError);
                }
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            // Rows are cut down to the whitelisted fields, with trimmed and length-capped text,
            // before they are returned.
            result.put("interactions", AndroidSqliteUtil.toJsonArray(sanitizeInteractionRows(interactions)));
            result.put("duplicateTherapies", duplicateTherapies);
            result.put("checkedPairs", checkedPairs);
            return result;
        } finally {
            db.close();
        }
    }

    /**
     * Same error wrapping as checkInteractions, applied to the one-drug listing.
     */
    public static JSONObject getInteractionsForDrug(Context context, int drugId, String folder) throws Exception {
        try {
            return getInteractionsForDrugInternal(context, drugId, folder);
        } catch (Exception error) {
            Log.e("MivitorOfflineRead", "getInteractionsForDrug failed", error);
            String message = error.getMessage();
            return error(message == null || message.trim().isEmpty()
                ? "تحلیل تداخل آفلاین با خطا متوقف شد."
                : message.trim());
        }
    }

    private static JSONObject getInteractionsForDrugInternal(Context context, int drugId, String folder) throws Exception {
        // Non-positive ids are rejected before the database is located.
        if (drugId <= 0) {
            return error("شناسه دارو نامعتبر است.");
        }

        File dbFile = resolveInteractDbFile(context, folder);
        if (dbFile == null || !dbFile.exists()) {
            return error("پایگاه داده تداخل دارویی یافت نشد.");
        }

        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(dbFile);
        try {
            List<Integer> expandedIds = expandEntityIds(db, drugId);
            // An empty expansion would give an empty IN list, so it returns success with no
            // interactions and echoes drugId.
            if (expandedIds.isEmpty()) {
                JSONObject empty = new JSONObject();
                empty.put("success", true);
                empty.put("interactions", new JSONArray());
                empty.put("drugId", drugId);
                return empty;
            }

            Set<Integer> expandedSet = new HashSet<>(expandedIds);
            // Both IN lists take the same ids, so the argument list is the expansion twice in the
            // same order.
            String sql = String.format(
                SINGLE_DRUG_INTERACTIONS_SQL,
                placeholders(expandedIds.size()),
                placeholders(expandedIds.size())
            );
            List<String> args = new ArrayList<>();
            args.addAll(stringValues(expandedIds));
            args.addAll(stringValues(expandedIds));

            List<JSONObject> rawRows = AndroidSqliteUtil.queryAll(db, sql, args.toArray(new String[0]));
            // Rating is added before filtering here, while the pair path rates only rows that pass
            // its filter; the output fields are the same either way.
            for (JSONObject row : rawRows) {
                enrichInteractionRow(row);
            }
            // Exceptions are judged against the single selected drug only.
            List<JSONObject> rows = filterInteractionsForRegimen(
                db,
                rawRows,
                Collections.singleton(drugId)
            );
            Map<Integer, List<String>> brandNamesCache = new HashMap<>();
            List<JSONObject> interactions = new ArrayList<>();
            MemberCaches memberCaches = new MemberCaches();
            for (JSONObject row : rows) {
                JSONObject copy = new JSONObject(row.toString());
                int objectId = row.optInt("objectId", 0);
                int precipitantId = row.optInt("precipitantId", 0);
                boolean objectMatches = expandedSet.contains(objectId);
                boolean precipitantMatches = expandedSet.contains(precipitantId);
                String objectDisplay = row.optString("objectName", "");
                String precipitantDisplay = row.optString("precipitantName", "");
                // Only a side that is not the selected drug gets a brand-derived display name; the
                // selected drug's own side keeps its database name. With no usable brand names,
                // the name stays as it is.
                if (!objectMatches) {
                    objectDisplay = resolveLexiEntityDisplayName(
                        objectDisplay,
                        brandNamesFor(db, brandNamesCache, objectId)
                    );
                }
                if (!precipitantMatches) {
                    precipitantDisplay = resolveLexiEntityDisplayName(
                        precipitantDisplay,
                        brandNamesFor(db, brandNamesCache, precipitantId)
                    );
                }

                copy.put("objectName", objectDisplay);
                copy.put("precipitantName", precipitantDisplay);
                // A side is marked with the drug id only when it lies in the expansion;
                // singleDrugCounterpartTitle reads these markers to pick the counterpart name for
                // sorting.
                if (objectMatches) {
                    copy.put("objectDrugId", drugId);
                }
                if (precipitantMatches) {
                    copy.put("precipitantDrugId", drugId);
                }
                // drug2Id 0 and the "single:" prefix keep these keys distinct from the pair keys
                // built in checkInteractionsInternal.
                copy.put("drug1Id", drugId);
                copy.put("drug2Id", 0);
                copy.put("resultKey", "single:" + drugId + ":" + copy.optInt("id", 0));
                try {
                    attachInteractingMembers(db, copy, memberCaches);
                } catch (Exception memberError) {
                    Log.w("MivitorOfflineRead", "attachInteractingMembers failed for single-drug " + drugId, memberError);
                }
                interactions.add(copy);
            }
            sortSingleDrugInteractions(interactions);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("interactions", AndroidSqliteUtil.toJsonArray(sanitizeInteractionRows(interactions)));
            result.put("drugId", drugId);
            return result;
        } finally {
            db.close();
        }
    }

    /**
     * Reports whether the database is present, plus its absolute path or JSON null when none was
     * resolved. With a storage tree set, resolving may first copy the database into the cache, so
     * the path then points at that copy. With plain storage, the path can name a file that does
     * not exist, in which case available is false.
     */
    public static JSONObject getStatus(Context context, String folder) throws Exception {
        File dbFile = resolveInteractDbFile(context, folder);
        JSONObject status = new JSONObject();
        status.put("success", true);
        status.put("available", dbFile != null && dbFile.exists());
        status.put("path", dbFile == null ? JSONObject.NULL : dbFile.getAbsolutePath());
        return status;
    }

    /**
     * Ids come back positive, distinct and in row order; rows whose id reads as zero or less are
     * skipped.
     */
    private static List<Integer> expandEntityIds(SQLiteDatabase db, int entityId) {
        List<Integer> ids = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        List<JSONObject> rows = AndroidSqliteUtil.queryAll(
            db,
            EXPAND_ENTITY_IDS_SQL,
            new String[] { String.valueOf(entityId), String.valueOf(entityId), String.valueOf(entityId) }
        );
        for (JSONObject row : rows) {
            int id = row.optInt("id", 0);
            if (id > 0 && seen.add(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Builds a comma-separated list of count question marks for an IN clause, so 3 gives "?,?,?";
     * zero gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Converts ids to strings because the query helper takes string arguments.
     */
    private static List<String> stringValues(List<Integer> ids) {
        List<String> values = new ArrayList<>();
        for (int id : ids) {
            values.add(String.valueOf(id));
        }
        return values;
    }

    /**
     * Numbers are truncated by intValue, so 12.9 becomes 12. Strings are trimmed and parsed, with
     * unparsable text treated as 0, and other values go through optInt. Non-positive ids and
     * repeats are dropped while first-seen order is kept, so ["5", " 5 ", 7, "x"] gives [5, 7]. A
     * null array gives an empty list.
     */
    private static List<Integer> parseDrugIds(JSONArray input) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        if (input == null) {
            return ids;
        }
        for (int index = 0; index < input.length(); index++) {
            int id;
            Object value = input.opt(index);
            if (value instanceof Number) {
                id = ((Number) value).intValue();
            } else if (value instanceof String) {
                try {
                    id = Integer.parseInt(((String) value).trim());
                } catch (NumberFormatException ignored) {
                    id = 0;
                }
            } else {
                id = input.optInt(index, 0);
            }
            if (id > 0 && seen.add(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Search runs in stages. It first runs the prefix scan with the alias target or the raw text.
     * With no alias and no rows, it runs the prefix scan again on the raw text. Finally, for raw
     * text of at most four characters, it tries an exact picklist match.
     */
    private static List<JSONObject> searchDrugRows(SQLiteDatabase db, String rawQuery) throws JSONException {
        SearchTerms terms = resolveSearchTerms(rawQuery);
        if (terms.raw.isEmpty()) {
            return Collections.emptyList();
        }

        // equalsIgnoreCase means an alias that differs from the query only in letter case counts
        // as no alias.
        boolean hasAlias = !terms.raw.equalsIgnoreCase(terms.primary);
        String primaryQuery = hasAlias ? terms.primary : terms.raw;

        String[] primaryParams = buildQuickPrefixParams(primaryQuery);
        if (primaryParams == null) {
            return Collections.emptyList();
        }
        List<JSONObject> rows = finalizeDrugRows(
            AndroidSqliteUtil.queryAll(db, QUICK_PREFIX_ITEM_SQL, primaryParams),
            primaryQuery
        );
        if (rows.isEmpty() && !hasAlias) {
            String[] rawParams = buildQuickPrefixParams(terms.raw);
            if (rawParams != null) {
                rows = finalizeDrugRows(
                    AndroidSqliteUtil.queryAll(db, QUICK_PREFIX_ITEM_SQL, rawParams),
                    terms.raw
                );
            }
        }

        // Picklist rows still pass through finalizeDrugRows, so only names starting with the query
        // survive; an exact match always does.
        if (rows.isEmpty() && !hasAlias && terms.raw.length() <= 4) {
            List<JSONObject> exactRows = AndroidSqliteUtil.queryAll(db, EXACT_PICKLIST_ITEM_SQL, new String[] { terms.raw });
            rows = finalizeDrugRows(exactRows, terms.raw);
        }

        return rows;
    }

    /**
     * Returns null for blank input so callers skip the query; "met" gives {"met%", "met", "met%"},
     * one value per parameter slot of QUICK_PREFIX_ITEM_SQL.
     */
    private static String[] buildQuickPrefixParams(String query) {
        String normalized = query == null ? "" : query.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        String prefix = normalized + "%";
        return new String[] { prefix, normalized, prefix };
    }

    /**
     * Blank input yields empty raw and primary text, which searchDrugRows treats as no search.
     */
    private static SearchTerms resolveSearchTerms(String rawQuery) {
        String raw = rawQuery == null ? "" : rawQuery.trim();
        if (raw.isEmpty()) {
            return new SearchTerms("", "");
        }
        String alias = DRUG_SEARCH_ALIASES.get(raw.toLowerCase(Locale.US));
        String primary = alias == null ? raw : alias;
        return new SearchTerms(raw, primary);
    }

    /**
     * The database ranking is not kept. Rows are filtered, deduplicated and re-sorted by
     * scoreDrugRow, highest first, with ties broken by case-insensitive name, then cut to
     * SEARCH_RESULT_LIMIT.
     */
    private static List<JSONObject> finalizeDrugRows(List<JSONObject> rows, String query) throws JSONException {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.US);
        if (needle.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, JSONObject> unique = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            int id = row.optInt("id", 0);
            String name = row.optString("name", "").trim();
            // The prefix test repeats the SQL filter in Java using US-locale lowercase, and it
            // also applies to the picklist rows.
            if (id <= 0 || name.isEmpty() || !name.toLowerCase(Locale.US).startsWith(needle)) {
                continue;
            }
            // Any entryType other than "trade" is reported as generic.
            String entryType = "trade".equals(row.optString("entryType")) ? "trade" : "generic";
            // Keyed on id, name and type, so one id can appear once as a generic and again under
            // each distinct brand name.
            String dedupeKey = id + "::" + name + "::" + entryType;
            if (unique.containsKey(dedupeKey)) {
                continue;
            }

            JSONObject normalized = new JSONObject();
            normalized.put("id", id);
            normalized.put("name", name);
            normalized.put("entryType", entryType);
            unique.put(dedupeKey, normalized);
        }

        List<JSONObject> sorted = new ArrayList<>(unique.values());
        Collections.sort(sorted, (a, b) -> {
            double scoreA = scoreDrugRow(a, needle);
            double scoreB = scoreDrugRow(b, needle);
            if (scoreA != scoreB) {
                return Double.compare(scoreB, scoreA);
            }
            return a.optString("name", "").compareToIgnoreCase(b.optString("name", ""));
        });

        if (sorted.size() > SEARCH_RESULT_LIMIT) {
            return new ArrayList<>(sorted.subList(0, SEARCH_RESULT_LIMIT));
        }
        return sorted;
    }

    /**
     * Scores by the strongest match tier: exact name 3000, first word 2000, prefix 500, substring
     * 200. Generics get a bonus for matching on the first word (80) or the prefix (60), and trade
     * names with a parenthesis get 30. Names containing " and " lose 40, and every character costs
     * 0.1. For query "aspirin" and generic row "Aspirin": 3000 + 80 − 0.7 = 3079.3.
     */
    private static double scoreDrugRow(JSONObject row, String needle) {
        String query = needle.toLowerCase(Locale.US);
        String name = row.optString("name", "").toLowerCase(Locale.US);
        String firstToken = firstNameToken(row.optString("name", ""));
        double score = 0.0;
        if (name.equals(query)) {
            score += 3000.0;
        } else if (firstToken.equals(query)) {
            score += 2000.0;
        } else if (name.startsWith(query)) {
            score += 500.0;
        } else if (name.contains(query)) {
            score += 200.0;
        }

        if ("generic".equals(row.optString("entryType"))) {
            if (firstToken.equals(query)) {
                score += 80.0;
            } else if (name.startsWith(query)) {
                score += 60.0;
            }
        } else if (name.contains("(")) {
            score += 30.0;
        }

        if (name.contains(" and ")) {
            score -= 40.0;
        }
        score -= name.length() * 0.1;
        return score;
    }

    private static String firstNameToken(String name) {
        String cleaned = name == null ? "" : name.trim();
        if (cleaned.isEmpty()) {
            return "";
        }
        // Splits on runs of whitespace, "(", ",", "/" and "-", so "Abc-Def (oral)" gives "abc"; a
        // name starting with a separator gives an empty first token.
        String[] tokens = cleaned.split("[\\s(,/-]+");
        return tokens.length > 0 ? tokens[0].toLowerCase(Locale.US) : "";
    }

    /**
     * When a storage tree is set, the database is found through it and served from a cache copy; a
     * missing tree, folder or file returns null. Otherwise the plain book directory is used. If
     * neither name exists there, the first name's path is returned anyway, so callers must still
     * check exists().
     */
    private static File resolveInteractDbFile(Context context, String folder) throws Exception {
        String folderName = folder == null ? "" : folder.trim();
        if (folderName.isEmpty()) {
            folderName = FOLDER_NAME;
        }

        String treeUri = BooksStorageHelper.getTreeUri(context);
        if (!treeUri.isEmpty()) {
            DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
            if (tree == null) {
                return null;
            }
            DocumentFile folderDocument = tree.findFile(folderName);
            if (folderDocument == null || !folderDocument.isDirectory()) {
                return null;
            }
            for (String fileName : DB_FILE_NAMES) {
                DocumentFile dbDocument = folderDocument.findFile(fileName);
                if (dbDocument != null && dbDocument.isFile()) {
                    // The tree document is copied to a local file in the cache, and that copy is
                    // what gets opened.
                    return cacheDocumentDb(context, dbDocument, folderName);
                }
            }
            return null;
        }

        File folderFile = BooksStorageHelper.resolveBookDirectory(context, folderName);
        if (folderFile == null) {
            return null;
        }
        for (String fileName : DB_FILE_NAMES) {
            File dbFile = new File(folderFile, fileName);
            if (dbFile.isFile()) {
                return dbFile;
            }
        }
        return new File(folderFile, DB_FILE_NAMES[0]);
    }

    private static File cacheDocumentDb(Context context, DocumentFile source, String folderName) throws Exception {
        File cacheDir = new File(context.getCacheDir(), folderName);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("Unable to prepare cache directory.");
        }
        File cachedFile = new File(cacheDir, source.getName());
        long sourceLastModified = source.lastModified();
        if (cachedFile.isFile()
            && cachedFile.length() > 0L
            && (sourceLastModified <= 0L || cachedFile.lastModified() >= sourceLastModified)) {
            return cachedFile;
        }

        try (
            InputStream input = context.getContentResolver().openInputStream(source.getUri());
            OutputStream output = new FileOutputStream(cachedFile)
        ) {
            if (input == null) {
                throw new IllegalStateException("Unable to open interaction database.");
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A cut-short copy must not pass the freshness check above on the next call.
            cachedFile.delete();
            throw e;
        }
        // Stamping the copy with the source's time lets the freshness check above pass on the next
        // call without copying again.
        if (sourceLastModified > 0L) {
            cachedFile.setLastModified(sourceLastModified);
        }
        return cachedFile;
    }

    /**
     * Builds the failure shape shared by all entry points: success false plus the message.
     */
    private static JSONObject error(String message) throws Exception {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", message);
        return result;
    }

    /**
     * Orders the two ids, so (20, 10) and (10, 20) both give "10:20".
     */
    private static String drugPairKey(int drugAId, int drugBId) {
        int left = Math.min(drugAId, drugBId);
        int right = Math.max(drugAId, drugBId);
        return left + ":" + right;
    }

    private static boolean isSuppressedByDuplicateTherapyClassOverlap(
        Map<Integer, Set<Integer>> expandedByDrug,
        int objectId,
        int precipitantId,
        int objectDrugId,
        int precipitantDrugId,
        Set<String> duplicatePairKeys
    ) {
        // Interactions are never suppressed; duplicate therapies are reported in their own list.
        return false;
    }

    /**
     * Both IN lists take the full set of selected ids, and the query's cg1 < cg2 condition yields
     * each unordered pair once per matching category. Rows that repeat the same therapy id and
     * drug pair through several categories are reduced to the first one.
     */
    private static JSONArray queryDuplicateTherapies(SQLiteDatabase db, List<Integer> drugIds) throws JSONException {
        String sql = String.format(
            DUPLICATE_THERAPY_SQL,
            placeholders(drugIds.size()),
            placeholders(drugIds.size())
        );
        List<String> args = new ArrayList<>();
        args.addAll(stringValues(drugIds));
        args.addAll(stringValues(drugIds));
        List<JSONObject> rows = AndroidSqliteUtil.queryAll(db, sql, args.toArray(new String[0]));
        JSONArray output = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject row : rows) {
            String key = row.opt("id") + ":" + row.opt("drug1Id") + ":" + row.opt("drug2Id");
            if (seen.add(key)) {
                output.put(row);
            }
        }
        return output;
    }

    /**
     * Adds riskRating and its label beside the numeric risk; sorting and pair selection read
     * riskRating.
     */
    private static void enrichInteractionRow(JSONObject row) throws JSONException {
        String riskRating = riskToLexiRating(row.optInt("risk", 0));
        row.put("riskRating", riskRating);
        row.put("riskRatingLabel", riskRatingLabel(riskRating));
    }

    /**
     * Thresholds on the numeric risk: 5 or more is X, 4 is D, 3 is C, 2 is B. Anything lower,
     * including a missing risk read as 0, is A, so a risk of 4 becomes "D" and then "Consider
     * Therapy Modification".
     */
    private static String riskToLexiRating(int risk) {
        if (risk >= 5) {
            return "X";
        }
        if (risk >= 4) {
            return "D";
        }
        if (risk >= 3) {
            return "C";
        }
        if (risk >= 2) {
            return "B";
        }
        return "A";
    }

    /**
     * Any code not listed, including A, falls to the default label.
     */
    private static String riskRatingLabel(String riskRating) {
        switch (riskRating) {
            case "X":
                return "Avoid Combination";
            case "D":
                return "Consider Therapy Modification";
            case "C":
                return "Monitor Therapy";
            case "B":
                return "No Action Needed";
            default:
                return "No Known Interaction";
        }
    }

    /**
     * A lower rank means a stronger rating. Rows lacking riskRating are rated from risk on the
     * fly, and unknown codes rank 99.
     */
    private static int interactionRiskRank(JSONObject row) {
        String rating = row.optString("riskRating", "");
        if (rating.isEmpty()) {
            rating = riskToLexiRating(row.optInt("risk", 0));
        }
        switch (rating) {
            case "X":
                return 0;
            case "D":
                return 1;
            case "C":
                return 2;
            case "B":
                return 3;
            case "A":
                return 4;
            default:
                return 99;
        }
    }

    /**
     * A row replaces the existing one when its rating is stronger, so D (rank 1) beats C (rank 2)
     * whatever the ids. On equal ratings the lower monograph id wins, and equal ids keep the
     * existing row.
     */
    private static boolean isLexiPreferredInteraction(JSONObject row, JSONObject existing) {
        int rankDelta = interactionRiskRank(row) - interactionRiskRank(existing);
        if (rankDelta != 0) {
            return rankDelta < 0;
        }
        int rowId = row.optInt("id", 0);
        int existingId = existing.optInt("id", 0);
        return rowId != existingId && rowId < existingId;
    }

    /**
     * Object and precipitant drug ids fall back to drug1Id and drug2Id, and rows without two
     * distinct positive ids are dropped. The output keeps the order in which pairs were first
     * seen.
     */
    private static List<JSONObject> selectLexiPreferredPerPair(List<JSONObject> interactions) throws JSONException {
        Map<String, JSONObject> byDrugPair = new LinkedHashMap<>();
        for (JSONObject row : interactions) {
            int objectDrugId = row.optInt("objectDrugId", 0);
            if (objectDrugId <= 0) {
                objectDrugId = row.optInt("drug1Id", 0);
            }
            int precipitantDrugId = row.optInt("precipitantDrugId", 0);
            if (precipitantDrugId <= 0) {
                precipitantDrugId = row.optInt("drug2Id", 0);
            }
            if (objectDrugId <= 0 || precipitantDrugId <= 0 || objectDrugId == precipitantDrugId) {
                continue;
            }

            String pairKey = drugPairKey(objectDrugId, precipitantDrugId);
            JSONObject existing = byDrugPair.get(pairKey);
            if (existing == null || isLexiPreferredInteraction(row, existing)) {
                byDrugPair.put(pairKey, row);
            }
        }
        return new ArrayList<>(byDrugPair.values());
    }

    private static List<JSONObject> sanitizeInteractionRows(List<JSONObject> interactions) throws JSONException {
        List<JSONObject> sanitized = new ArrayList<>();
        for (JSONObject interaction : interactions) {
            sanitized.add(sanitizeInteractionRow(interaction));
        }
        return sanitized;
    }

    /**
     * Builds a new object holding only the listed keys, so keys not named here never reach the
     * caller; member groups are copied only when present and non-null.
     */
    private static JSONObject sanitizeInteractionRow(JSONObject raw) throws JSONException {
        JSONObject row = new JSONObject();
        copyStringField(raw, row, "id");
        copyStringField(raw, row, "summary");
        copyStringField(raw, row, "management");
        copyStringField(raw, row, "discussion");
        copyStringField(raw, row, "footnotes");
        copyStringField(raw, row, "dependencies");
        copyStringField(raw, row, "filter");
        copyStringField(raw, row, "risk");
        copyStringField(raw, row, "severityId");
        copyStringField(raw, row, "severity");
        copyStringField(raw, row, "onsetId");
        copyStringField(raw, row, "onset");
        copyStringField(raw, row, "reliabilityId");
        copyStringField(raw, row, "reliability");
        copyStringField(raw, row, "objectId");
        copyStringField(raw, row, "precipitantId");
        copyStringField(raw, row, "objectName");
        copyStringField(raw, row, "precipitantName");
        copyStringField(raw, row, "riskRating");
        copyStringField(raw, row, "riskRatingLabel");
        copyStringField(raw, row, "drug1Id");
        copyStringField(raw, row, "drug2Id");
        copyStringField(raw, row, "objectDrugId");
        copyStringField(raw, row, "precipitantDrugId");
        copyStringField(raw, row, "resultKey");
        if (raw.has("interactingMemberGroups") && !raw.isNull("interactingMemberGroups")) {
            row.put("interactingMemberGroups", raw.getJSONArray("interactingMemberGroups"));
        }
        return row;
    }

    /**
     * Matches names with "and" surrounded by whitespace, in any case, such as "X and Y"; "and"
     * inside a word does not match.
     */
    private static boolean isCombinationMemberName(String name) {
        return name != null && name.matches("(?i).*\\sand\\s.*");
    }

    /**
     * Drops rows with no positive id, blank names, combination names or a repeated id. It keeps
     * the first name per id and the query's name order.
     */
    private static List<JSONObject> normalizeCategoryMembers(List<JSONObject> rows) throws JSONException {
        List<JSONObject> members = new ArrayList<>();
        Set<Integer> seenIds = new HashSet<>();
        for (JSONObject row : rows) {
            int id = row.optInt("id", 0);
            String name = row.optString("name", "").trim();
            if (id <= 0 || name.isEmpty() || isCombinationMemberName(name) || !seenIds.add(id)) {
                continue;
            }
            JSONObject member = new JSONObject();
            member.put("id", id);
            member.put("name", name);
            members.add(member);
        }
        return members;
    }

    /**
     * Returns the cached category, or null for an id already known not to be a category. A new id
     * is queried once, and the outcome is cached either way.
     */
    private static JSONObject getCategory(SQLiteDatabase db, int categoryId, MemberCaches caches) throws JSONException {
        if (caches.missingCategories.contains(categoryId)) {
            return null;
        }
        if (caches.categoryById.containsKey(categoryId)) {
            return caches.categoryById.get(categoryId);
        }
        List<JSONObject> rows = AndroidSqliteUtil.queryAll(db, CATEGORY_BY_ID_SQL, new String[] { String.valueOf(categoryId) });
        if (rows.isEmpty()) {
            caches.missingCategories.add(categoryId);
            return null;
        }
        JSONObject category = new JSONObject();
        category.put("id", rows.get(0).optInt("id", 0));
        category.put("name", rows.get(0).optString("name", ""));
        caches.categoryById.put(categoryId, category);
        return category;
    }

    /**
     * The list is cached after normalization, so the stored members exclude combination products.
     */
    private static List<JSONObject> getCategoryMembers(SQLiteDatabase db, int categoryId, MemberCaches caches) throws JSONException {
        if (caches.membersByCategory.containsKey(categoryId)) {
            return caches.membersByCategory.get(categoryId);
        }
        List<JSONObject> rows = AndroidSqliteUtil.queryAll(db, CATEGORY_MEMBERS_SQL, new String[] { String.valueOf(categoryId) });
        List<JSONObject> members = normalizeCategoryMembers(rows);
        caches.membersByCategory.put(categoryId, members);
        return members;
    }

    /**
     * Categories containing the drug, smallest first by raw member count, cached per drug id.
     */
    private static List<JSONObject> getDrugCategories(SQLiteDatabase db, int drugId, MemberCaches caches) throws JSONException {
        if (caches.drugCategories.containsKey(drugId)) {
            return caches.drugCategories.get(drugId);
        }
        List<JSONObject> rows = AndroidSqliteUtil.queryAll(db, DRUG_CATEGORIES_WITH_COUNTS_SQL, new String[] { String.valueOf(drugId) });
        List<JSONObject> categories = new ArrayList<>();
        for (JSONObject row : rows) {
            JSONObject category = new JSONObject();
            category.put("id", row.optInt("id", 0));
            category.put("name", row.optString("name", ""));
            category.put("memberCount", row.optInt("memberCount", 0));
            categories.add(category);
        }
        caches.drugCategories.put(drugId, categories);
        return categories;
    }

    /**
     * Adds a group only for a real category with a name and more than one normalized member;
     * non-category ids, such as a plain generic, are silently skipped. An existing entry in
     * targetMap is never replaced.
     */
    private static void addInteractingMemberCategory(SQLiteDatabase db, int categoryId, Map<Integer, JSONObject> targetMap, MemberCaches caches) throws JSONException {
        if (categoryId <= 0 || targetMap.containsKey(categoryId)) {
            return;
        }
        JSONObject category = getCategory(db, categoryId, caches);
        if (category == null) {
            return;
        }
        String categoryName = category.optString("name", "").trim();
        if (categoryName.isEmpty()) {
            return;
        }
        List<JSONObject> memberRows = getCategoryMembers(db, categoryId, caches);
        if (memberRows.size() <= 1) {
            return;
        }
        JSONObject group = new JSONObject();
        group.put("categoryId", categoryId);
        group.put("categoryName", categoryName);
        group.put("members", AndroidSqliteUtil.toJsonArray(memberRows));
        targetMap.put(categoryId, group);
    }

    /**
     * Builds interactingMemberGroups from the object and precipitant categories. When both sides
     * name the same category, it also tries, for each selected drug, that drug's narrowest other
     * category. The candidate must be smaller than the shared group and almost wholly inside it.
     * Groups are returned smallest first.
     */
    private static void attachInteractingMembers(SQLiteDatabase db, JSONObject row, MemberCaches caches) throws JSONException {
        int objectId = row.optInt("objectId", 0);
        int precipitantId = row.optInt("precipitantId", 0);
        int objectDrugId = row.optInt("objectDrugId", 0);
        int precipitantDrugId = row.optInt("precipitantDrugId", 0);
        Map<Integer, JSONObject> groups = new LinkedHashMap<>();

        addInteractingMemberCategory(db, objectId, groups, caches);
        addInteractingMemberCategory(db, precipitantId, groups, caches);

        // Only the same-category case looks for a narrower class. If the shared id is not a
        // category, currentMemberIds stays empty and any candidate passes the overlap test.
        if (objectId > 0 && objectId == precipitantId) {
            JSONObject currentGroup = groups.get(objectId);
            Set<Integer> currentMemberIds = new HashSet<>();
            if (currentGroup != null) {
                JSONArray currentMembers = currentGroup.optJSONArray("members");
                if (currentMembers != null) {
                    for (int i = 0; i < currentMembers.length(); i++) {
                        currentMemberIds.add(currentMembers.getJSONObject(i).optInt("id", 0));
                    }
                }
            }
            int currentMemberCount = currentMemberIds.size();

            for (int selectedDrugId : new int[] { objectDrugId, precipitantDrugId }) {
                if (selectedDrugId <= 0) {
                    continue;
                }
                List<JSONObject> drugCategories = getDrugCategories(db, selectedDrugId, caches);
                for (JSONObject drugCategory : drugCategories) {
                    int candidateCategoryId = drugCategory.optInt("id", 0);
                    int candidateCount = drugCategory.optInt("memberCount", 0);
                    // The shared category itself is never a candidate.
                    if (candidateCategoryId <= 0 || candidateCategoryId == objectId) {
                        continue;
                    }
                    if (candidateCount <= 1) {
                        continue;
                    }
                    // Candidate counts are raw xref counts, while currentMemberCount is taken
                    // after normalization. When a current group exists, only strictly smaller
                    // candidates are tried.
                    if (currentMemberCount > 0 && candidateCount >= currentMemberCount) {
                        continue;
                    }

                    List<JSONObject> candidateMembers = getCategoryMembers(db, candidateCategoryId, caches);
                    if (candidateMembers.size() <= 1) {
                        continue;
                    }
                    if (!currentMemberIds.isEmpty()) {
                        int overlap = 0;
                        for (JSONObject member : candidateMembers) {
                            if (currentMemberIds.contains(member.optInt("id", 0))) {
                                overlap++;
                            }
                        }
                        // The share of the candidate's members that are also in the shared group.
                        // With 20 candidate members, 19 shared gives 0.95 and is kept, while 18
                        // gives 0.9 and is skipped.
                        double score = (double) overlap / candidateMembers.size();
                        if (score < 0.95) {
                            continue;
                        }
                    }

                    // The loop stops after the first candidate that passes, even if
                    // addInteractingMemberCategory then adds nothing; with categories ordered by
                    // count, that is the smallest passing one.
                    addInteractingMemberCategory(db, candidateCategoryId, groups, caches);
                    break;
                }
            }
        }

        List<JSONObject> groupedValues = new ArrayList<>(groups.values());
        // Smaller groups come first, with ties broken by case-insensitive category name.
        Collections.sort(groupedValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                int leftSize = left.optJSONArray("members") == null ? 0 : left.optJSONArray("members").length();
                int rightSize = right.optJSONArray("members") == null ? 0 : right.optJSONArray("members").length();
                if (leftSize != rightSize) {
                    return Integer.compare(leftSize, rightSize);
                }
                return left.optString("categoryName", "").compareToIgnoreCase(right.optString("categoryName", ""));
            }
        });

        row.put("interactingMemberGroups", AndroidSqliteUtil.toJsonArray(groupedValues));
    }

    /**
     * Numbers are kept as numbers. Anything else is turned into text, trimmed, dropped when empty
     * and cut to 32000 characters. Missing and JSON null values are skipped.
     */
    private static void copyStringField(JSONObject source, JSONObject target, String key) throws JSONException {
        if (!source.has(key) || source.isNull(key)) {
            return;
        }
        Object value = source.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return;
        }
        if (value instanceof Number) {
            target.put(key, value);
            return;
        }
        String text = String.valueOf(value).trim();
        if (!text.isEmpty()) {
            if (text.length() > 32000) {
                text = text.substring(0, 32000);
            }
            target.put(key, text);
        }
    }

    /**
     * Two-drug form used by the pair loop; passing the same id twice leaves a one-element set.
     */
    private static List<JSONObject> filterInteractionsForRegimen(SQLiteDatabase db, List<JSONObject> interactions, int drugId1, int drugId2) throws JSONException {
        Set<Integer> activeDrugIds = new HashSet<>();
        activeDrugIds.add(drugId1);
        activeDrugIds.add(drugId2);
        return filterInteractionsForRegimen(db, interactions, activeDrugIds);
    }

    /**
     * Keeps rows with a positive id whose exceptions hit no selected drug; exception rows are
     * queried once per monograph id within this call.
     */
    private static List<JSONObject> filterInteractionsForRegimen(
        SQLiteDatabase db,
        List<JSONObject> interactions,
        Set<Integer> selectedDrugIds
    ) throws JSONException {
        Map<Integer, List<JSONObject>> exceptionsCache = new HashMap<>();
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject row : interactions) {
            int interactionId = row.optInt("id", 0);
            if (interactionId <= 0) {
                continue;
            }
            if (!exceptionsCache.containsKey(interactionId)) {
                exceptionsCache.put(interactionId, AndroidSqliteUtil.queryAll(db, GENERIC_EXCEPTION_SQL, new String[] { String.valueOf(interactionId) }));
            }
            if (!isExcludedByGenericException(exceptionsCache.get(interactionId), row, selectedDrugIds)) {
                filtered.add(row);
            }
        }
        return filtered;
    }

    /**
     * An exception applies when one of the active drugs is its generic and its category is either
     * side of the monograph. Take exception {categoryId 500, genericId 10}, a monograph whose
     * object is 500, and drugs {10, 20}: that row is excluded.
     */
    private static boolean isExcludedByGenericException(List<JSONObject> exceptions, JSONObject row, Set<Integer> activeDrugIds) throws JSONException {
        if (exceptions == null || exceptions.isEmpty()) {
            return false;
        }
        int objectId = row.optInt("objectId", 0);
        int precipitantId = row.optInt("precipitantId", 0);
        for (JSONObject exception : exceptions) {
            int genericId = exception.optInt("genericId", 0);
            int categoryId = exception.optInt("categoryId", 0);
            if (activeDrugIds.contains(genericId) && (categoryId == objectId || categoryId == precipitantId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty lists are cached too, so an id with no brands is queried only once per call.
     */
    private static List<String> brandNamesFor(SQLiteDatabase db, Map<Integer, List<String>> cache, int itemId) throws JSONException {
        if (itemId <= 0) {
            return Collections.emptyList();
        }
        if (cache.containsKey(itemId)) {
            return cache.get(itemId);
        }

        List<JSONObject> rows = AndroidSqliteUtil.queryAll(db, BRAND_NAMES_BY_ENTITY_SQL, new String[] { String.valueOf(itemId) });
        List<String> names = new ArrayList<>();
        for (JSONObject row : rows) {
            String name = row.optString("name", "").trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        cache.put(itemId, names);
        return names;
    }

    /**
     * Uses brand entries that end with " (" + original + ")" and, once that suffix and a trailing
     * "Live" are removed, still contain the original's first word in parentheses. The longest such
     * entry wins, with ties broken by case-insensitive order. When none qualify, the trimmed
     * original is returned.
     */
    private static String resolveLexiEntityDisplayName(String originalName, List<String> brandNames) {
        String cleanOriginal = originalName == null ? "" : originalName.trim();
        if (cleanOriginal.isEmpty() || brandNames == null || brandNames.isEmpty()) {
            return cleanOriginal;
        }

        String suffix = " (" + cleanOriginal + ")";
        // The first token splits on whitespace, "(" and "/", so "Abc (oral)" gives "Abc".
        String firstToken = cleanOriginal.split("[\\s(/]")[0];
        if (firstToken.isEmpty()) {
            return cleanOriginal;
        }

        List<String> candidates = new ArrayList<>();
        for (String brandDisplay : brandNames) {
            String cleanBrand = brandDisplay == null ? "" : brandDisplay.trim();
            if (!cleanBrand.endsWith(suffix)) {
                continue;
            }
            String brandPart = cleanBrand.substring(0, cleanBrand.length() - suffix.length()).trim();
            // Removes a trailing "Live" with an optional comma and spaces, in any case, so "Brand,
            // live" becomes "Brand".
            brandPart = brandPart.replaceAll("(?i),?\\s*Live$", "").trim();
            if (!brandPart.isEmpty() && brandPart.contains("(" + firstToken + ")")) {
                candidates.add(brandPart);
            }
        }

        if (candidates.isEmpty()) {
            return cleanOriginal;
        }

        Collections.sort(candidates, new Comparator<String>() {
            @Override
            public int compare(String left, String right) {
                int lengthDelta = right.length() - left.length();
                if (lengthDelta != 0) {
                    return lengthDelta;
                }
                return left.compareToIgnoreCase(right);
            }
        });

        // Accents are removed by decomposing the text and stripping combining marks; hyphens
        // become spaces and runs of whitespace collapse to one.
        String selected = Normalizer.normalize(candidates.get(0), Normalizer.Form.NFD)
            .replaceAll("[\\u0300-\\u036f]+", "")
            .replace('-', ' ')
            .replaceAll("\\s+", " ")
            .trim();
        // When the original is one word followed by a single parenthesized part, as in "Abc
        // (Oral)", that part is appended if the chosen name does not already contain it.
        Matcher strengthMatcher = Pattern.compile("^[A-Za-z0-9/+.-]+\\s+(\\([^)]+\\))$").matcher(cleanOriginal);
        if (strengthMatcher.find() && !selected.contains(strengthMatcher.group(1))) {
            selected = selected + " " + strengthMatcher.group(1);
        }
        return selected.isEmpty() ? cleanOriginal : selected;
    }

    /**
     * Sorts in place by rating from X to A, then ascending severity id (a missing one counts as
     * 99), then monograph id. A missing rating reads as A, and an unknown one ranks 99.
     */
    private static void sortInteractions(List<JSONObject> interactions) {
        final Map<String, Integer> riskOrder = new HashMap<>();
        riskOrder.put("X", 0);
        riskOrder.put("D", 1);
        riskOrder.put("C", 2);
        riskOrder.put("B", 3);
        riskOrder.put("A", 4);

        Collections.sort(interactions, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                int leftRisk = riskOrder.getOrDefault(left.optString("riskRating", "A"), 99);
                int rightRisk = riskOrder.getOrDefault(right.optString("riskRating", "A"), 99);
                if (leftRisk != rightRisk) {
                    return leftRisk - rightRisk;
                }
                int leftSeverity = left.optInt("severityId", 99);
                int rightSeverity = right.optInt("severityId", 99);
                if (leftSeverity != rightSeverity) {
                    return leftSeverity - rightSeverity;
                }
                return left.optInt("id", 0) - right.optInt("id", 0);
            }
        });
    }

    /**
     * Uses the same rating order, then the counterpart's name case-insensitively, then the
     * monograph id.
     */
    private static void sortSingleDrugInteractions(List<JSONObject> interactions) {
        final Map<String, Integer> riskOrder = new HashMap<>();
        riskOrder.put("X", 0);
        riskOrder.put("D", 1);
        riskOrder.put("C", 2);
        riskOrder.put("B", 3);
        riskOrder.put("A", 4);

        Collections.sort(interactions, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                int leftRisk = riskOrder.getOrDefault(left.optString("riskRating", "A"), 99);
                int rightRisk = riskOrder.getOrDefault(right.optString("riskRating", "A"), 99);
                if (leftRisk != rightRisk) {
                    return leftRisk - rightRisk;
                }
                int titleCompare = singleDrugCounterpartTitle(left)
                    .compareToIgnoreCase(singleDrugCounterpartTitle(right));
                if (titleCompare != 0) {
                    return titleCompare;
                }
                return left.optInt("id", 0) - right.optInt("id", 0);
            }
        });
    }

    /**
     * Returns the name on the side not marked as the selected drug; when both sides or neither are
     * marked, the object name is used.
     */
    private static String singleDrugCounterpartTitle(JSONObject interaction) {
        boolean objectMatches = interaction.optInt("objectDrugId", 0) > 0;
        boolean precipitantMatches = interaction.optInt("precipitantDrugId", 0) > 0;
        if (objectMatches && !precipitantMatches) {
            return interaction.optString("precipitantName", "");
        }
        if (!objectMatches && precipitantMatches) {
            return interaction.optString("objectName", "");
        }
        return interaction.optString("objectName", "");
    }
}
