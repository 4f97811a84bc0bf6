package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.rio.RDFFormat;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.ProjectRepository;

/**
 * A project's files on disk: {@code <ontocode.data.dir>/projects/<projectId>/}, holding the
 * project's ontology file next to working files (merge checkpoints, temporary exports).
 */
@Service
@Slf4j
public class StorageManager {

    /** Extensions of the ontology documents a project folder may hold. */
    private static final Set<String> ONTOLOGY_EXTENSIONS =
            Set.of("owl", "rdf", "xml", "ttl", "owx", "ofn", "omn", "nt", "n3", "jsonld", "trig", "nq");

    /** Working files that look like ontologies but are not the project's own. */
    private static final String MERGE_LIVE_PREFIX = "merge-live-";

    /** Which content of a project a read serves: the public one, or one user's draft. */
    public record ContentScope(boolean draft, String userId) {

        public static ContentScope publicScope() {
            return new ContentScope(false, null);
        }
    }

    private final Path projectsRoot;
    private final ProjectRepository projects;
    private final SparqlDatasetService datasetService;

    /** Rendered code views of each project, by format; stale once the project changes. */
    private final Map<String, Map<String, Path>> codeViewCache = new ConcurrentHashMap<>();

    public StorageManager(@Value("${ontocode.data.dir:./data}") String dataDir, ProjectRepository projects,
                          SparqlDatasetService datasetService) {
        this.projectsRoot = Path.of(dataDir).toAbsolutePath().normalize().resolve("projects");
        this.projects = projects;
        this.datasetService = datasetService;
    }

    /** The folder holding every project's folder. */
    public Path projectsRoot() {
        return projectsRoot;
    }

    /**
     * The project's folder (not created here).
     *
     * @throws IllegalArgumentException when the id is blank or would leave the projects folder
     */
    public Path projectDir(String projectId) {
        if (projectId == null || projectId.isBlank()) {
            throw new IllegalArgumentException("A project id is required");
        }
        Path dir = projectsRoot.resolve(projectId).normalize();
        if (!dir.getParent().equals(projectsRoot)) {
            throw new IllegalArgumentException("Not a valid project id: " + projectId);
        }
        return dir;
    }

    /**
     * The project's ontology file: the one its record names when it is there, otherwise the most
     * recently written ontology document in its folder. Empty when there is none.
     */
    public Optional<Path> findCurrentOntology(String projectId) {
        Path dir = projectDir(projectId);
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        Optional<Path> named = projects.findById(projectId)
                .map(ProjectDocument::getFilename)
                .filter(name -> name != null && !name.isBlank())
                .map(name -> dir.resolve(name).normalize())
                .filter(file -> dir.equals(file.getParent()) && Files.isRegularFile(file));
        if (named.isPresent()) {
            return named;
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(StorageManager::isOntologyDocument)
                    .max(Comparator.comparingLong(StorageManager::modified));
        } catch (IOException e) {
            throw new UncheckedIOException("The project folder could not be read", e);
        }
    }

    /** Drops the project's cached code views, after its ontology changed. */
    public void clearCodeViewCache(String projectId) {
        if (projectId != null && codeViewCache.remove(projectId) != null) {
            log.debug("[STORAGE] Cleared the code view cache of project {}", projectId);
        }
    }

    /** Per project: how often its main graph and each draft graph were replaced as a whole. */
    private static final String GRAPH_VERSIONS = "graph-versions.properties";

    /**
     * The project's main graph written to {@code exports/ontology.<ext>} in its folder (replacing
     * the previous export; outside the folder's top level, so never taken for the project's file).
     *
     * @param format {@code rdfxml}, {@code turtle} or {@code ntriples}
     */
    public Path exportOntology(String projectId, String format) throws IOException {
        RDFFormat rdf = switch (format == null ? "rdfxml" : format.toLowerCase(Locale.ROOT)) {
            case "rdfxml", "rdf", "owl", "xml" -> RDFFormat.RDFXML;
            case "turtle", "ttl" -> RDFFormat.TURTLE;
            case "ntriples", "nt" -> RDFFormat.NTRIPLES;
            default -> throw new IllegalArgumentException("Unknown export format: " + format);
        };
        Path dir = projectDir(projectId).resolve("exports");
        Files.createDirectories(dir);
        Path target = dir.resolve("ontology." + rdf.getDefaultFileExtension());
        Path temp = Files.createTempFile(dir, "export-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                datasetService.exportDatasetToStream(projectId, rdf, out);
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
        return target;
    }

    /** The version of the project's main graph as a whole: one more with each import into it. */
    public long getPublicGraphVersion(String projectId) {
        return readGraphVersion(projectId, "public");
    }

    public long bumpPublicGraphVersion(String projectId) {
        return bumpGraphVersion(projectId, "public");
    }

    /** The version of a draft graph as a whole: one more each time it is copied anew or dropped. */
    public long getDraftGraphVersion(String projectId, String userId) {
        return readGraphVersion(projectId, "draft." + userId);
    }

    public long bumpDraftGraphVersion(String projectId, String userOrKey) {
        return bumpGraphVersion(projectId, "draft." + userOrKey);
    }

    private synchronized long readGraphVersion(String projectId, String key) {
        return Long.parseLong(graphVersions(projectId).getProperty(key, "0"));
    }

    private synchronized long bumpGraphVersion(String projectId, String key) {
        Properties versions = graphVersions(projectId);
        long next = Long.parseLong(versions.getProperty(key, "0")) + 1;
        versions.setProperty(key, Long.toString(next));
        Path file = projectDir(projectId).resolve(GRAPH_VERSIONS);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                versions.store(out, "Graph versions");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("The graph versions could not be saved", e);
        }
        return next;
    }

    private Properties graphVersions(String projectId) {
        Properties versions = new Properties();
        Path file = projectDir(projectId).resolve(GRAPH_VERSIONS);
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                versions.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("The graph versions could not be read", e);
            }
        }
        return versions;
    }

    private static boolean isOntologyDocument(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot > 0
                && !name.startsWith(MERGE_LIVE_PREFIX)
                && ONTOLOGY_EXTENSIONS.contains(name.substring(dot + 1))
                && Files.isRegularFile(file);
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }
}
