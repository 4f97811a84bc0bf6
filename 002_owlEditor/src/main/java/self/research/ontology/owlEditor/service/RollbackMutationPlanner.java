package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.delta.DeltaSparql;
import self.research.ontology.owlEditor.service.delta.ExactDelta;
import self.research.ontology.owlEditor.service.delta.ExactReversal;
import self.research.ontology.owlEditor.service.spreadsheet.ImportTriples;
import self.research.ontology.owlEditor.service.spreadsheet.SpreadsheetImportService;
import self.research.ontology.owlEditor.util.SparqlSafety;

/**
 * Works out, from a history row alone, what takes it back (undo) or puts it in place again
 * (redo): SPARQL updates for the graph, rollback actions for prefixes, documents and merges.
 * Pure: it reads nothing but the row.
 */
@Component
public class RollbackMutationPlanner {

    /** What kind of change a row records, as far as undo is concerned. */
    public enum Kind {
        /** Carries an exact delta, or is covered by the carrier of its change set. */
        EXACT,
        /** Deleted an entity, with no exact delta. */
        DELETE,
        /** Created an entity, with no exact delta. */
        CREATE,
        /** Moved an entity from one IRI to another. */
        RENAME,
        PREFIX,
        /** A whole-file ontology merge, restored from its checkpoint. */
        MERGE,
        DOCUMENT,
        /** A spreadsheet import, taken back from its import record. */
        IMPORT,
        /** Any other edit, undone statement by statement from its sub-changes. */
        EDIT
    }

    /**
     * What to run: graph mutations, raw SPARQL updates, rollback actions; the sub-changes it
     * takes care of; and why parts of the row can't be planned (empty when all can).
     */
    public record Plan(List<OntologyMutationService.MutationOp> mutations, List<String> rawUpdates,
                       List<RollbackAction> actions, Set<String> handledSubChangeIds, List<String> unsupported) {
    }

    public RollbackMutationPlanner() {
    }

    public static Kind kindOf(HistoryChange change) {
        String op = change.getOperationType() == null ? "" : change.getOperationType();
        String lower = op.toLowerCase(Locale.ROOT);
        if ("ontologyMerge".equals(op)) return Kind.MERGE;
        if (change.getDocumentStore() != null) return Kind.DOCUMENT;
        if (PrefixReversal.isPrefixOp(op)) return Kind.PREFIX;
        if (SpreadsheetImportService.isImportEntry(op)) return Kind.IMPORT;
        if (change.carriesExactDelta() || change.getCoveredBy() != null) return Kind.EXACT;
        if (lower.contains("rename") || lower.endsWith("iri")) return Kind.RENAME;
        if (lower.startsWith("delete")) return Kind.DELETE;
        if (lower.startsWith("create")) return Kind.CREATE;
        return Kind.EDIT;
    }

    /** The sub-changes still in effect. */
    public static List<HistoryChange.SubChange> active(HistoryChange change) {
        return subs(change).stream().filter(sub -> !sub.isReverted()).toList();
    }

    /** The sub-changes that the undo with this audit took back. */
    public static List<HistoryChange.SubChange> revertedBy(HistoryChange change, String auditId) {
        return subs(change).stream()
                .filter(sub -> sub.isReverted() && auditId != null && auditId.equals(sub.getRevertedAuditId()))
                .toList();
    }

    public Plan planUndo(HistoryChange change, List<HistoryChange.SubChange> subChanges) {
        return plan(change, subChanges, true);
    }

    public Plan planRedo(HistoryChange change, List<HistoryChange.SubChange> subChanges) {
        return plan(change, subChanges, false);
    }

    private static Plan plan(HistoryChange change, List<HistoryChange.SubChange> subChanges, boolean undo) {
        List<HistoryChange.SubChange> parts = subChanges == null ? List.of() : subChanges;
        List<String> updates = new ArrayList<>();
        List<RollbackAction> actions = new ArrayList<>();
        List<String> unsupported = new ArrayList<>();
        Set<String> handled = new LinkedHashSet<>();
        parts.forEach(sub -> handled.add(sub.getId()));
        String entity = change.getEntityIRI();
        switch (kindOf(change)) {
            case EXACT -> {
                Optional<ExactDelta> delta = ExactReversal.checkedDeltaOf(change);
                if (delta.isEmpty()) {
                    unsupported.add("The recorded change is too large or can't be written back");
                } else if (!delta.get().isEmpty()) {
                    ExactDelta d = delta.get();
                    updates.add(DeltaSparql.reverse(undo ? d : new ExactDelta(d.inserted(), d.deleted())));
                }
            }
            case PREFIX -> {
                actions.addAll(PrefixReversal.actions(change, undo));
                if (actions.isEmpty()) unsupported.add("The prefix change has no recorded namespaces");
            }
            case RENAME -> {
                String from = undo ? change.getNewValue() : change.getOldValue();
                String to = undo ? change.getOldValue() : change.getNewValue();
                if (blank(from) || blank(to)) {
                    unsupported.add("The rename has no recorded old and new name");
                } else {
                    updates.add(EntityRenameSparql.build(from, to));
                }
            }
            case CREATE, DELETE -> {
                boolean remove = (kindOf(change) == Kind.CREATE) == undo;
                if (blank(entity)) {
                    unsupported.add("The change names no entity");
                } else if (remove) {
                    String iri = "<" + SparqlSafety.safeIri(entity) + ">";
                    updates.add("DELETE WHERE { " + iri + " ?p ?o } ;\nDELETE WHERE { ?s ?p " + iri + " }");
                } else {
                    statements(entity, parts, undo, updates, unsupported);
                }
            }
            case EDIT -> statements(entity, parts, undo, updates, unsupported);
            case MERGE -> actions.add(RollbackAction.restoreMergeFile(change, undo));
            case DOCUMENT -> actions.add(undo
                    ? RollbackAction.restoreDocument(change.getDocumentStore(), change.getDocumentId(),
                            change.getDocumentBefore(), change.getDocumentAfter())
                    : RollbackAction.restoreDocument(change.getDocumentStore(), change.getDocumentId(),
                            change.getDocumentAfter(), change.getDocumentBefore()));
            case IMPORT -> { }
        }
        return new Plan(List.of(), updates, actions, handled, unsupported);
    }

    /** Each recorded statement back to its other side: an addition removed, a removal put back. */
    private static void statements(String entity, List<HistoryChange.SubChange> parts, boolean undo,
                                   List<String> updates, List<String> unsupported) {
        if (blank(entity) || parts.isEmpty()) {
            unsupported.add("Nothing was recorded of the statements it changed");
            return;
        }
        for (HistoryChange.SubChange sub : parts) {
            String value = sub.isAddition() ? sub.getNewValue() : sub.getOldValue();
            if (blank(sub.getPredicate()) || value == null) {
                unsupported.add("A changed statement has no recorded value");
                return;
            }
            boolean remove = sub.isAddition() == undo;
            String triple = "<" + SparqlSafety.safeIri(entity) + "> <" + SparqlSafety.safeIri(sub.getPredicate())
                    + "> " + term(value) + " .";
            updates.add((remove ? "DELETE DATA { " : "INSERT DATA { ") + triple + " }");
        }
    }

    /** An IRI-looking value as an IRI, anything else as a plain literal. */
    private static String term(String value) {
        if (value.matches("^(https?|urn|ftp|file|mailto):\\S*$")) {
            return "<" + SparqlSafety.safeIri(value) + ">";
        }
        return ImportTriples.literal(value, null, null);
    }

    private static List<HistoryChange.SubChange> subs(HistoryChange change) {
        return change.getSubChanges() == null ? List.of() : change.getSubChanges();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
