package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.model.RollbackAudit;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;
import self.research.ontology.owlEditor.repository.RollbackAuditRepository;

/**
 * Próximo paso de los botones Deshacer y Rehacer del editor y, si el atajo directo lo
 * bloquea el trabajo de otros encima, quiénes se interponen y sobre qué.
 */
@Service
public class UserUndoService {

    /** Un cambio posterior de otro sobre la misma entidad: lo que se interpone. */
    public record Dependent(String changeId, String username, String entityIRI, String label) {
    }

    /**
     * El próximo paso de un botón. Sin {@code available} solo hay motivo (y, si es un
     * bloqueo por dependientes, quiénes y sobre qué).
     */
    public record Next(boolean available, String direction, String changeId, String changeSetId,
                       String auditId, String entityIRI, String label, String reason,
                       List<Dependent> dependents) {

        /**
         * Ids and the label are null, and the dependents list is empty rather than null.
         */
        static Next none(String direction, String reason) {
            return new Next(false, direction, null, null, null, null, null, reason, List.of());
        }
    }

    /** Huella de la sesión: {@code primary} es el identificador principal;
     * {@code aliases} recoge todo identificador bajo el que la sesión ha podido escribir
     * filas, incluido el principal. */
    public record Identity(String primary, Set<String> aliases) {

        /**
         * The primary always comes first. Null or blank extras are skipped, and duplicate extras
         * collapse.
         */
        public static Identity of(String primary, String... extras) {
            Set<String> all = new LinkedHashSet<>();
            all.add(primary);
            for (String extra : extras) {
                if (extra != null && !extra.isBlank()) {
                    all.add(extra);
                }
            }
            return new Identity(primary, all);
        }

        /** Cada alias tal cual y en minúsculas, para encontrar filas indexadas con
         * otro casing. */
        Set<String> queryValues() {
            Set<String> values = new LinkedHashSet<>();
            for (String alias : aliases) {
                values.add(alias);
                // For example, "Alice" yields both "Alice" and "alice" for the repository IN
                // query.
                values.add(alias.toLowerCase(Locale.ROOT));
            }
            return values;
        }

        /** Si la fila es mía, sea cual sea el casing con el que se indexó. */
        public boolean owns(String userId) {
            if (userId == null) {
                return false;
            }
            for (String alias : aliases) {
                if (alias.equalsIgnoreCase(userId)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final HistoryChangeRepository history;
    private final RollbackAuditRepository audits;
    private final ChangeRollbackService rollback;

    /** Opcional: si falta, no se filtra ningún rehacer. */
    private RedoGuard redoGuard;

    /** Opcional: para saber qué sesión de borrador está viva. */
    private DraftSessionRepository draftSessions;

    public UserUndoService(HistoryChangeRepository history, RollbackAuditRepository audits,
                           ChangeRollbackService rollback) {
        this.history = history;
        this.audits = audits;
        this.rollback = rollback;
    }

    public Next nextUndo(String projectId, boolean draft, Identity who) {
        // The candidate head is picked first; a blocked head is reported, and no older change is
        // offered instead.
        HistoryChange head = latestToUndo(projectId, draft, who);
        if (head == null) {
            return Next.none("UNDO", draft ? "You have no changes to undo" : "There is nothing to undo");
        }
        Next blocked = blockage(projectId, draft, who, head);
        if (blocked != null) {
            return blocked;
        }
        return new Next(true, "UNDO", head.getId(), head.getChangeSetId(), null,
                head.getEntityIRI(), labelOf(head), null, List.of());
    }

    /** Motivo de que la cima no se deshaga con el atajo directo, o null si puede hacerlo:
     *  una entrada sin entidad que no se sabe deshacer, o cambios posteriores de otros
     *  sobre la misma entidad fuera de borrador. */
    Next blockage(String projectId, boolean draft, Identity who, HistoryChange head) {
        String label = labelOf(head);
        // An entry with no entity is only undoable when the planner classifies it as EXACT or
        // PREFIX. Otherwise it is reported as blocked, carrying its label.
        if (isBlank(head.getEntityIRI()) && !undoableWithoutEntity(head)) {
            return new Next(false, "UNDO", head.getId(), head.getChangeSetId(), null,
                    null, label, "Your change (" + label + ") can't be undone yet", List.of());
        }
        // Dependents are not looked up in draft mode or when there is no entity; the list is then
        // empty and nothing blocks.
        List<Dependent> dependents = draft || isBlank(head.getEntityIRI()) ? List.of()
                : dependentsOf(projectId, head, who);
        if (dependents.isEmpty()) {
            return null;
        }
        return new Next(false, "UNDO", head.getId(), head.getChangeSetId(), null,
                head.getEntityIRI(), label, "Others have changed " + label
                + " since, so it can't be undone with the shortcut", dependents);
    }

    /**
     * El rehacer: la auditoría de deshacer propia más reciente cuya tanda sigue deshecha
     * y no está rechazada por la guarda, siempre que no haya un cambio propio más
     * reciente que el deshacer.
     */
    public Next nextRedo(String projectId, boolean draft, Identity who) {
        // Only the most recent own UNDO audits within the lookback are scanned, newest first.
        List<RollbackAudit> undos = audits
                .findByProjectIdAndDirectionAndRevertedByUserIdInOrderByRevertedAtDesc(
                        projectId, "UNDO", who.queryValues(),
                        org.springframework.data.domain.PageRequest.of(0, Limit.REDO_AUDIT_LOOKBACK.value()));
        HistoryChange newest = latestOwn(projectId, draft, who);
        String draftId = draft ? currentDraftSessionId(projectId, who) : null;
        for (RollbackAudit undo : undos) {
            List<HistoryChange> entries = rollback.entriesForUndo(projectId, undo.getId());
            // An audit is skipped when it has no entries, belongs to the other mode, is refused by
            // the guard, or comes from another draft session.
            if (entries.isEmpty() || entries.get(0).isDraft() != draft
                    || (redoGuard != null && redoGuard.refusal(projectId, entries).isPresent())
                    || fromAnotherDraft(entries.get(0), draft, draftId)) {
                continue;
            }
            // Una tanda ya rehecha no se vuelve a ofrecer.
            if (!stillUndone(entries, undo.getId())) {
                continue;
            }
            // This returns instead of trying older audits: a newer own change rules out every
            // redo, not just this one.
            if (newerThan(newest, undo.getRevertedAt())) {
                return Next.none("REDO",
                        "You made a new change after undoing, so there is nothing to redo");
            }
            HistoryChange first = entries.get(0);
            return new Next(true, "REDO", first.getId(), undo.getChangeSetId(), undo.getId(),
                    first.getEntityIRI(),
                    entries.size() == 1 ? labelOf(first) : entries.size() + " changes", null, List.of());
        }
        // Sin auditoría que rehacer, fuera de borrador se ofrece volver a aplicar el
        // último PR revertido propio.
        HistoryChange prReversal = draft ? null : latestOwnPrReversal(projectId, who);
        if (prReversal != null) {
            // A null label gives an empty PR name, so the label reads "Apply again: ".
            String prName = prReversal.getEntityLabel() == null ? ""
                    : prReversal.getEntityLabel().replaceFirst("^Reverted PR: ", "");
            return new Next(true, "REDO", prReversal.getId(), null, null,
                    prReversal.getEntityIRI(), "Apply again: " + prName, null, List.of());
        }
        return Next.none("REDO", "Nothing to redo");
    }

    /** El revert de PR más reciente del usuario en la ventana de lookback: fila
     *  prReverted, aún no revertida y con un PR real detrás. */
    private HistoryChange latestOwnPrReversal(String projectId, Identity who) {
        List<HistoryChange> rows = history.findByProjectIdAndDraftAndUserIdInOrderByTimestampDesc(
                projectId, false, who.queryValues(), PageRequest.of(0, Limit.UNDO_LOOKBACK.value()));
        for (HistoryChange row : rows) {
            // Rows written by undo or redo never count as a PR revert.
            if (isRollbackEntry(row)) {
                continue;
            }
            boolean reversal = "prReverted".equals(row.getOperationType())
                    && PrEntries.prIdOf(row.getEntityIRI()) != null;
            if (reversal && !row.isReverted()) {
                return row;
            }
        }
        return null;
    }

    private HistoryChange latestOwn(String projectId, boolean draft, Identity who) {
        List<HistoryChange> mine = history.findByProjectIdAndDraftAndUserIdInOrderByTimestampDesc(
                projectId, draft, who.queryValues(), PageRequest.of(0, Limit.UNDO_LOOKBACK.value()));
        // In draft mode only the live session's rows qualify. Outside draft mode session ids are
        // ignored.
        String ownSessionId = draft ? currentDraftSessionId(projectId, who) : null;
        return firstUndoable(mine, draft, ownSessionId);
    }

    private HistoryChange latestToUndo(String projectId, boolean draft, Identity who) {
        if (draft) {
            return latestOwn(projectId, true, who);
        }

        // Fuera de borrador se deshace lo último del proyecto, sea de quien sea.
        List<HistoryChange> newest = history.findByProjectIdAndDraftOrderByTimestampDesc(
                projectId, false, PageRequest.of(0, Limit.UNDO_LOOKBACK.value()));
        return firstUndoable(newest, false, null);
    }

    private static HistoryChange firstUndoable(List<HistoryChange> entries, boolean scanningDraft,
            String ownSessionId) {
        // La primera entrada que no está revertida, descartada, publicada en un PR ni es
        // del propio deshacer/rehacer; las publicaciones solo si se pueden deshacer, y en
        // borrador solo las de la sesión viva. null si no hay ninguna.
        for (HistoryChange entry : entries) {
            if (!entry.isReverted() && !entry.isDraftDiscarded() && entry.getPublishedPrId() == null
                    && !isRollbackEntry(entry)
                    && (!RollbackWorkSupport.isPublicationEntry(entry)
                            || RollbackWorkSupport.isUndoablePublication(entry))
                    && !fromAnotherDraft(entry, scanningDraft, ownSessionId)) {
                return entry;
            }
        }
        return null;
    }

    /** En borrador, si la fila pertenece a una sesión distinta de la viva. */
    private static boolean fromAnotherDraft(HistoryChange entry, boolean scanningDraft,
            String ownSessionId) {
        // Rows with no session id always pass. If there is no live session id, every row that has
        // one counts as from another draft.
        return scanningDraft && entry.getDraftSessionId() != null
                && !entry.getDraftSessionId().equals(ownSessionId);
    }

    private String currentDraftSessionId(String projectId, Identity who) {
        if (draftSessions == null) {
            return null;
        }
        // Aliases are tried in insertion order, primary first, and the first session found wins.
        for (String candidate : who.aliases()) {
            Optional<DraftSession> session = draftSessions.findByProjectIdAndUserId(projectId, candidate);
            if (session.isPresent()) {
                return session.get().getId();
            }
        }
        return null;
    }

    /**
     * Both collaborators are optional. Without them no redo is filtered and no draft session is
     * known.
     */
    @Autowired(required = false)
    void setRedoGuard(RedoGuard redoGuard) {
        this.redoGuard = redoGuard;
    }

    @Autowired(required = false)
    void setDraftSessions(DraftSessionRepository draftSessions) {
        this.draftSessions = draftSessions;
    }

    /** Trabajo ajeno publicado sobre la misma entidad posterior a mi cambio, acotado a
     *  {@code MAX_DEPENDENTS_SHOWN}. */
    private List<Dependent> dependentsOf(String projectId, HistoryChange mine, Identity who) {
        List<Dependent> found = new ArrayList<>();
        List<HistoryChange> onEntity = history.findByProjectIdAndEntityIRIOrderByTimestampDesc(
                projectId, mine.getEntityIRI(), PageRequest.of(0, Limit.DEPENDENT_SCAN.value()));
        for (HistoryChange change : onEntity) {
            // Rows arrive newest first, so the scan stops at the first one not strictly after
            // mine. A missing timestamp on either side also stops it.
            if (change.getTimestamp() == null || mine.getTimestamp() == null
                    || !change.getTimestamp().isAfter(mine.getTimestamp())) {
                break;
            }
            // Draft rows, reverted rows, rollback rows and rows under any of my aliases do not
            // block.
            if (change.isDraft() || change.isReverted() || isRollbackEntry(change)
                    || who.owns(change.getUserId())) {
                continue;
            }
            found.add(new Dependent(change.getId(), change.getUsername(), change.getEntityIRI(),
                    labelOf(change)));
            // The list is capped, so more dependents than the cap may exist but are not listed.
            if (found.size() >= Limit.MAX_DEPENDENTS_SHOWN.value()) {
                break;
            }
        }
        return found;
    }

    /**
     * Si alguna entrada sigue deshecha por esta auditoría: marcada como revertida con
     * {@code auditId}, o declarada revertida por ella.
     */
    private static boolean stillUndone(List<HistoryChange> entries, String auditId) {
        for (HistoryChange entry : entries) {
            // An entry counts if it is marked reverted by exactly this audit, or if the planner
            // reports it as reverted by this audit.
            boolean entryUndone = entry.isReverted() && auditId.equals(entry.getRevertedAuditId());
            if (!entryUndone && RollbackMutationPlanner.revertedBy(entry, auditId).isEmpty()) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean newerThan(HistoryChange entry, java.time.LocalDateTime when) {
        // Any null makes this false, so a missing timestamp never blocks a redo.
        return entry != null && entry.getTimestamp() != null && when != null
                && entry.getTimestamp().isAfter(when);
    }

    /**
     * Entradas sin entidad que aun así se saben deshacer: las de tipo
     * {@link RollbackMutationPlanner.Kind#EXACT} y {@link RollbackMutationPlanner.Kind#PREFIX}.
     */
    private static boolean undoableWithoutEntity(HistoryChange entry) {
        RollbackMutationPlanner.Kind kind = RollbackMutationPlanner.kindOf(entry);
        return kind == RollbackMutationPlanner.Kind.EXACT || kind == RollbackMutationPlanner.Kind.PREFIX;
    }

    /** Filas escritas por el propio deshacer o rehacer. */
    static boolean isRollbackEntry(HistoryChange entry) {
        return RollbackWorkSupport.isRollbackEntry(entry);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** Etiqueta legible de una entrada: su etiqueta, un nombre derivado de la operación,
     *  su descripción o su IRI, en ese orden; "a change" si no hay nada. */
    public static String labelOf(HistoryChange entry) {
        if (!isBlank(entry.getEntityLabel())) {
            return entry.getEntityLabel();
        }
        String derived = nameFromOperation(entry);
        if (derived != null) {
            return derived;
        }
        if (!isBlank(entry.getDescription())) {
            return entry.getDescription();
        }
        // This is the last resort. A blank IRI gives the fixed text "a change".
        return isBlank(entry.getEntityIRI()) ? "a change" : entry.getEntityIRI();
    }

    private static String nameFromOperation(HistoryChange entry) {
        String iri = entry.getEntityIRI();
        String operation = entry.getOperationType();
        // Un IRI sintético (urn:…) no tiene un último segmento que un humano reconozca.
        if (isBlank(iri) || isBlank(operation) || iri.startsWith("urn:")) {
            return null;
        }
        int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
        // Unlike the detail view, the cut here does not require ':', so "a/b" yields "b".
        String name = cut >= 0 ? iri.substring(cut + 1) : iri;
        if (name.isBlank()) {
            return null;
        }
        // For example, "addClass" with ".../onto#Dog" gives "Add class Dog".
        String verb = operation.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase(java.util.Locale.ROOT);
        return Character.toUpperCase(verb.charAt(0)) + verb.substring(1) + " " + name;
    }
}
