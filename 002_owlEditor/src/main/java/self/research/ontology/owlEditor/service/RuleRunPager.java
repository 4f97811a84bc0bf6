package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLAxiom;

/**
 * A pageable view of a stored execution's conclusions or inferred structure.
 *
 * <p>Items are rendered straight from the run store through
 * {@link RuleExecutionPresenter}.
 */
public final class RuleRunPager {

    /** Page size when the caller does not choose one. */
    public static final int DEFAULT_LIMIT = 50;

    /** Hard ceiling on a single page. */
    public static final int MAX_LIMIT = 500;

    private RuleRunPager() {}

    /**
     * @param run     the stored execution
     * @param kind    {@code "conclusions"}; any other value pages the structure
     * @param query   case-insensitive substring filter over IRIs/labels/text;
     *                blank for no filter
     * @param offset  first match to return
     * @param limit   most matches to return
     */
    public static Map<String, Object> page(RuleRunStore.Run run, String kind,
                                            String query, int offset, int limit) {
        boolean conclusions = "conclusions".equals(kind);
        List<OWLAxiom> source = conclusions ? run.conclusions() : run.structure();
        String category = conclusions ? "conclusion" : "structure";
        // A null or blank query disables filtering.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);

        List<Map<String, Object>> matches = new ArrayList<>();
        int total = 0;
        for (OWLAxiom axiom : source) {
            // Without a filter, only axioms that land on the page are rendered. With a filter,
            // every axiom is rendered to test it, and that rendering is reused for the page.
            Map<String, Object> item = null;
            if (!needle.isEmpty()) {
                item = RuleExecutionPresenter.toJson(axiom, category);
                if (!matchesQuery(item, needle)) {
                    continue;
                }
            }
            // `total` counts every match, including those past the page, so the caller can size
            // its pager. Example: 120 matches, offset 50, limit 50 returns items 50–99 with total
            // 120. A negative offset acts as 0, and a limit of 0 or less returns no items but
            // still the total.
            if (total >= offset && matches.size() < limit) {
                matches.add(item != null ? item : RuleExecutionPresenter.toJson(axiom, category));
            }
            total++;
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("axioms", matches);
        body.put("total", total);
        // Offset and limit are echoed as passed, not clamped.
        body.put("offset", offset);
        body.put("limit", limit);
        body.put("kind", kind);
        return body;
    }

    private static boolean matchesQuery(Map<String, Object> item, String needle) {
        // Only these fields are searched. Any other keys the presenter emits are ignored by the
        // filter.
        for (String key : List.of("description", "readable", "subjectIri", "predicateIri",
            "objectIri", "objectLiteral")) {
            Object value = item.get(key);
            if (value != null && value.toString().toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
