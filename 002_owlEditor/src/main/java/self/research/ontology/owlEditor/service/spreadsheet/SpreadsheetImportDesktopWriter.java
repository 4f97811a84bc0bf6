/*
 * Applies the SPARQL updates of a spreadsheet import undo or redo straight to the in-memory
 * desktop ontology, when desktop mode and owlapi-first are both enabled. After a successful apply
 * it writes the draft to disk, marks and schedules a Fuseki sync, and clears code-view, entity,
 * revision and reasoner caches. apply returns false whenever it did not touch the ontology,
 * leaving the caller to use another path. Each collaborator except StorageManager is fetched
 * lazily and skipped when absent. syncBeforeRead runs any pending Fuseki sync before the project
 * is read there.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;
import self.research.ontology.owlEditor.service.DesktopFusekiSyncScheduler;
import self.research.ontology.owlEditor.service.DesktopOntologyLoader;
import self.research.ontology.owlEditor.service.InMemorySparqlOntologyMutator;
import self.research.ontology.owlEditor.service.OntologyMutationService;
import self.research.ontology.owlEditor.service.ProjectImportService;
import self.research.ontology.owlEditor.service.StorageManager;

/**
 * Applies spreadsheet import undo / redo to the Desktop JVM OWL cache (owlapi-first).
 *
 * <p>Fuseki is updated asynchronously via {@link ProjectImportService#markFusekiSyncPendingPublic}
 * and {@link DesktopFusekiSyncScheduler}.</p>
 */
@Component
public class SpreadsheetImportDesktopWriter {

    private static final Logger log = LoggerFactory.getLogger(SpreadsheetImportDesktopWriter.class);

    /**
     * ObjectProvider lets this bean be created when these beans are missing; getIfAvailable then
     * returns null.
     */
    private final ObjectProvider<ProjectOntologyCache> cache;
    private final ObjectProvider<InMemorySparqlOntologyMutator> mutator;
    private final ObjectProvider<DesktopOntologyLoader> loader;
    private final ObjectProvider<ProjectImportService> projectImports;
    private final ObjectProvider<DesktopFusekiSyncScheduler> syncScheduler;
    private final ObjectProvider<OntologyMutationService> mutations;
    private final StorageManager storageManager;

    @Value("${ontocode.desktop.mode:false}")
    private boolean desktopMode;

    @Value("${ontocode.desktop.owlapi-first:false}")
    private boolean owlApiFirst;

    public SpreadsheetImportDesktopWriter(ObjectProvider<ProjectOntologyCache> cache,
                                          ObjectProvider<InMemorySparqlOntologyMutator> mutator,
                                          ObjectProvider<DesktopOntologyLoader> loader,
                                          ObjectProvider<ProjectImportService> projectImports,
                                          ObjectProvider<DesktopFusekiSyncScheduler> syncScheduler,
                                          ObjectProvider<OntologyMutationService> mutations,
                                          StorageManager storageManager) {
        this.cache = cache;
        this.mutator = mutator;
        this.loader = loader;
        this.projectImports = projectImports;
        this.syncScheduler = syncScheduler;
        this.mutations = mutations;
        this.storageManager = storageManager;
    }

    /**
     * Apply a batch of SPARQL updates to the desktop JVM ontology for import undo/redo.
     *
     * @return {@code true} when handled by the desktop OWL model
     */
    public boolean apply(String projectId, List<String> updates) {
        // False here means nothing was changed: either a mode flag is off or there is nothing to
        // apply.
        if (!desktopMode || !owlApiFirst || updates == null || updates.isEmpty()) {
            return false;
        }
        ProjectOntologyCache ontologies = cache.getIfAvailable();
        InMemorySparqlOntologyMutator sparql = mutator.getIfAvailable();
        // The project must already be loaded in the OWL cache; otherwise the updates are not
        // handled here.
        if (ontologies == null || sparql == null || !ontologies.has(projectId)) {
            return false;
        }
        // All updates are sent as one request separated by " ;\n". For example, ["A", "B"] becomes
        // "A ;\nB", so either the whole batch applies or tryApply reports false.
        String combined = String.join(" ;\n", updates);
        // When the mutator declines, none of the follow-up steps run, so no sync or cache change
        // happens.
        if (!sparql.tryApply(projectId, combined)) {
            return false;
        }
        // A failed disk write is only logged; the method still returns true because the in-memory
        // ontology has already changed.
        try {
            DesktopOntologyLoader desktop = loader.getIfAvailable();
            if (desktop != null) {
                desktop.persistToDisk(projectId);
            }
        } catch (IOException e) {
            log.warn("[SpreadsheetImport] Could not write the desktop draft file for {}: {}",
                    projectId, e.getMessage());
        }
        ProjectImportService imports = projectImports.getIfAvailable();
        if (imports != null) {
            // Fuseki is not written here; it is marked stale and then updated later by the
            // scheduler.
            imports.markFusekiSyncPendingPublic(projectId);
        }
        DesktopFusekiSyncScheduler scheduler = syncScheduler.getIfAvailable();
        if (scheduler != null) {
            scheduler.scheduleAfterMutation(projectId);
        }
        // Caches are cleared only after the mutation succeeded, so readers rebuild their views
        // from the changed ontology.
        storageManager.clearCodeViewCache(projectId);
        OntologyMutationService mutationService = mutations.getIfAvailable();
        if (mutationService != null) {
            mutationService.invalidateEntityCaches(projectId, null, false);
            mutationService.bumpMainGraphRevision(projectId);
            mutationService.invalidateReasonerCaches(projectId);
        }
        log.info("[SpreadsheetImport] Applied import undo/redo to the desktop ontology for {} ({} update(s))",
                projectId, updates.size());
        return true;
    }

    /**
     * In desktop mode, runs a pending Fuseki sync of the project before it is read.
     */
    public void syncBeforeRead(String projectId) {
        // Only desktopMode is checked, not owlApiFirst, so a pending sync is flushed in either
        // desktop variant.
        if (!desktopMode) {
            return;
        }
        ProjectImportService imports = projectImports.getIfAvailable();
        // The sync runs on the calling thread, so reads after this call see the pending changes in
        // Fuseki.
        if (imports != null && imports.isFusekiSyncPending(projectId)) {
            imports.syncProjectToFuseki(projectId);
        }
    }
}
