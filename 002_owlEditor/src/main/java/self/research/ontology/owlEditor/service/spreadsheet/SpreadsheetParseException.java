package self.research.ontology.owlEditor.service.spreadsheet;

/** A spreadsheet that cannot be read; its message is shown to the user. */
public class SpreadsheetParseException extends RuntimeException {

    public SpreadsheetParseException(String message) {
        super(message);
    }

    public SpreadsheetParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
