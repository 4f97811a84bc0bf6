package self.research.ontology.owlEditor.service.spreadsheet.rule;

/** A rule clause keyword, without its {@code :}. */
public enum ClauseKind {
    /**
     * The second argument is pairs(). Only Facts: and Annotations: take property-value items;
     * every other clause takes single values.
     */
    TYPES("Types", false), FACTS("Facts", true), ANNOTATIONS("Annotations", true),
    SUB_CLASS_OF("SubClassOf", false), EQUIVALENT_TO("EquivalentTo", false),
    DISJOINT_WITH("DisjointWith", false), SAME_AS("SameAs", false),
    DIFFERENT_FROM("DifferentFrom", false), DOMAIN("Domain", false),
    RANGE("Range", false), SUB_PROPERTY_OF("SubPropertyOf", false),
    INVERSE_OF("InverseOf", false), CHARACTERISTICS("Characteristics", false);

    private final String keyword;
    private final boolean pairs;

    ClauseKind(String keyword, boolean pairs) {
        this.keyword = keyword;
        this.pairs = pairs;
    }

    /** The keyword as written in the rule source, without the {@code :}. */
    public String keyword() {
        return keyword;
    }

    /** True when each item carries its own {@code property value} (Facts:, Annotations:). */
    public boolean pairs() {
        return pairs;
    }

    /** The clause named by {@code keyword}, or {@code null}. Keywords match case-exactly. */
    public static ClauseKind fromKeyword(String keyword) {
        // Linear scan over the thirteen constants. A null keyword matches nothing, because
        // equals(null) is false, so it returns null.
        for (ClauseKind kind : values()) {
            if (kind.keyword.equals(keyword)) {
                return kind;
            }
        }
        return null;
    }
}
