package self.research.ontology.owlEditor.service.spreadsheet.rule;

import java.util.EnumSet;
import java.util.Set;

/** The single entity a rule can declare. */
public enum EntityKind {
    /**
     * Each kind lists the sections its rule may contain. For ObjectProperty and DataProperty it
     * also lists the exact, case-sensitive words Characteristics: may hold. Kinds without
     * Characteristics: get an empty set.
     */
    CLASS("Class", EnumSet.of(ClauseKind.SUB_CLASS_OF, ClauseKind.EQUIVALENT_TO,
            ClauseKind.DISJOINT_WITH, ClauseKind.ANNOTATIONS), Set.of()),
    INDIVIDUAL("Individual", EnumSet.of(ClauseKind.TYPES, ClauseKind.FACTS,
            ClauseKind.SAME_AS, ClauseKind.DIFFERENT_FROM, ClauseKind.ANNOTATIONS), Set.of()),
    OBJECT_PROPERTY("ObjectProperty", EnumSet.of(ClauseKind.DOMAIN, ClauseKind.RANGE,
            ClauseKind.SUB_PROPERTY_OF, ClauseKind.INVERSE_OF, ClauseKind.CHARACTERISTICS,
            ClauseKind.ANNOTATIONS), Set.of("Functional", "InverseFunctional", "Transitive",
            "Symmetric", "Asymmetric", "Reflexive", "Irreflexive")),
    DATA_PROPERTY("DataProperty", EnumSet.of(ClauseKind.DOMAIN, ClauseKind.RANGE,
            ClauseKind.SUB_PROPERTY_OF, ClauseKind.CHARACTERISTICS, ClauseKind.ANNOTATIONS),
            Set.of("Functional")),
    ANNOTATION_PROPERTY("AnnotationProperty", EnumSet.of(ClauseKind.DOMAIN,
            ClauseKind.RANGE, ClauseKind.SUB_PROPERTY_OF, ClauseKind.ANNOTATIONS), Set.of()),
    /**
     * Datatype allows only Annotations:, so the parser rejects any other section in a Datatype:
     * rule.
     */
    DATATYPE("Datatype", EnumSet.of(ClauseKind.ANNOTATIONS), Set.of());

    private final String keyword;
    private final Set<ClauseKind> allowedClauses;
    private final Set<String> allowedCharacteristics;

    EntityKind(String keyword, Set<ClauseKind> allowedClauses,
               Set<String> allowedCharacteristics) {
        this.keyword = keyword;
        this.allowedClauses = allowedClauses;
        this.allowedCharacteristics = allowedCharacteristics;
    }

    /** The keyword as written in the rule source, without the {@code :}. */
    public String keyword() {
        return keyword;
    }

    /** Whether a section of this kind may appear in this kind of rule. */
    public boolean allows(ClauseKind clause) {
        return allowedClauses.contains(clause);
    }

    /** The characteristics this entity's {@code Characteristics:} may list. */
    public Set<String> allowedCharacteristics() {
        return allowedCharacteristics;
    }

    /** The kind named by {@code keyword}, or {@code null}. Keywords match case-exactly. */
    public static EntityKind fromKeyword(String keyword) {
        // Matching is case-exact, so "class:" is not an entity keyword and the lexer treats it as
        // part of a plain name.
        for (EntityKind kind : values()) {
            if (kind.keyword.equals(keyword)) {
                return kind;
            }
        }
        return null;
    }
}
