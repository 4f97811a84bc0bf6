/*
 * Loads ontology files into project main graphs on a fixed pool of daemon threads fed by a bounded
 * queue, and can push a held in-memory model back to the graph store. An import turns the file
 * into an RDF4J model, either through the desktop loader when that bean exists or by parsing it
 * here. Under the project's write lock, it then replaces the main graph, stores prefixes, clears
 * caches and bumps the revision; the summary is refreshed only after the lock is released. The
 * inFlight map counts each project's submitted but unfinished imports, and fusekiSyncPending marks
 * projects whose in-memory model is ahead of the graph; a successful import or sync clears that
 * mark.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.FileDocumentSource;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;

/**
 * Loads ontology files into their projects' main graphs, one at a time per worker, behind a
 * bounded queue; and, on the desktop, pushes the in-memory model to Fuseki when it is behind.
 *
 * <p>Progress goes to {@code /topic/import/{projectId}}.
 */
@Service
@Slf4j
public class ProjectImportService {

    /**
     * Passed with ImportQueueFullException as a hint for how long a caller should wait before
     * submitting again.
     */
    private static final long RETRY_AFTER_SECONDS = 10;

    private final SparqlDatasetService datasetService;
    private final MainGraphRevisionService revisions;
    private final StorageManager storageManager;
    private final ProjectOntologyCache ontologyCache;
    private final OntologyIndexService indexService;
    private final ProjectMetadataService metadataService;
    private final ProjectWriteLockRegistry locks;
    private final ObjectProvider<DesktopOntologyLoader> desktopLoader;
    private final ObjectProvider<SimpMessagingTemplate> messaging;
    private final ThreadPoolExecutor workers;

    /** Imports active or queued, by project. */
    private final Map<String, Integer> inFlight = new ConcurrentHashMap<>();
    /** Projects whose in-memory model has changes Fuseki does not have yet. */
    private final Set<String> fusekiSyncPending = ConcurrentHashMap.newKeySet();

    public ProjectImportService(SparqlDatasetService datasetService,
                                MainGraphRevisionService revisions,
                                StorageManager storageManager,
                                ProjectOntologyCache ontologyCache,
                                OntologyIndexService indexService,
                                ProjectMetadataService metadataService,
                                ProjectWriteLockRegistry locks,
                                ObjectProvider<DesktopOntologyLoader> desktopLoader,
                                ObjectProvider<SimpMessagingTemplate> messaging,
                                @Value("${ontocode.import.workers:1}") int workerCount,
                                @Value("${ontocode.import.queue-capacity:16}") int queueCapacity) {
        this.datasetService = datasetService;
        this.revisions = revisions;
        this.storageManager = storageManager;
        this.ontologyCache = ontologyCache;
        this.indexService = indexService;
        this.metadataService = metadataService;
        this.locks = locks;
        this.desktopLoader = desktopLoader;
        this.messaging = messaging;
        // Math.max keeps a zero or negative setting from reaching ThreadPoolExecutor and
        // ArrayBlockingQueue, which reject such sizes with IllegalArgumentException.
        int threads = Math.max(1, workerCount);
        // Core and maximum size are equal, so the pool stays fixed and the keep-alive has no
        // effect; once every thread is busy and the queue is full, execute throws
        // RejectedExecutionException. For example, with 1 worker and capacity 16, the 18th import
        // submitted while none has finished is rejected.
        this.workers = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(Math.max(1, queueCapacity)), task -> {
                    Thread thread = new Thread(task, "project-import");
                    // Daemon threads do not keep the JVM alive while an import is running.
                    thread.setDaemon(true);
                    return thread;
                });
    }

    @PreDestroy
    void shutDown() {
        // Interrupts running imports and drops queued ones, which then never run.
        workers.shutdownNow();
    }

    /**
     * Queues loading {@code file} into the project's main graph, replacing what it held.
     *
     * @throws ImportQueueFullException when the queue is full
     */
    public CompletableFuture<Void> submitImport(String projectId, Path file) {
        // Counted before execute, so isImportActiveOrQueued is already true while the task waits
        // in the queue.
        inFlight.merge(projectId, 1, Integer::sum);
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            workers.execute(() -> {
                try {
                    load(projectId, file);
                    done.complete(null);
                } catch (Exception e) {
                    log.error("[IMPORT] Could not load {} into project {}", file, projectId, e);
                    // String.valueOf is needed because Map.of rejects null values and an
                    // exception's message may be null.
                    publish(projectId, "importFailed", Map.<String, Object>of("error", String.valueOf(e.getMessage())));
                    done.completeExceptionally(e);
                } finally {
                    // Runs on success and failure alike, so each task that runs releases its count
                    // exactly once.
                    finished(projectId);
                }
            });
        } catch (RejectedExecutionException e) {
            // The task was never queued, so its count is released here before the caller receives
            // the busy error.
            finished(projectId);
            throw new ImportQueueFullException(
                    "The server is busy with other imports. Please try again in a few seconds.", RETRY_AFTER_SECONDS);
        }
        return done;
    }

    public boolean isImportActiveOrQueued(String projectId) {
        // The key exists only while the count is above zero, because finished removes it rather
        // than storing zero.
        return inFlight.containsKey(projectId);
    }

    /** Tells the project's clients that its summary was refreshed. */
    public void notifyMetadataReady(String projectId) {
        publish(projectId, "metadataReady", Map.<String, Object>of());
    }

    /** Marks the project's public graph as behind its in-memory model. */
    public void markFusekiSyncPendingPublic(String projectId) {
        fusekiSyncPending.add(projectId);
    }

    public boolean isFusekiSyncPending(String projectId) {
        return fusekiSyncPending.contains(projectId);
    }

    /**
     * Replaces the project's main graph with its in-memory model.
     *
     * @return {@code false} when no model is held or the push failed (it stays pending then)
     */
    public boolean syncProjectToFuseki(String projectId) {
        Optional<ProjectOntologyCache.CachedOntology> held = ontologyCache.get(projectId);
        // Nothing is held in memory, so there is nothing to push; any pending mark is left
        // untouched.
        if (held.isEmpty()) {
            return false;
        }
        try {
            // The project's lock keeps the push from interleaving with an import or another write
            // to the same project. The lambda's IOException is the only checked type exclusive
            // declares here.
            locks.exclusive(projectId, () -> {
                // Cleared first: an edit during the push marks it pending again.
                fusekiSyncPending.remove(projectId);
                // An empty snapshot becomes an IOException, which the catch turns back into a
                // pending mark.
                Model model = OwlApiModelSnapshot.of(held.get().manager(), held.get().ontology())
                        .orElseThrow(() -> new IOException("The ontology could not be read as triples"));
                datasetService.replaceMainGraph(projectId, model);
                return null;
            });
            return true;
        } catch (IOException e) {
            fusekiSyncPending.add(projectId);
            log.warn("[IMPORT] Could not push project {} to Fuseki: {}", projectId, e.getMessage());
            return false;
        }
    }

    private void load(String projectId, Path file) throws Exception {
        long started = System.nanoTime();
        // The loader bean is present only in desktop mode; without it, the file is parsed
        // directly.
        DesktopOntologyLoader desktop = desktopLoader.getIfAvailable();
        Model model;
        if (desktop != null) {
            // The file becomes the authoritative in-memory model; the graph is its copy.
            ProjectOntologyCache.CachedOntology opened = desktop.load(projectId, file);
            model = OwlApiModelSnapshot.of(opened.manager(), opened.ontology())
                    .orElseThrow(() -> new IOException("The ontology could not be read as triples"));
        } else {
            model = parse(file);
        }
        // Everything that must match the new graph happens under the lock. The value returned is
        // the bumped revision, which the log and the importDone event report.
        long revision = locks.exclusive(projectId, () -> {
            datasetService.replaceMainGraph(projectId, model);
            datasetService.rememberPrefixes(projectId, model.getNamespaces());
            // The graph now holds exactly the file's contents, so no push is owed.
            fusekiSyncPending.remove(projectId);
            if (desktop == null) {
                // On the desktop the loader has just installed the new model as the authority, so
                // the cache is dropped only without it.
                ontologyCache.invalidate(projectId);
            }
            storageManager.bumpPublicGraphVersion(projectId);
            storageManager.clearCodeViewCache(projectId);
            return revisions.bump(projectId);
        });
        // Elapsed nanoseconds are divided by 1_000_000 to get milliseconds; for example,
        // 2_500_000_000 ns is logged as 2500 ms.
        log.info("[IMPORT] Loaded {} into project {} ({} triples, revision {}) in {} ms", file.getFileName(),
                projectId, model.size(), revision, (System.nanoTime() - started) / 1_000_000);
        // importDone is sent before the summary is computed, and a failure while computing the
        // summary is only logged, so the import still counts as done.
        publish(projectId, "importDone", Map.<String, Object>of("revision", revision, "tripleCount", model.size()));
        try {
            metadataService.writeMeta(projectId, indexService.computeMetadata(projectId));
            notifyMetadataReady(projectId);
        } catch (RuntimeException e) {
            log.warn("[IMPORT] Could not refresh the summary of project {}: {}", projectId, e.getMessage());
        }
    }

    /**
     * The file's triples: read by Rio when its name tells an RDF syntax, otherwise by OWL API
     * (OWL/XML, functional and Manchester syntax).
     */
    static Model parse(Path file) throws Exception {
        // Rio picks the format from the file name's extension, so a name such as a.ttl is read as
        // Turtle. A name Rio does not map falls through to OWL API.
        Optional<RDFFormat> format = Rio.getParserFormatForFileName(file.getFileName().toString());
        if (format.isPresent()) {
            Model model = new LinkedHashModel();
            // StatementCollector gathers prefixes separately; they are copied onto the model at
            // the end so that load can store them through getNamespaces.
            Map<String, String> namespaces = new LinkedHashMap<>();
            RDFParser parser = Rio.createParser(format.get());
            TolerantRdfParsing.apply(parser);
            parser.setRDFHandler(new StatementCollector(model, namespaces));
            try (InputStream in = Files.newInputStream(file)) {
                // The file's URI serves as the base, so relative IRIs in the document resolve
                // against the file's location.
                parser.parse(in, file.toUri().toString());
            }
            namespaces.forEach(model::setNamespace);
            return model;
        }
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        // With SILENT, owl:imports that cannot be resolved do not abort the load.
        OWLOntology ontology = manager.loadOntologyFromOntologyDocument(new FileDocumentSource(file.toFile()),
                new OWLOntologyLoaderConfiguration()
                        .setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT));
        return OwlApiModelSnapshot.of(manager, ontology)
                .orElseThrow(() -> new IOException("The ontology could not be read as triples"));
    }

    private void finished(String projectId) {
        // Returning null from computeIfPresent removes the key. For example, with two submissions
        // the count goes 2, then 1, then is removed.
        inFlight.computeIfPresent(projectId, (id, count) -> count > 1 ? count - 1 : null);
    }

    private void publish(String projectId, String type, Map<String, Object> details) {
        SimpMessagingTemplate template = messaging.getIfAvailable();
        if (template == null) {
            return;
        }
        // The details are copied because Map.of maps are immutable. type and projectId are put
        // last, so they override any details under the same keys.
        Map<String, Object> event = new LinkedHashMap<>(details);
        event.put("type", type);
        event.put("projectId", projectId);
        try {
            template.convertAndSend("/topic/import/" + projectId, event);
        } catch (RuntimeException e) {
            // A failed announcement is logged at debug only and never fails the import or sync
            // that sent it.
            log.debug("[IMPORT] Could not announce {} for project {}: {}", type, projectId, e.getMessage());
        }
    }
}
