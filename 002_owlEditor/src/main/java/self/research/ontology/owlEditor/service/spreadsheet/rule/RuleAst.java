package self.research.ontology.owlEditor.service.spreadsheet.rule;

import java.util.List;

/** Syntax tree for one transformation rule. */
public final class RuleAst {

    /**
     * Holder for the nested node types only; it is never instantiated.
     */
    private RuleAst() {
    }

    /** A complete rule: one entity, zero or more named sections. */
    public record TransformationRule(EntityKind kind, Value subject, List<Clause> clauses) {
    }

    /** A named section, such as {@code Types: ...} or {@code Facts: ...}. */
    public record Clause(ClauseKind kind, List<Item> items, int line, int column) {
    }

    /**
     * One list element. {@code property} is null except on paired sections, where the element is a
     * property and a value.
     */
    public record Item(Value property, Value value) {
    }

    /**
     * Sealed, so a switch over a value can cover Name, CellReference and Literal exhaustively.
     * Every value keeps its source position for error messages.
     */
    public sealed interface Value permits Name, CellReference, Literal {
        int line();

        int column();
    }

    /** A name. {@code form} records how it was written (plain, prefixed, full IRI, quoted). */
    public record Name(String text, NameForm form, int line, int column) implements Value {
    }

    /** How a {@link Name} was written. Distinguishes rdfs:label from &lt;http://…#label&gt;. */
    public enum NameForm { PLAIN, PREFIXED, FULL_IRI, QUOTED }

    /**
     * A spreadsheet cell, optionally qualified by sheet and suffixed with cell directives.
     * {@code sheetColumn}/{@code row} null encode the wildcard {@code *}.
     */
    public record CellReference(String sheet, Integer sheetColumn, Integer row, List<Directive> directives,
                                String source, int line, int column) implements Value {

        /** {@code @*3} varies across columns. */
        public boolean currentColumn() {
            // A null column comes from a * in the column place, e.g. @*3 has a null column and row
            // 3.
            return sheetColumn == null;
        }

        /** {@code @A*} varies across rows. */
        public boolean currentRow() {
            return row == null;
        }
    }

    /** A string literal. Carries the language tag or datatype it wrote. */
    public record Literal(String text, String datatype, String language, int line, int column)
            implements Value {
    }

    /** A cell directive, {@code name}, {@code name=arg} or {@code name(args)}. */
    public record Directive(String name, List<String> arguments, int line, int column) {
        /** The first argument, or null for a bare directive. */
        public String argument() {
            // For name=arg there is exactly one argument; for name(a, b) this returns only a.
            return arguments.isEmpty() ? null : arguments.get(0);
        }
    }
}
