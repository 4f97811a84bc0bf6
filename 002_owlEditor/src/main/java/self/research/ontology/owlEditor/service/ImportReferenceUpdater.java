package self.research.ontology.owlEditor.service;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.util.SparqlSafety;

/**
 * Repoints the {@code owl:imports} in other projects when an ontology's IRI changes.
 *
 * <p>The operation is <em>best-effort, never-rollback</em>: each importer the caller may edit is
 * rewritten and recorded as updated; each one they may not edit, or whose write fails, is
 * returned as a skipped entry for the caller to report, not to fail on.
 *
 * <p>Discovery is permissive: importers are found in the shared graph store and in the project
 * metadata whether or not the caller could edit them. Editability is then decided per importer,
 * here, from project ownership and publish rights.
 */
@Service
@Slf4j
public class ImportReferenceUpdater {

    private static final String PROJECT_GRAPH_PREFIX = "http://graph-store.example/project/";
    private static final String OWL_IMPORTS = "http://www.w3.org/2002/07/owl#imports";

    private final SparqlDatasetService datasetService;
    private final ProjectRepository projectRepository;
    private final MongoTemplate mongoTemplate;
    private final WorkspaceOwnershipService ownership;
    private final OntologyMutationService mutationService;
    private final ProjectWriteLockRegistry locks;
    private final boolean desktopMode;

    /**
     * This dependency is optional. Without it, importers are still rewritten but their edits are
     * not tagged with the group.
     */
    @Autowired(required = false)
    private OperationGroups groups;

    /** Who performed the rename — needed to authorize each importer and to attribute the edit. */
    public record Actor(String userId, String email, String username) {}

    /** An importer whose {@code owl:imports} was repointed. */
    public record Updated(String projectId, String name) {}

    /**
     * An importer that could not be updated: the caller lacks edit rights in it, or the write
     * failed. Reported to the caller; the rename still stands.
     */
    public record Skipped(String projectId, String name, String owner, String reason) {}

    public record Result(List<Updated> updated, List<Skipped> skipped) {
        public static Result none() {
            return new Result(List.of(), List.of());
        }
    }

    public ImportReferenceUpdater(
            SparqlDatasetService datasetService,
            ProjectRepository projectRepository,
            MongoTemplate mongoTemplate,
            WorkspaceOwnershipService ownership,
            OntologyMutationService mutationService,
            ProjectWriteLockRegistry locks,
            @Value("${ontocode.desktop.mode:false}") boolean desktopMode) {
        this.datasetService = datasetService;
        this.projectRepository = projectRepository;
        this.mongoTemplate = mongoTemplate;
        this.ownership = ownership;
        this.mutationService = mutationService;
        this.locks = locks;
        this.desktopMode = desktopMode;
    }

    /**
     * Repoint {@code owl:imports <oldIri>} → {@code <newIri>} wherever {@code sourceProjectId}
     * is imported. A no-op when either IRI is blank or unsafe, or the IRI did not actually change.
     * Never throws for a missing or un-editable importer — that is reported in the result instead.
     */
    public Result update(String sourceProjectId, String oldIri, String newIri,
                         Actor actor, String groupId) {
        // Blank IRIs are checked before sanitising. The comparison is exact and case-sensitive, so
        // IRIs differing only in case count as a change.
        if (blank(oldIri) || blank(newIri) || oldIri.equals(newIri)) {
            return Result.none();
        }

        String safeOld;
        String safeNew;
        // Only IRIs accepted by safeIri are spliced into SPARQL below. A rejected IRI makes the
        // whole call a no-op, not a partial update.
        try {
            safeOld = SparqlSafety.safeIri(oldIri);
            safeNew = SparqlSafety.safeIri(newIri);
        } catch (IllegalArgumentException e) {
            return Result.none();
        }

        List<Updated> updated = new ArrayList<>();
        List<Skipped> skipped = new ArrayList<>();
        for (String importerId : importersOf(sourceProjectId, safeOld)) {
            // The name falls back to the project id and the owner to null when the project
            // document is missing, so a skipped entry can always be built.
            String name = projectRepository.findById(importerId)
                    .map(ProjectDocument::getName).orElse(importerId);
            String owner = projectRepository.findById(importerId)
                    .map(ProjectDocument::getOwnerEmail).orElse(null);

            // Authorization is decided per importer, after discovery, so one forbidden project
            // does not stop the others.
            if (!mayEdit(actor, importerId)) {
                skipped.add(new Skipped(importerId, name, owner,
                        "You don't have edit rights in this project"));
                continue;
            }

            try {
                // ?o matches every subject importing the old IRI, so all such imports in the
                // project are repointed, not just one.
                String sparql = "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"
                        + "DELETE { ?o owl:imports <" + safeOld + "> } "
                        + "INSERT { ?o owl:imports <" + safeNew + "> } "
                        + "WHERE { ?o owl:imports <" + safeOld + "> }";

                // This is taken before the write and one second early, so the window passed to tag
                // starts before any history entry this write records.
                LocalDateTime since = LocalDateTime.now().minusSeconds(1);
                // The rewrite and the tagging run inside one exclusive section per importer, so
                // both apply to the same project state.
                locks.runExclusive(importerId, () -> {
                    mutationService.applyRawUpdateWithHistory(
                            importerId, sparql, false, actor.email(), actor.username());
                    if (groups != null && groupId != null) {
                        groups.tag(importerId, actor.email(), since, groupId);
                    }
                    // The exclusive section takes a value-returning callback; nothing is returned.
                    return null;
                });

                updated.add(new Updated(importerId, name));
            } catch (Exception e) {
                // Any exception becomes a skipped entry and the loop moves on. Importers already
                // rewritten stay rewritten.
                log.warn("[IMPORTS] Could not update the import of {} in project {}: {}",
                        oldIri, importerId, e.getMessage());
                skipped.add(new Skipped(importerId, name, owner, "The update failed"));
            }
        }

        return new Result(updated, skipped);
    }

    /**
     * Whether the actor may edit this importer. In desktop mode everything may be edited;
     * otherwise it takes publish rights or ownership of the project under the caller's e-mail.
     */
    private boolean mayEdit(Actor actor, String importerId) {
        // Desktop mode grants edit rights even when the actor is null.
        if (desktopMode) {
            return true;
        }
        // Outside desktop mode, an anonymous caller never edits an importer.
        if (actor == null) {
            return false;
        }
        // Publish rights by user id are tried first. Ownership by e-mail is the fallback, compared
        // case-insensitively.
        if (!blank(actor.userId()) && ownership.canPublishToProject(actor.userId(), importerId)) {
            return true;
        }
        // A project with no owner e-mail, or no document at all, yields false here.
        return !blank(actor.email())
                && projectRepository.findById(importerId)
                        .map(ProjectDocument::getOwnerEmail)
                        .filter(owner -> owner.equalsIgnoreCase(actor.email()))
                        .isPresent();
    }

    /**
     * Every other project that imports {@code safeOld}. Candidates are read from the shared graph
     * store and from {@code metadata.imports}; each candidate is then confirmed with an
     * {@code ASK} against its own data, and a candidate that cannot be confirmed is dropped rather
     * than repointed.
     */
    private Set<String> importersOf(String sourceProjectId, String safeOld) {
        // The insertion-ordered set removes duplicates found by both sources and keeps
        // shared-store hits first.
        Set<String> candidates = new LinkedHashSet<>();
        candidates.addAll(importersInSharedStore(safeOld));
        candidates.addAll(importersListedInMetadata(safeOld));
        // The renamed project itself is never treated as its own importer.
        candidates.remove(sourceProjectId);

        Set<String> verified = new LinkedHashSet<>();
        for (String candidate : candidates) {
            try {
                // Each candidate is confirmed against its own data. Stale metadata or a stale
                // graph alone never causes a rewrite.
                boolean imports = datasetService.execAsk(
                        candidate,
                        "ASK { ?o <" + OWL_IMPORTS + "> <" + safeOld + "> }");
                if (imports) {
                    verified.add(candidate);
                }
            } catch (RuntimeException e) {
                // Cannot confirm the import, so do not rewrite the project on a guess.
                log.debug("[IMPORTS] Could not check project {} for imports of {}: {}",
                        candidate, safeOld, e.getMessage());
            }
        }
        return verified;
    }

    private Set<String> importersInSharedStore(String safeOld) {
        Set<String> projects = new LinkedHashSet<>();
        // Project graphs are named by the prefix followed by the URL-encoded project id.
        String query = "SELECT DISTINCT ?g WHERE { " +
                "GRAPH ?g { ?o <" + OWL_IMPORTS + "> <" + safeOld + "> } " +
                "FILTER(STRSTARTS(STR(?g), \"" + PROJECT_GRAPH_PREFIX + "\")) }";
        // Both the result and the connection are closed. A failed search yields an empty set, so
        // metadata can still supply candidates.
        try (RepositoryConnection connection = datasetService.getRepository().getConnection();
             TupleQueryResult rows = connection.prepareTupleQuery(query).evaluate()) {
            while (rows.hasNext()) {
                BindingSet row = rows.next();
                String graph = row.getValue("g").stringValue();
                // The graph IRI is cut after the prefix and URL-decoded back into a project id,
                // using the FILTER above to guarantee the prefix is present.
                projects.add(URLDecoder.decode(
                        graph.substring(PROJECT_GRAPH_PREFIX.length()), StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log.warn("[IMPORTS] Could not search the shared store for imports of {}: {}",
                    safeOld, e.getMessage());
        }
        return projects;
    }

    private Set<String> importersListedInMetadata(String safeOld) {
        Set<String> projects = new LinkedHashSet<>();
        try {
            // Equality on metadata.imports also matches when the field is an array containing the
            // IRI.
            for (ProjectDocument document : mongoTemplate.find(
                    Query.query(Criteria.where("metadata.imports").is(safeOld)),
                    ProjectDocument.class)) {
                projects.add(document.getId());
            }
        } catch (RuntimeException e) {
            log.debug("[IMPORTS] Could not read imports from the project metadata: {}",
                    e.getMessage());
        }
        return projects;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
