package self.research.ontology.owlEditor.service.spreadsheet.rule;

/** A rule that cannot be read, with the line and column (1-based) where reading stopped. */
public class RuleParseException extends RuntimeException {

    private final int line;
    private final int column;

    public RuleParseException(String message, int line, int column) {
        super(message);
        this.line = line;
        this.column = column;
    }

    public int line() {
        return line;
    }

    public int column() {
        return column;
    }
}
