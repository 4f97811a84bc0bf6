/*
 * load parses a file with a fresh OWL API manager, skips imports it cannot resolve, and puts the
 * ontology into ProjectOntologyCache. persistToDisk reads it back from that cache and throws
 * IOException when none is held, so load must run for the project first. It writes to a temporary
 * file in the target's directory and moves that file over the target, so the file is replaced as a
 * whole.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.io.FileDocumentSource;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLDocumentFormat;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;

/**
 * Desktop, OWL API first: the project's ontology is held in memory as the authoritative model,
 * read from and written back to the project's file.
 */
@Service
@ConditionalOnProperty(name = {"ontocode.desktop.mode", "ontocode.desktop.owlapi-first"}, havingValue = "true")
@Slf4j
public class DesktopOntologyLoader {

    private final ProjectOntologyCache cache;
    private final StorageManager storageManager;

    public DesktopOntologyLoader(ProjectOntologyCache cache, StorageManager storageManager) {
        this.cache = cache;
        this.storageManager = storageManager;
    }

    /** Reads an ontology file and holds it as the project's model. */
    public ProjectOntologyCache.CachedOntology load(String projectId, Path file) throws OWLOntologyCreationException {
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        // SILENT missing-import handling still opens a file whose imports cannot be fetched, just
        // without them.
        OWLOntology ontology = manager.loadOntologyFromOntologyDocument(new FileDocumentSource(file.toFile()),
                new OWLOntologyLoaderConfiguration()
                        .setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT));
        cache.put(projectId, ontology);
        log.info("[DESKTOP] Opened {} for project {} ({} axioms)", file.getFileName(), projectId,
                ontology.getAxiomCount());
        return new ProjectOntologyCache.CachedOntology(manager, ontology);
    }

    /** Writes the held model over the project's file, in the format it was read in. */
    public void persistToDisk(String projectId) throws IOException {
        ProjectOntologyCache.CachedOntology held = cache.get(projectId)
                .orElseThrow(() -> new IOException("No ontology of project " + projectId + " is open"));
        // A project with no current ontology file gets ontology.owl in its directory.
        Path target = storageManager.findCurrentOntology(projectId)
                .orElseGet(() -> storageManager.projectDir(projectId).resolve("ontology.owl"));
        Files.createDirectories(target.getParent());
        // The format the manager recorded for the ontology is used, and RDF/XML when none is
        // known.
        OWLDocumentFormat format = held.manager().getOntologyFormat(held.ontology());
        // The temp file sits beside the target, so the atomic move stays within one file system.
        Path temp = Files.createTempFile(target.getParent(), "desktop-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                ManchesterGeneralAxiomWriter.save(held.manager(), held.ontology(),
                        format != null ? format : new RDFXMLDocumentFormat(), out);
            } catch (OWLOntologyStorageException e) {
                throw new IOException("The ontology could not be written: " + e.getMessage(), e);
            }
            // With ATOMIC_MOVE the target is either the old file or the new one. When the file
            // system cannot move atomically the call throws, and the target is left as it was.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up after
            // a failed write or move.
            Files.deleteIfExists(temp);
        }
    }
}
