package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyID;
import org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.stereotype.Service;

/**
 * Ontology documents as a merge handles them: loaded on their own, their header identity, and the
 * project file stored in GridFS.
 */
@Service
@Slf4j
public class OntologyMergeService {

    private final GridFsTemplate gridFs;

    public OntologyMergeService(GridFsTemplate gridFs) {
        this.gridFs = gridFs;
    }

    /** Loads an ontology document into a manager of its own; imports that cannot be read are skipped. */
    public OWLOntology loadOntologyFromRdf(String document) throws OWLOntologyCreationException {
        return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(
                new StringDocumentSource(document), new OWLOntologyLoaderConfiguration()
                        .setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT));
    }

    /**
     * The ontology's header identity, its IRI and version IRI, as it is written back: a placeholder
     * merge IRI ({@link OntologyHeaderMerge#isScratch}) reads as no IRI.
     */
    public OWLOntologyID headerOf(OWLOntology ontology) {
        OWLOntologyID id = ontology.getOntologyID();
        return id.getOntologyIRI().filter(OntologyHeaderMerge::isScratch).isPresent() ? new OWLOntologyID() : id;
    }

    /** Stores {@code file} in GridFS as the project's file {@code filename}, replacing the earlier copies. */
    public void updateGridFsFile(String projectId, String filename, Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            ObjectId stored = gridFs.store(in, filename, new Document("projectId", projectId));
            gridFs.delete(Query.query(Criteria.where("filename").is(filename)
                    .and("metadata.projectId").is(projectId).and("_id").ne(stored)));
        } catch (IOException e) {
            throw new UncheckedIOException("The project file could not be stored", e);
        }
        log.info("[MERGE] Stored the file {} of project {} in GridFS", filename, projectId);
    }
}
