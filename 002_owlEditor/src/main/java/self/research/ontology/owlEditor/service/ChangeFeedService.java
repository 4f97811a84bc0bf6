package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

/**
 * Public/team change feed reads.
 *
 * <p>Drafts are excluded (except the requester's own), discarded rows are excluded, and
 * published drafts are excluded unless a filter is set. The type/author/keyword filters are
 * applied in memory over a stable {@code timestamp desc, _id desc} stream.</p>
 *
 * <p>Rollback bookkeeping rows are hidden by default and shown only on
 * {@link Query#includeRollbacks()}.</p>
 */
@Service
public class ChangeFeedService {

    private final HistoryChangeRepository repository;

    /**
     * @param viewerIds every caller identity whose drafts the requester may see
     */
    public record Query(
            int count,
            int offset,
            String type,
            String author,
            String text,
            boolean includeRollbacks,
            Set<String> viewerIds) {

        /** True only when real filters are present (a blank string is no filter). */
        boolean filtered() {
            return (type != null && !type.isBlank())
                    || (author != null && !author.isBlank())
                    || (text != null && !text.isBlank());
        }
    }

    public record Page(List<HistoryChange> changes, boolean hasMore) {}

    public ChangeFeedService(HistoryChangeRepository repository) {
        this.repository = repository;
    }

    public Page page(String projectId, Query query) {
        // Clamped to 1..FEED_MAX_COUNT, so a count of 0 or a negative count still returns one row,
        // and an oversized count returns the cap.
        int wanted = Math.max(1, Math.min(query.count(), Limit.FEED_MAX_COUNT.value()));
        // A negative offset is treated as 0.
        int skip = Math.max(0, query.offset());
        List<HistoryChange> matched = new ArrayList<>();
        boolean exhausted = false;
        // The _id tie-break gives rows with equal timestamps a fixed order. Without it,
        // consecutive offset reads could repeat or skip such rows.
        Sort order = Sort.by(Sort.Direction.DESC, "timestamp").and(Sort.by(Sort.Direction.DESC, "_id"));
        // Collects up to wanted + 1 matches. The extra row is how hasMore is known without another
        // query. The scan also stops after FEED_MAX_PAGES store pages, however few rows matched.
        for (int page = 0; page < Limit.FEED_MAX_PAGES.value() && matched.size() <= wanted; page++) {
            List<HistoryChange> batch =
                    repository.findByProjectId(projectId, PageRequest.of(page, Limit.FEED_PAGE_SIZE.value(), order));
            for (HistoryChange change : batch) {
                // Visibility is checked before the offset is consumed, so the offset counts
                // visible rows, not stored rows.
                if (!visible(change, query)) {
                    continue;
                }
                if (skip > 0) {
                    skip--;
                    continue;
                }
                matched.add(change);
            }
            // A short batch means the store has no more rows for the project.
            if (batch.size() < Limit.FEED_PAGE_SIZE.value()) {
                exhausted = true;
                break;
            }
        }
        // True when the extra row was found, or when the scan stopped at the page cap or on the
        // extra row before reaching the end of the stored rows.
        boolean hasMore = matched.size() > wanted || !exhausted;
        // Copied so the returned list does not keep a view over the larger match list.
        List<HistoryChange> result = matched.size() > wanted ? new ArrayList<>(matched.subList(0, wanted)) : matched;
        return new Page(result, hasMore);
    }

    static boolean visible(HistoryChange change, Query query) {
        // discarded drafts never appear
        if (change.isDraftDiscarded()) {
            return false;
        }
        // published drafts appear only when a filter is set
        if (change.getPublishedPrId() != null && !query.filtered()) {
            return false;
        }
        // pending drafts show only to their author
        if (change.isDraft() && !ownedBy(change, query.viewerIds())) {
            return false;
        }
        // rollback bookkeeping rows hide unless explicitly requested
        if (!query.includeRollbacks() && RollbackWorkSupport.isRollbackEntry(change)) {
            return false;
        }
        // The type filter compares against the entity bucket, ignoring case.
        if (!blank(query.type()) && !bucket(change).equalsIgnoreCase(query.type())) {
            return false;
        }
        if (!blank(query.author())) {
            // match the author's id or name
            if (!query.author().equalsIgnoreCase(String.valueOf(change.getUserId()))
                    && !query.author().equalsIgnoreCase(String.valueOf(change.getUsername()))) {
                return false;
            }
        }
        // The needle is lowercased once with the root locale. Each field is lowercased the same
        // way in contains, so matching ignores case the same way under every default locale.
        return blank(query.text()) || matchesText(change, query.text().toLowerCase(Locale.ROOT));
    }

    /** Entity bucket for the type filter: the standard classification, with the carried
     *  {@code entityType} used where the classification reports {@code OTHER}. */
    static String bucket(HistoryChange change) {
        String computed = HistoryClassification.entityType(change.getOperationType());
        // The carried entityType is used only when the classification says OTHER and a carried
        // type exists. Otherwise the computed bucket stands.
        return "OTHER".equals(computed) && change.getEntityType() != null ? change.getEntityType() : computed;
    }

    /** True when the change's author is one of the viewer's ids (case-insensitive). */
    private static boolean ownedBy(HistoryChange change, Set<String> viewerIds) {
        // With no viewer ids or an authorless row, ownership is false, so such a pending draft
        // stays hidden.
        if (viewerIds == null || change.getUserId() == null) {
            return false;
        }
        for (String id : viewerIds) {
            if (id != null && id.equalsIgnoreCase(change.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesText(HistoryChange change, String needle) {
        return contains(change.getEntityLabel(), needle)
                || contains(change.getEntityIRI(), needle)
                || contains(change.getDescription(), needle)
                || contains(change.getUsername(), needle)
                || contains(change.getOperationType(), needle)
                || contains(change.getOldValue(), needle)
                || contains(change.getNewValue(), needle);
    }

    private static boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
