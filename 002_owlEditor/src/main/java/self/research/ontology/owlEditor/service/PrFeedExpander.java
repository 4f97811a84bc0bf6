package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Turns one merged-PR feed entry into its constituent change rows as set-only items, while the
 * per-row Undo stays disabled on them. A merged PR without any rows falls back to the single
 * aggregated entry.
 */
public final class PrFeedExpander {

	/** Bounds the number of expanded rows per merged PR entry. */
	static final int MAX_ITEMS = 200;

	private PrFeedExpander() {
	}

	/**
	 * Expands {@code entry}; non-merged-PR entries pass through as a one-element list.
	 *
	 * @param rowsOfPr all history rows of one PR id
	 * @param toMap    maps one history row to its feed item
	 */
	public static List<Map<String, Object>> expand(HistoryChange entry, Map<String, Object> base,
												   Function<String, List<HistoryChange>> rowsOfPr,
												   Function<HistoryChange, Map<String, Object>> toMap) {
		if (!PrEntries.isMergedPrEntry(entry)) {
			return List.of(base);
		}
		String prId = PrEntries.prIdOf(entry.getEntityIRI());
		// Copied so the sort below never mutates the supplier's list, which may also be
		// unmodifiable.
		List<HistoryChange> rows = new ArrayList<>(rowsOfPr.apply(prId));
		if (rows.isEmpty()) {
			return List.of(base);
		}
		// Rows without a timestamp go last; the sort is stable, so equal timestamps keep the
		// supplier's order.
		rows.sort(Comparator.comparing(HistoryChange::getTimestampIso,
				Comparator.nullsLast(Comparator.naturalOrder())));
		List<Map<String, Object>> out = new ArrayList<>();
		int index = 0;
		for (HistoryChange row : rows) {
			// With 250 rows the result is 200 row items plus one marker reading "50 more items not
			// shown".
			if (index >= MAX_ITEMS) {
				out.add(moreMarker(entry, base, rows.size() - MAX_ITEMS, prId));
				break;
			}
			// Copied because the puts below override the mapped row's fields, placing every row
			// under the merge entry's time, label and change set.
			Map<String, Object> map = new HashMap<>(toMap.apply(row));
			// Ids run "<entryId>#0", "#1", and so on; the marker's "#more" cannot collide with
			// them.
			map.put("id", entry.getId() + "#" + index++);
			map.put("timestamp", entry.getTimestampIso());
			map.put("changeSetId", "pr:" + prId);
			map.put("description", entry.getEntityLabel());
			map.put("setOnly", true);
			map.put("undoable", false);
			map.put("undoReason", PrEntries.MERGED_PR_PART);
			map.put("mergedPrId", prId);
			// the rollback status comes from the merge entry
			map.put("mergedPrReverted", entry.isReverted());
			map.put("mergedBy", entry.getUsername());
			out.add(map);
		}
		return out;
	}

	/** An item marking the hidden overflow beyond {@link #MAX_ITEMS}. */
	private static Map<String, Object> moreMarker(HistoryChange entry, Map<String, Object> base,
												  int hidden, String prId) {
		// The marker starts from the aggregated entry, so fields not overridden here keep its
		// values.
		Map<String, Object> more = new HashMap<>(base);
		more.put("id", entry.getId() + "#more");
		more.put("entityIRI", null);
		more.put("entityLabel", hidden + " more items not shown");
		more.put("operationType", "mergeChangeStatements");
		more.put("subChanges", List.of());
		more.put("changeSetId", "pr:" + prId);
		more.put("description", entry.getEntityLabel());
		more.put("setOnly", true);
		more.put("undoable", false);
		more.put("undoReason", PrEntries.MERGED_PR_PART);
		return more;
	}
}
