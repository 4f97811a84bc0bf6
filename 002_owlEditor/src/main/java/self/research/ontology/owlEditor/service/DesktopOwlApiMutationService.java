package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;

/**
 * Desktop, OWL API first: the project's in-memory OWL API model, while one is held, is the
 * authority over the triple store.
 */
@Service
@ConditionalOnProperty(name = {"ontocode.desktop.mode", "ontocode.desktop.owlapi-first"}, havingValue = "true")
@Slf4j
public class DesktopOwlApiMutationService {

    private final ProjectOntologyCache cache;

    public DesktopOwlApiMutationService(ProjectOntologyCache cache) {
        this.cache = cache;
    }

    /** True when the project's model is held in memory, and so is its authority. */
    public boolean isAuthoritative(String projectId) {
        return cache.has(projectId);
    }

    /**
     * Writes the held model to {@code target}, in the format its extension names.
     *
     * @return false, writing nothing, when no model of the project is held
     */
    public boolean exportLiveModel(String projectId, Path target) throws IOException {
        Optional<ProjectOntologyCache.CachedOntology> held = cache.get(projectId);
        if (held.isEmpty()) {
            return false;
        }
        try (OutputStream out = Files.newOutputStream(target)) {
            ManchesterGeneralAxiomWriter.save(held.get().manager(), held.get().ontology(),
                    MergeLiveSource.formatFor(target), out);
        } catch (OWLOntologyStorageException e) {
            throw new IOException("The ontology could not be written: " + e.getMessage(), e);
        }
        log.debug("[DESKTOP] Exported the live model of project {} to {}", projectId, target.getFileName());
        return true;
    }
}
