/*
 * Mongo record of one spreadsheet import into the main graph or into a draft (draft and
 * draftSessionId), with its counts and the triples it added.
 */
package self.research.ontology.owlEditor.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** One spreadsheet import: the triples it really added, so that undo removes only those. */
@Data
@NoArgsConstructor
@Document(collection = "spreadsheet_import_records")
public class SpreadsheetImportRecord {

    @Id
    private String id;
    private String projectId;
    private String userId;
    private String username;
    private String fileName;
    private boolean draft;
    private String draftSessionId;
    private Instant createdAt;
    private int axiomCount;
    private int alreadyPresentCount;
    /**
     * Starts as an empty list on a new record, so it is not null before triples are added.
     */
    private List<String> addedTriples = new ArrayList<>();
    /**
     * rolledBack, rolledBackAt and rolledBackBy stay false or null until the import is undone.
     */
    private boolean rolledBack;
    private Instant rolledBackAt;
    private String rolledBackBy;
}
