/*
 * Feeds the rollback planner one hand-built history change of each kind and checks how each is
 * classified and what undo or redo is planned. Exact deltas, renames and deletions plan raw SPARQL
 * updates, prefix changes plan a prefix action, and a deletion with nothing to restore is reported
 * as unsupported.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.service.RollbackMutationPlanner.Kind;

/** The planner's kinds: an exact delta, a rename, a prefix change and a deletion. */
class RollbackMutationPlannerTest {

    private final RollbackMutationPlanner planner = new RollbackMutationPlanner();

    @Test
    void eachKindIsTakenBackAndPutBack() {
        HistoryChange exact = HistoryChange.builder().operationType("codeViewEdit")
                .exactInserted("<http://e/a> <http://e/p> \"x\" .\n").build();
        assertThat(RollbackMutationPlanner.kindOf(exact)).isEqualTo(Kind.EXACT);
        // Undoing an exact insert is a single delete of that triple, and redoing it is a single
        // INSERT DATA.
        assertThat(planner.planUndo(exact, List.of()).rawUpdates()).singleElement().asString()
                .startsWith("DELETE {").contains("<http://e/a> <http://e/p> \"x\"");
        assertThat(planner.planRedo(exact, List.of()).rawUpdates()).singleElement().asString().startsWith("INSERT DATA");

        HistoryChange rename = HistoryChange.builder().operationType("renameEntity")
                .entityIRI("http://e/Old").oldValue("http://e/Old").newValue("http://e/New").build();
        assertThat(RollbackMutationPlanner.kindOf(rename)).isEqualTo(Kind.RENAME);
        // Undoing a rename builds the same rename SPARQL with the arguments swapped, from New back
        // to Old.
        assertThat(planner.planUndo(rename, List.of()).rawUpdates().get(0))
                .isEqualTo(EntityRenameSparql.build("http://e/New", "http://e/Old"));

        HistoryChange prefix = HistoryChange.builder().operationType("prefixAdded").entityLabel("ex")
                .newValue("http://e/").build();
        assertThat(RollbackMutationPlanner.kindOf(prefix)).isEqualTo(Kind.PREFIX);
        // A prefix addition is undone by an action that deletes the ex prefix, not by a SPARQL
        // update.
        assertThat(planner.planUndo(prefix, List.of()).actions()).singleElement()
                .isEqualTo(RollbackAction.deletePrefix("ex", "http://e/"));

        HistoryChange.SubChange label = HistoryChange.SubChange.builder().id("s1")
                .predicate("http://www.w3.org/2000/01/rdf-schema#label").oldValue("Old").build();
        HistoryChange delete = HistoryChange.builder().operationType("deleteClass").entityIRI("http://e/C")
                .subChanges(List.of(label)).build();
        assertThat(RollbackMutationPlanner.kindOf(delete)).isEqualTo(Kind.DELETE);
        // active supplies the sub-changes still to restore; the label's oldValue goes back on the
        // class as one INSERT DATA, and s1 is reported as handled.
        RollbackMutationPlanner.Plan restore = planner.planUndo(delete, RollbackMutationPlanner.active(delete));
        assertThat(restore.rawUpdates()).containsExactly(
                "INSERT DATA { <http://e/C> <http://www.w3.org/2000/01/rdf-schema#label> \"Old\" . }");
        assertThat(restore.handledSubChangeIds()).containsExactly("s1");
        // A deletion with no sub-changes has nothing to put back, so the plan lists it as
        // unsupported.
        assertThat(planner.planUndo(HistoryChange.builder().operationType("deleteClass").entityIRI("http://e/C").build(),
                List.of()).unsupported()).isNotEmpty();
    }
}
