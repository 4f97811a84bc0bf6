/*
 * Edits a project's cached OWL API ontology in place from a SPARQL update. tryApply parses the
 * update and takes a triple snapshot of the held ontology. It applies each INSERT DATA and DELETE
 * DATA block to that snapshot, writes the result as Turtle and reloads it into a throwaway
 * manager. changes then diffs the held ontology against that reload. The held ontology's own
 * manager applies the diff, so the cached ontology object is updated rather than replaced.
 */
package self.research.ontology.owlEditor.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.query.algebra.DeleteData;
import org.eclipse.rdf4j.query.algebra.InsertData;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLParser;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLUpdateDataBlockParser;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.AddAxiom;
import org.semanticweb.owlapi.model.AddImport;
import org.semanticweb.owlapi.model.AddOntologyAnnotation;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyChange;
import org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration;
import org.semanticweb.owlapi.model.RemoveAxiom;
import org.semanticweb.owlapi.model.RemoveImport;
import org.semanticweb.owlapi.model.RemoveOntologyAnnotation;
import org.semanticweb.owlapi.model.SetOntologyID;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;

/**
 * Desktop, OWL API first: applies {@code DELETE DATA} / {@code INSERT DATA} updates to the
 * project's in-memory model instead of the triple store.
 *
 * <p>The model is read as triples, the data is removed and added in order, and the result is
 * read back; the model then gets exactly the axioms, annotations and imports that changed.
 */
@Service
@ConditionalOnProperty(name = {"ontocode.desktop.mode", "ontocode.desktop.owlapi-first"}, havingValue = "true")
@Slf4j
public class InMemorySparqlOntologyMutator {

    // Source of the held ontology and its manager, looked up by project id on every call.
    private final ProjectOntologyCache cache;

    public InMemorySparqlOntologyMutator(ProjectOntologyCache cache) {
        this.cache = cache;
    }

    /**
     * @return {@code false}, the model untouched, when no model of the project is held, or the
     *         update holds anything but default-graph {@code DELETE DATA} / {@code INSERT DATA},
     *         or cannot be read
     */
    public boolean tryApply(String projectId, String sparqlUpdate) {
        Optional<ProjectOntologyCache.CachedOntology> held = cache.get(projectId);
        if (held.isEmpty() || sparqlUpdate == null) {
            return false;
        }
        OWLOntology ontology = held.get().ontology();
        try {
            // The whole update is parsed up front, so a syntax error reaches the catch below
            // before any data is touched.
            List<UpdateExpr> operations = new SPARQLParser().parseUpdate(sparqlUpdate, null).getUpdateExprs();
            // The snapshot is the mutable model the loop edits; when none can be produced the
            // update is declined.
            Optional<Model> snapshot = OwlApiModelSnapshot.of(held.get().manager(), ontology);
            if (snapshot.isEmpty()) {
                return false;
            }
            Model triples = snapshot.get();
            // Operations run in written order, so DELETE DATA then INSERT DATA of one triple
            // leaves it present, and the reverse order leaves it absent.
            for (UpdateExpr operation : operations) {
                if (operation instanceof InsertData insert) {
                    // The operation's line offset is passed on so parse errors are positioned
                    // within the whole update rather than the block.
                    triples.addAll(data(insert.getDataBlock(), insert.getLineNumberOffset()));
                } else if (operation instanceof DeleteData delete) {
                    triples.removeAll(data(delete.getDataBlock(), delete.getLineNumberOffset()));
                } else {
                    // Any other operation, such as a pattern-based DELETE or INSERT with WHERE,
                    // declines the whole update; earlier blocks touched only the snapshot.
                    return false;
                }
            }
            // Going through Turtle lets a fresh manager rebuild axioms from the edited triples;
            // SILENT import handling keeps an unreadable owl:imports target from aborting the
            // load.
            ByteArrayOutputStream turtle = new ByteArrayOutputStream();
            Rio.write(triples, turtle, RDFFormat.TURTLE);
            OWLOntology edited = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(
                    new StringDocumentSource(turtle.toString(StandardCharsets.UTF_8)),
                    new OWLOntologyLoaderConfiguration()
                            .setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT));
            // Changes are applied through the held manager, so the cached ontology keeps its
            // identity and only the differing parts change.
            held.get().manager().applyChanges(changes(ontology, edited));
            return true;
        } catch (Exception e) {
            log.debug("[DESKTOP] Update not applied in memory for project {}: {}", projectId, e.getMessage());
            return false;
        }
    }

    /** The triples of a data block; refuses named graphs. */
    private static Model data(String block, int lineOffset) throws IOException {
        SPARQLUpdateDataBlockParser parser = new SPARQLUpdateDataBlockParser();
        parser.setLineNumberOffset(lineOffset);
        Model data = new LinkedHashModel();
        parser.setRDFHandler(new StatementCollector(data));
        parser.parse(new StringReader(block), "");
        // A triple inside a GRAPH clause carries a non-null context, while a default-graph triple
        // has null; one such triple fails the block and, through the catch in tryApply, the whole
        // update.
        if (data.contexts().stream().anyMatch(context -> context != null)) {
            throw new IOException("Named graphs are not applied in memory");
        }
        return data;
    }

    /** What turns {@code ontology} into {@code edited}. */
    private static List<OWLOntologyChange> changes(OWLOntology ontology, OWLOntology edited) {
        // Every change targets ontology, not edited, so the list can be applied by the held
        // manager; membership tests rely on OWL API equality of axioms, annotations and imports.
        List<OWLOntologyChange> changes = new ArrayList<>();
        Set<OWLAxiom> before = ontology.getAxioms();
        Set<OWLAxiom> after = edited.getAxioms();
        // Example: before {A, B} and after {B, C} give RemoveAxiom A, then AddAxiom C, while B
        // yields nothing; removals come ahead of additions.
        before.stream().filter(ax -> !after.contains(ax)).forEach(ax -> changes.add(new RemoveAxiom(ontology, ax)));
        after.stream().filter(ax -> !before.contains(ax)).forEach(ax -> changes.add(new AddAxiom(ontology, ax)));
        // Ontology annotations and import declarations are not axioms, so they are diffed
        // separately in the same remove-then-add way.
        ontology.annotations().filter(a -> !edited.getAnnotations().contains(a))
                .forEach(a -> changes.add(new RemoveOntologyAnnotation(ontology, a)));
        edited.annotations().filter(a -> !ontology.getAnnotations().contains(a))
                .forEach(a -> changes.add(new AddOntologyAnnotation(ontology, a)));
        ontology.importsDeclarations().filter(d -> !edited.getImportsDeclarations().contains(d))
                .forEach(d -> changes.add(new RemoveImport(ontology, d)));
        edited.importsDeclarations().filter(d -> !ontology.getImportsDeclarations().contains(d))
                .forEach(d -> changes.add(new AddImport(ontology, d)));
        // The reloaded ID comes from the owl:Ontology node of the edited triples, so an update
        // that renames it ends with SetOntologyID.
        if (!ontology.getOntologyID().equals(edited.getOntologyID())) {
            changes.add(new SetOntologyID(ontology, edited.getOntologyID()));
        }
        return changes;
    }
}
