package self.research.ontology.owlEditor.service;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;
import self.research.ontology.owlEditor.repository.DatatypeDefinitionRepository;

/**
 * Sandbox store for datatype-definition edits. One row per edit: a shared row carries its
 * expression; a user's draft row supersedes a shared row by {@code replacesId}.
 * {@link #promote} folds a user's rows into the shared set and {@link #discard} drops them.
 *
 * <p>The OWL half rides {@link OntologyMutationService#applyDraft}: each edit's axiom is
 * applied into the user's draft graph, and the row records the edit for the panel.</p>
 */
@Service
public class DatatypeDefinitionDraftService implements DraftDocumentSupport {

    private final DatatypeDefinitionRepository repository;
    private final OntologyMutationService mutationService;

    /**
     * The rows a write changed: {@code before} is the row's prior form (null when the write
     * created a new row), {@code after} the row's final form (null when a draft row was
     * hard-deleted).
     */
    public record Change(DatatypeDefinitionEntity before, DatatypeDefinitionEntity after) {}

    public DatatypeDefinitionDraftService(
            DatatypeDefinitionRepository repository, @Lazy OntologyMutationService mutationService) {
        this.repository = repository;
        this.mutationService = mutationService;
    }

    /** Newest first: shared rows plus this user's visible draft rows. */
    public List<DatatypeDefinitionEntity> list(String projectId, String datatypeIri, String userId) {
        List<DatatypeDefinitionEntity> shared =
                repository.findByProjectIdAndDatatypeIriAndDraftNotOrderByCreatedAtDesc(
                        projectId, datatypeIri, true);
        List<DatatypeDefinitionEntity> mine =
                repository.findByProjectIdAndDatatypeIriAndOwnerUserIdAndDraftTrue(projectId, datatypeIri, userId);
        return DatatypeDefinitionDrafts.visible(shared, mine);
    }

    /** A row by id, enforcing draft visibility for non-owners. */
    public Optional<DatatypeDefinitionEntity> findVisible(String projectId, String userId, String id) {
        // The lookup is scoped to the project, so an id from another project finds nothing.
        return repository.findByIdAndProjectId(id, projectId)
                .filter(row -> !row.isDraft() || row.isOwnedBy(userId))
                // a delete tombstone is a pending removal, not an editable row
                .filter(row -> !row.isDeleted());
    }

    /** Creates a definition: the user's draft graph gets the axiom, the panel the row. The
     *  mutation runs first so a rejected axiom leaves no sandbox row behind. */
    public Change create(String projectId, String userId, String datatypeIri, String expression, String definitionType) {
        // If applyDraft throws, no row is saved.
        mutationService.applyDraft(projectId, userId, List.of(addOp(datatypeIri, expression)));
        DatatypeDefinitionEntity row = newRow(projectId, userId, datatypeIri, expression, definitionType);
        return new Change(null, repository.save(row));
    }

    /**
     * Replaces a row's definition: drop the IRI's definition from the user's draft graph, then
     * apply the new axiom. Blank arguments keep the row's current values. An own row is edited
     * in place; a shared row gets a new user row with {@code replacesId} set.
     */
    public Optional<Change> update(
            String projectId, String userId, String id, String expression, String definitionType) {
        return findVisible(projectId, userId, id).map(row -> {
            // Null or blank arguments keep the row's current expression and type.
            String nextExpression = isBlank(expression) ? row.getExpression() : expression;
            String nextType = isBlank(definitionType) ? row.getDefinitionType() : definitionType;
            // The delete runs before the add in one call. The user's draft graph then holds only
            // the new definition for the IRI, not the old one beside it.
            mutationService.applyDraft(projectId, userId,
                    List.of(deleteOp(row.getDatatypeIri()), addOp(row.getDatatypeIri(), nextExpression)));
            if (row.isOwnedBy(userId)) {
                // Copied before the in-place edits, because save returns the same mutated row.
                DatatypeDefinitionEntity before = row.copy();
                row.setExpression(nextExpression);
                row.setDefinitionType(nextType);
                row.setUpdatedAt(new Date());
                return new Change(before, repository.save(row));
            }
            // The shared row is never edited here. The override keeps the shared row's createdAt
            // so it sorts where the row it hides did.
            DatatypeDefinitionEntity override = newRow(projectId, userId, row.getDatatypeIri(), nextExpression, nextType);
            override.setReplacesId(row.getId());
            override.setCreatedAt(row.getCreatedAt());
            return new Change(null, repository.save(override));
        });
    }

    /**
     * Deletes a definition from the user's view: its axiom leaves the draft graph; an own row
     * without {@code replacesId} hard-deletes, an own override row is tombstoned, and a shared
     * row is overridden by a fresh tombstone row carrying {@code replacesId}.
     */
    public Optional<Change> delete(String projectId, String userId, String id) {
        return findVisible(projectId, userId, id).map(row -> {
            // The axiom leaves the draft graph before any row change, in every branch.
            mutationService.applyDraft(projectId, userId, List.of(deleteOp(row.getDatatypeIri())));
            // An own row with no replacesId has no shared row behind it, so it can be removed
            // outright.
            if (row.isOwnedBy(userId) && row.getReplacesId() == null) {
                repository.delete(row); // a pure draft row
                return new Change(row.copy(), null);
            }
            // An own override becomes a tombstone instead. Its replacesId must survive so the
            // shared row stays hidden until promote or discard.
            if (row.isOwnedBy(userId)) {
                DatatypeDefinitionEntity before = row.copy();
                row.setDeleted(true);
                row.setUpdatedAt(new Date());
                return new Change(before, repository.save(row));
            }
            // The tombstone copies the shared row's values. Readers skip tombstones and hide the
            // row they replace.
            DatatypeDefinitionEntity tombstone = newRow(projectId, userId, row.getDatatypeIri(), row.getExpression(), row.getDefinitionType());
            tombstone.setReplacesId(row.getId());
            tombstone.setDeleted(true);
            return new Change(null, repository.save(tombstone));
        });
    }

    /** Promotion (publish): fold the user's rows into the shared set, then drop them. */
    @Override
    public void promote(String projectId, String userId) {
        for (DatatypeDefinitionEntity row : repository.findByProjectIdAndOwnerUserIdAndDraftTrue(projectId, userId)) {
            // Rows without replacesId, or whose replaced row no longer exists in the project, take
            // the last branch.
            Optional<DatatypeDefinitionEntity> shared = row.getReplacesId() == null
                    ? Optional.empty()
                    : repository.findByIdAndProjectId(row.getReplacesId(), projectId);
            // A tombstone removes the shared row it replaces, if that row still exists, and then
            // itself.
            if (row.isDeleted()) {
                shared.ifPresent(repository::delete); // deleted in the sandbox, gone from the set
                repository.delete(row);
            } else if (shared.isPresent()) {
                DatatypeDefinitionEntity target = shared.get();
                target.setExpression(row.getExpression());
                target.setDefinitionType(row.getDefinitionType());
                target.setUpdatedAt(new Date());
                repository.save(target);
                repository.delete(row);
            } else {
                // Owner and replacesId are cleared so the row reads as a plain shared row.
                row.setDraft(false);
                row.setOwnerUserId(null);
                row.setReplacesId(null);
                repository.save(row);
            }
        }
    }

    /** Discard: drop the user's draft rows. */
    @Override
    public void discard(String projectId, String userId) {
        // Deletes every draft row of the user in the project, tombstones included.
        repository.deleteAll(repository.findByProjectIdAndOwnerUserIdAndDraftTrue(projectId, userId));
    }

    private static DatatypeDefinitionEntity newRow(
            String projectId, String userId, String datatypeIri, String expression, String definitionType) {
        DatatypeDefinitionEntity row = new DatatypeDefinitionEntity();
        row.setProjectId(projectId);
        row.setDatatypeIri(datatypeIri);
        row.setExpression(expression);
        row.setDefinitionType(definitionType);
        row.setCreatedAt(new Date());
        row.setUpdatedAt(new Date());
        row.setDraft(true);
        row.setOwnerUserId(userId);
        return row;
    }

    private static OntologyMutationService.MutationOp addOp(String datatypeIri, String expression) {
        // Positional arguments: operation name, datatype IRI, then the expression in the sixth
        // slot; every other slot is null.
        return new OntologyMutationService.MutationOp("addDatatypeDefinition", datatypeIri, null, null, null,
                expression, null, null, null, null, null, null, null, null, null);
    }

    private static OntologyMutationService.MutationOp deleteOp(String datatypeIri) {
        return new OntologyMutationService.MutationOp("deleteDatatypeDefinition", datatypeIri, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
