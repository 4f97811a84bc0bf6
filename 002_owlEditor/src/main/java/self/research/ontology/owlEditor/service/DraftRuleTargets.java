/*
 * Supplies RuleMigrationService with the private drafts to update, and adds SWRL rules to each
 * draft and to its publish baseline. readyDraftUsers selects the users whose draft copy is READY.
 * addToDraft sends the rules as a SPARQL INSERT DATA update through the mutation service.
 * addToBaseline loads the stored baseline RDF, adds only the rules it lacks, and writes it back as
 * RDF/XML. The mutation and publish-merge services are injected with @Lazy, so Spring hands over a
 * proxy and resolves the real bean on first use.
 */
package self.research.ontology.owlEditor.service;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentTarget;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.SetOntologyID;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.util.OwlAxiomSparqlWriter;

/** Applies SWRL migration additions to private drafts and to their publish baselines. */
@Component
public class DraftRuleTargets implements RuleMigrationService.DraftTargets {

    private final DraftSessionRepository sessionRepository;
    private final OntologyMutationService mutationService;
    private final DraftPublishMergeService publishMergeService;
    private final OntologyMergeService mergeService;

    public DraftRuleTargets(DraftSessionRepository sessionRepository,
                            @Lazy
                            OntologyMutationService mutationService,
                            @Lazy
                            DraftPublishMergeService publishMergeService,
                            OntologyMergeService mergeService) {
        this.sessionRepository = sessionRepository;
        this.mutationService = mutationService;
        this.publishMergeService = publishMergeService;
        this.mergeService = mergeService;
    }

    @Override
    public List<String> readyDraftUsers(String projectId) {
        // Sessions with a null user id are dropped along with snapshot sessions. A user with
        // several ready sessions would appear once per session, since nothing removes duplicates.
        return sessionRepository.findByProjectId(projectId).stream()
                .filter(session -> session.getCopyStatus() == DraftCopyStatus.READY)
                .map(DraftSession::getUserId)
                // Skip internal pull-request snapshot sessions.
                .filter(userId -> userId != null && !userId.startsWith("pr-snapshot-"))
                .toList();
    }

    @Override
    public void addToDraft(String projectId, String userId, Set<SWRLRule> axioms) throws Exception {
        // The rule set is turned into INSERT DATA text by OwlAxiomSparqlWriter and applied for
        // this user's id.
        mutationService.applyRawUpdate(projectId, OwlAxiomSparqlWriter.toInsertData(axioms), true, userId);
    }

    @Override
    public void addToBaseline(String projectId, String userId, Set<SWRLRule> axioms) throws Exception {
        Optional<String> baseline = publishMergeService.baselineOf(projectId, userId);
        // A user without a stored baseline has nothing to update, so the method returns without
        // error.
        if (baseline.isEmpty()) {
            return;
        }
        OWLOntology ontology = mergeService.loadOntologyFromRdf(baseline.get());
        boolean changed = false;
        for (SWRLRule rule : axioms) {
            if (!ontology.containsAxiom(rule)) {
                ontology.getOWLOntologyManager().addAxiom(ontology, rule);
                changed = true;
            }
        }
        // When every rule was already in the baseline, the stored baseline is not rewritten.
        if (!changed) {
            return;
        }
        // The ontology ID is set to the value headerOf computes from the loaded ontology before it
        // is serialized to RDF/XML and stored as the new baseline.
        ontology.getOWLOntologyManager().applyChange(new SetOntologyID(ontology, mergeService.headerOf(ontology)));
        StringDocumentTarget target = new StringDocumentTarget();
        ontology.getOWLOntologyManager().saveOntology(ontology, new RDFXMLDocumentFormat(), target);
        publishMergeService.writeBaselineFor(projectId, userId, target.toString());
    }
}
