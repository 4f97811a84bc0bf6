package self.research.ontology.owlEditor.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;

/**
 * Reads an OWLAPI ontology as RDF triples by serialising it to RDF/XML and
 * parsing the result; reports {@code empty} when that fails.
 */
@Slf4j
public final class OwlApiModelSnapshot {

    private OwlApiModelSnapshot() {}

    /**
     * Snapshot of {@code projectId}'s cached ontology, or empty when nothing is
     * cached or it cannot be read.
     */
    public static Optional<Model> of(ProjectOntologyCache cache, String projectId) {
        if (cache == null) return Optional.empty();
        // Empty when there is no cache or nothing is cached for the project.
        return cache.get(projectId).flatMap(cached -> of(cached.manager(), cached.ontology()));
    }

    public static Optional<Model> of(OWLOntologyManager manager, OWLOntology ontology) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The round trip is in memory, so the whole ontology is buffered as bytes before
            // parsing.
            manager.saveOntology(ontology, new RDFXMLDocumentFormat(), out);
            return Optional.of(Rio.parse(new ByteArrayInputStream(out.toByteArray()),
                    "", RDFFormat.RDFXML));
        } catch (Exception e) {
            log.warn("[UNDO] Could not read the ontology as triples: {}", e.getMessage());
            return Optional.empty();
        }
    }
}
