package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Set;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Describes one undo or redo step in three short parts. Every field is null when it
 * has nothing real to say: nothing is invented to fill a part.
 */
final class UndoStepDetail {

    /**
     * Where the step happened, what it touched, and what undo puts back. All may be
     * null.
     */
    record Detail(String source, String affected, String restoring) {
    }

    // Leading verbs stripped from an operation name: what is left is the aspect of
    // the change ("addIndividual" leaves "Individual").
    private static final String[] VERBS = {"add", "remove", "create", "delete", "update", "change", "set",
            "modify", "move", "rename"};

    // Aspects that only name the kind of entity, which the label already names.
    private static final Set<String> KINDS = Set.of("class", "individual", "property", "object property",
            "data property", "annotation property", "entity");

    private UndoStepDetail() {
    }

    /**
     * Detail for a single step, or for a merged step standing for several changes
     * (for which "what" is only a count and nothing is restored).
     */
    static Detail of(List<HistoryChange> group) {
        // The group must hold at least one change, since the first entry is read unconditionally.
        // An empty list fails here.
        HistoryChange head = group.get(0);
        if (group.size() > 1) {
            // A merged step shows only a count, for example five changes give "5 changes". Nothing
            // is restored, because no single old value stands for the whole group.
            return new Detail(source(head), group.size() + " changes", null);
        }
        return new Detail(source(head), affected(head), restoring(head));
    }

    private static String source(HistoryChange entry) {
        // Any non-null AI marker counts, even when the source field says otherwise. The source
        // text is matched without regard to case.
        boolean viaAi = "AI".equalsIgnoreCase(entry.getSource()) || entry.getAi() != null;
        if (viaAi) {
            return "AI assistant";
        }
        // A null operation becomes empty, so it matches no prefix. Lower-casing lets
        // "CodeViewEdit" and "codeviewEdit" both count as Code View.
        String op = entry.getOperationType() == null ? "" : entry.getOperationType().toLowerCase(java.util.Locale.ROOT);
        if (op.startsWith("codeview")) {
            return "Code View";
        }
        String area = area(entry.getEntityType());
        // Entity types with no known area give no source at all, not a guessed one.
        return area == null ? null : "Entities → " + area;
    }

    private static String area(String entityType) {
        if (entityType == null) {
            return null;
        }
        return switch (entityType.toUpperCase(java.util.Locale.ROOT)) {
            case "CLASS" -> "Classes";
            case "PROPERTY", "OBJECT_PROPERTY", "DATA_PROPERTY" -> "Properties";
            case "INDIVIDUAL" -> "Individuals";
            case "ANNOTATION" -> "Annotations";
            default -> null;
        };
    }

    private static String affected(HistoryChange entry) {
        String name = entry.getEntityLabel() != null && !entry.getEntityLabel().isBlank()
                ? entry.getEntityLabel() : localName(entry.getEntityIRI());
        if (name == null) {
            return null;
        }
        // The affected thing is named once only: an aspect that is just a kind word
        // ("Individual") adds nothing to the name and is dropped.
        String aspect = aspect(entry.getOperationType());
        if (aspect != null && KINDS.contains(aspect.toLowerCase(java.util.Locale.ROOT))) {
            aspect = null;
        }
        return aspect == null ? name : name + " → " + aspect;
    }

    private static String aspect(String operationType) {
        if (operationType == null) {
            return null;
        }
        String rest = operationType;
        for (String verb : VERBS) {
            // Only the first matching verb is stripped, in array order. "addObjectProperty" leaves
            // "ObjectProperty".
            if (rest.toLowerCase(java.util.Locale.ROOT).startsWith(verb)) {
                rest = rest.substring(verb.length());
                break;
            }
        }
        // If no verb matched, the length is unchanged and there is no aspect to report.
        if (rest.length() == operationType.length()) {
            return null;
        }
        // The camel case is split into words: "ObjectProperty" becomes "Object Property", which
        // then lowers to the kind "object property".
        rest = rest.replaceAll("([a-z0-9])([A-Z])", "$1 $2").trim();
        if (rest.isEmpty()) {
            return null;
        }
        String lower = rest.toLowerCase(java.util.Locale.ROOT);
        // The first letter is upper case and the rest lower case, so "setRangeAxiom" gives "Range
        // axiom".
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String restoring(HistoryChange entry) {
        String current = localName(entry.getNewValue());
        String prior = localName(entry.getOldValue());
        // A part is only shown when both values exist and differ. An unchanged value restores
        // nothing visible.
        if (current == null || prior == null || current.equals(prior)) {
            return null;
        }
        // Read as "from → to": undo moves the current value back to the prior one.
        return current + " → " + prior;
    }

    private static String localName(String iri) {
        if (iri == null || iri.isBlank()) {
            return null;
        }
        String value = iri.trim();
        // A urn: value has no readable name and gives null. Other values over 80 characters keep
        // their first 77 characters plus "...", which is 80 in total.
        if (value.startsWith("urn:") || value.length() > 80) {
            return value.startsWith("urn:") ? null : value.substring(0, 77) + "...";
        }
        int cut = Math.max(value.lastIndexOf('#'), value.lastIndexOf('/'));
        String name = cut >= 0 && value.contains(":") ? value.substring(cut + 1) : value;
        // A trailing separator leaves nothing after the cut, so the result is null.
        return name.isBlank() ? null : name;
    }

}
