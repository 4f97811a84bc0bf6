/*
 * Reads an ontology's statements without changing them and turns them into an OWL API ontology
 * with disabled rules removed. capture reads the revision, then the statements, then the revision
 * again, and builds only from a read whose two revisions match. The Captured record carries that
 * revision, the raw statements, the ontology, a fingerprint of all rules and the count of rules
 * left enabled.
 */
package self.research.ontology.owlEditor.service.infer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.NTriplesDocumentFormat;
import org.semanticweb.owlapi.io.StreamDocumentSource;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

import self.research.ontology.common.rules.DisabledRules;
import self.research.ontology.common.rules.OntologyRulesFingerprint;
import self.research.ontology.owlEditor.service.SparqlQueryScope;

/**
 * The non-mutating read: revision, statements, RDF->OWL API, disabled-rule handling. The revision is
 * read before and after the statement read; a mismatch retries once, then fails loud, a torn capture
 * never reaches the reasoner.
 */
public final class InferenceCapture {

    private final InferenceSource source;
    private final int maxAsserted;

    public record Captured(String revision, List<Statement> statements, OWLOntology ontology,
                           String rulesFingerprint, int enabledRules) {
    }

    public InferenceCapture(InferenceSource source, int maxAsserted) {
        this.source = source;
        this.maxAsserted = maxAsserted;
    }

    public Captured capture(SparqlQueryScope scope, String userId) {
        // At most two attempts are made; after two mismatches a CHANGED InferenceException is
        // thrown instead of returning a torn read.
        for (int attempt = 0; attempt < 2; attempt++) {
            String before = source.revision(scope, userId);
            // maxAsserted is passed to the source as its statement limit.
            List<Statement> statements = source.read(scope, maxAsserted);
            String after = source.revision(scope, userId);
            if (before.equals(after)) {
                return build(before, statements);
            }
        }
        throw new InferenceException(InferenceException.CHANGED,
                "The ontology changed while it was being read. Try again in a moment.");
    }

    private static Captured build(String revision, List<Statement> statements) {
        OWLOntology ontology = load(statements);
        // the fingerprint covers all rules, taken before the disabled ones are stripped
        String fingerprint = OntologyRulesFingerprint.of(ontology);
        DisabledRules.strip(ontology);
        // Counted after the strip, so this number can be lower than the number of rules the
        // fingerprint covers.
        int enabled = (int) ontology.axioms(AxiomType.SWRL_RULE).count();
        return new Captured(revision, statements, ontology, fingerprint, enabled);
    }

    /** Statements to an in-memory OWL ontology via N-Triples. */
    static OWLOntology load(List<Statement> statements) {
        try {
            Bytes bytes = new Bytes();
            // Serialises the statements to N-Triples in memory and parses them back through
            // OWLManager under a fixed document IRI. Any failure, including a parse error, becomes
            // an IllegalStateException carrying the cause's message.
            Rio.write(statements, bytes, RDFFormat.NTRIPLES);
            OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
            StreamDocumentSource document = new StreamDocumentSource(
                    bytes.reader(), IRI.create("urn:ontocode:inference:capture"),
                    new NTriplesDocumentFormat(), "application/n-triples");
            return manager.loadOntologyFromOntologyDocument(document);
        } catch (Exception e) {
            throw new IllegalStateException("The captured data could not be read as an ontology: " + e.getMessage(), e);
        }
    }

    /**
     * Hands the stream's own buffer and byte count to an input stream, so parsing reads the
     * written bytes without copying them.
     */
    private static final class Bytes extends ByteArrayOutputStream {
        ByteArrayInputStream reader() {
            return new ByteArrayInputStream(buf, 0, count);
        }
    }
}
