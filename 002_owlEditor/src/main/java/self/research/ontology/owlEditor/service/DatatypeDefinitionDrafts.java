package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;

/**
 * Which datatype-definition rows a reader sees: shared rows, plus a user's visible draft
 * rows, except shared rows superseded by a draft row through {@code replacesId}. Without this
 * filter a fix row would render beside the stale shared row it replaces.
 */
final class DatatypeDefinitionDrafts {

    private static final Comparator<DatatypeDefinitionEntity> NEWEST_FIRST =
            Comparator.comparing(DatatypeDefinitionEntity::getCreatedAt,
                                 Comparator.nullsLast(Comparator.reverseOrder()));

    private DatatypeDefinitionDrafts() {}

    static List<DatatypeDefinitionEntity> visible(
            List<DatatypeDefinitionEntity> shared, List<DatatypeDefinitionEntity> mine) {
        // Taken from every own row, tombstones included, so a deleted override still hides its
        // shared row.
        Set<String> replaced = mine.stream()
                .map(DatatypeDefinitionEntity::getReplacesId)
                .filter(id -> id != null)
                .collect(Collectors.toSet());
        List<DatatypeDefinitionEntity> result = new ArrayList<>();
        // Shared rows named by one of the user's replacesIds are left out.
        shared.stream().filter(row -> !replaced.contains(row.getId())).forEach(result::add);
        // a delete tombstone hides the row it replaces instead of rendering as a row itself
        mine.stream().filter(row -> !row.isDeleted()).forEach(result::add);
        // Rows with a null createdAt sort last. Overrides carry the replaced row's createdAt, so
        // they take its place in the list.
        result.sort(NEWEST_FIRST);
        return result;
    }
}
