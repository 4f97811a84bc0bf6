/*
 * Runs an InferenceMaterializer over a small family ontology written in OWL functional syntax,
 * first without and then with one DL-safe SWRL rule placed at the %s. The tests check which
 * rdf:type statements appear in the Materialization, the rule-conclusion count and the
 * engine-version map. The first test also calls EqualityExpander directly on hand-built
 * ExtractedFacts.
 */
package self.research.ontology.owlEditor.service.infer;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.OWLOntology;

/** HermiT's facts of a family ontology, without and with the Adult comparison rule. */
class InferenceMaterializerTest {

    private static final String FAM = "http://example.org/fam#";

    /**
     * ann and bob are both Persons and ann has child bob, so ann falls under the Parent
     * equivalence. The ages 30 and 3 fall on either side of the rule's threshold of 18.
     */
    private static final String FAMILY = """
            Prefix(:=<http://example.org/fam#>)
            Prefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)
            Ontology(<http://example.org/fam>
            EquivalentClasses(:Parent ObjectIntersectionOf(:Person ObjectSomeValuesFrom(:hasChild :Person)))
            Declaration(Class(:Adult)) Declaration(DataProperty(:hasAge))
            ClassAssertion(:Person :ann) ClassAssertion(:Person :bob) ObjectPropertyAssertion(:hasChild :ann :bob)
            DataPropertyAssertion(:hasAge :ann "30"^^xsd:integer) DataPropertyAssertion(:hasAge :bob "3"^^xsd:integer)
            %s)""";
    /**
     * Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p). Worked through:
     * ann 30 >= 18 gives Adult(ann), and bob 3 < 18 gives nothing.
     */
    private static final String ADULTS = "DLSafeRule(Body(ClassAtom(:Person Variable(<urn:swrl#p>)) "
            + "DataPropertyAtom(:hasAge Variable(<urn:swrl#p>) Variable(<urn:swrl#a>)) BuiltInAtom("
            + "<http://www.w3.org/2003/11/swrlb#greaterThanOrEqual> Variable(<urn:swrl#a>) \"18\"^^xsd:integer)) "
            + "Head(ClassAtom(:Adult Variable(<urn:swrl#p>))))";

    private final InferenceMaterializer materializer = new InferenceMaterializer(null, 10, 1_000);

    @Test
    void withoutRulesOnlyTheReasonersFactsAreInferred() throws Exception {
        Materialization m = materializer.materialize(ontology(""), 30_000);
        assertThat(m.inferred()).contains(type("ann", "Parent")).doesNotContain(type("ann", "Adult"));
        // With no rule, nothing is counted as a rule conclusion and the version map records "none"
        // for the rule engine.
        assertThat(m.ruleConclusions()).isZero();
        assertThat(m.engineVersions()).containsEntry("ruleEngine", "none");
        // Past the equality cap a fact still stays as stated, its names first in their group or not.
        ExtractedFacts facts = new ExtractedFacts();
        // The statement uses anne, the second name of its group.
        Statement child = RdfTerms.triple(iri("bob"), iri("hasChild"), iri("anne"));
        facts.facts.add(child);
        List<IRI> names = List.of(iri("ann"), iri("anne"));
        // Every name of the group maps to the same list [ann, anne].
        names.forEach(name -> facts.namesOf.put(name, names));
        // The stated statement with anne must still be among the results.
        assertThat(new EqualityExpander(0, 10).expand(facts, new ArrayList<>()).statements()).contains(child);
    }

    @Test
    void theComparisonRuleConcludesThroughTheReasonerWithoutAnEngine() throws Exception {
        Materialization m = materializer.materialize(ontology(ADULTS), 30_000);
        // Adult comes only for ann (30 >= 18), Parent is still inferred, and a typing of ann with
        // RdfTerms.THING is not among the inferred statements.
        assertThat(m.inferred()).contains(type("ann", "Parent"), type("ann", "Adult"))
                .doesNotContain(type("bob", "Adult"), RdfTerms.triple(RdfTerms.VF.createIRI(
                        "http://example.org/fam#ann"), RDF.TYPE, RdfTerms.THING));
        // The materializer here is the same one the first test uses, yet the rule now yields
        // conclusions and the result is not partial.
        assertThat(m.ruleConclusions()).isPositive();
        assertThat(m.partial()).isFalse();
    }

    /**
     * Fills the %s in FAMILY with the given rules; an empty string leaves the ontology without
     * rules.
     */
    private static OWLOntology ontology(String rules) throws Exception {
        return OWLManager.createOWLOntologyManager()
                .loadOntologyFromOntologyDocument(new StringDocumentSource(FAMILY.formatted(rules)));
    }

    private static IRI iri(String name) {
        return RdfTerms.VF.createIRI(FAM + name);
    }

    /**
     * Builds the rdf:type statement of an individual and a class, both in the fam namespace.
     */
    private static Statement type(String individual, String type) {
        return RdfTerms.triple(RdfTerms.VF.createIRI("http://example.org/fam#" + individual), RDF.TYPE,
                RdfTerms.VF.createIRI("http://example.org/fam#" + type));
    }
}
