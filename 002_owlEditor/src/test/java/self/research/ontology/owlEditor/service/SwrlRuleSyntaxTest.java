/*
 * Checks one SwrlRuleSyntax, built from a prefix map and a fixed list of classes, properties and
 * individuals, in both directions. Parsing turns rule text into an OWL API SWRLRule and rendering
 * turns it back into text. The tests check that rendered text parses to the same rule, that
 * prefixed, bare and full-IRI names resolve to the listed entities, and that unknown names fail
 * with SwrlRuleSyntax.Invalid and a close suggestion.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLBuiltInAtom;
import org.semanticweb.owlapi.model.SWRLDataPropertyAtom;
import org.semanticweb.owlapi.model.SWRLRule;

/** Reading and writing the human-readable SWRL syntax against a small signature. */
class SwrlRuleSyntaxTest {

    /**
     * Bound to the empty prefix, so names in this namespace render bare, as in Person(?x) rather
     * than :Person(?x).
     */
    private static final String EX = "http://example.org/people#";
    /**
     * Bound to prefix "o", so knows renders as o:knows.
     */
    private static final String OTHER = "http://other.example/vocab/";
    private static final OWLDataFactory DF = OWLManager.getOWLDataFactory();

    /**
     * The odd individual names test when a bare name can stand: the last round-trip text keeps
     * 2ndPlace and true_blue bare but writes 42 as a full IRI in angle brackets. urn:x:Thing falls
     * under no prefix, so it always appears bracketed.
     */
    private final SwrlRuleSyntax syntax = new SwrlRuleSyntax(Map.of("", EX, "o", OTHER), List.of(
            DF.getOWLClass(IRI.create(EX + "Person")), DF.getOWLClass(IRI.create(EX + "Adult")),
            DF.getOWLDataProperty(IRI.create(EX + "hasAge")), DF.getOWLDataProperty(IRI.create(EX + "nickname")),
            DF.getOWLObjectProperty(IRI.create(OTHER + "knows")),
            DF.getOWLNamedIndividual(IRI.create(EX + "alice")), DF.getOWLNamedIndividual(IRI.create(EX + "2ndPlace")),
            DF.getOWLNamedIndividual(IRI.create(EX + "true_blue")), DF.getOWLNamedIndividual(IRI.create(EX + "42")),
            DF.getOWLClass(IRI.create("urn:x:Thing"))));

    @Test
    void renderedRulesReadBackToTheSameRule() throws Exception {
        // Each text must come back character for character. Together they fix the separators " ^ "
        // and " -> ", escaped quotes inside a string, a typed literal, a language tag, decimal and
        // negative numbers, sameAs, differentFrom and a datatype atom.
        String[] texts = {
                "Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p)",
                "Person(?p) ^ o:knows(?p, alice) ^ nickname(?p, \"Al \\\"the\\\" Pal\") -> <urn:x:Thing>(?p)",
                "hasAge(?p, \"42\"^^xsd:int) ^ swrlb:add(?b, 2.5, -1) ^ nickname(?p, \"Bob\"@en)"
                        + " -> sameAs(?p, alice) ^ differentFrom(alice, ?q) ^ xsd:boolean(true)",
                "Person(?p) -> o:knows(?p, 2ndPlace) ^ o:knows(?p, true_blue) ^ o:knows(?p, <" + EX + "42>)",
        };
        for (String text : texts) {
            SWRLRule rule = syntax.parse(text);
            // The first check pins the exact spelling. The second pins structural equality after a
            // second parse, so a render that only looks right still fails.
            assertThat(syntax.render(rule)).isEqualTo(text);
            assertThat(syntax.parse(syntax.render(rule))).isEqualTo(rule);
        }
    }

    @Test
    void namesResolveToFullIris() throws Exception {
        // A full IRI, an explicit empty prefix and missing spaces all parse. The expected
        // rendering below shows they normalise to the short names and the standard spacing.
        SWRLRule rule = syntax.parse("<" + EX + "Person>(?x)^:hasAge(?x,18)->o:knows(?x, ?y)");
        List<SWRLAtom> body = rule.body().toList();
        // The literal 18 as second argument of hasAge gives a data property atom, because hasAge
        // is a data property in the signature.
        assertThat(body.get(1)).isInstanceOf(SWRLDataPropertyAtom.class);
        assertThat(((SWRLDataPropertyAtom) body.get(1)).getPredicate().asOWLDataProperty().getIRI().toString())
                .isEqualTo(EX + "hasAge");
        assertThat(syntax.render(rule)).isEqualTo("Person(?x) ^ hasAge(?x, 18) -> o:knows(?x, ?y)");
        // The swrlb prefix resolves although the constructor's map does not contain it.
        SWRLRule builtIn = syntax.parse("swrlb:equal(?x, 1) -> Adult(?x)");
        assertThat(((SWRLBuiltInAtom) builtIn.body().findFirst().orElseThrow()).getPredicate().toString())
                .isEqualTo("http://www.w3.org/2003/11/swrlb#equal");
    }

    @Test
    void unknownNamesSuggestCloseOnes() {
        // Both 'person' and 'Adlt' are unknown, but only 'person' is reported, with one suggestion
        // that differs from it only in case.
        assertThatThrownBy(() -> syntax.parse("person(?p) -> Adlt(?p)"))
                .isInstanceOfSatisfying(SwrlRuleSyntax.Invalid.class, e -> {
                    assertThat(e.getMessage()).isEqualTo("Unknown class or property 'person'");
                    assertThat(e.suggestions()).containsExactly("Did you mean 'Person'?");
                });
        // The suggestion keeps the prefixed form the user typed.
        assertThatThrownBy(() -> syntax.parse("Person(?p) -> o:knowz(?p, alice)"))
                .isInstanceOfSatisfying(SwrlRuleSyntax.Invalid.class, e -> {
                    assertThat(e.getMessage()).isEqualTo("Unknown class or property 'o:knowz'");
                    assertThat(e.suggestions()).containsExactly("Did you mean 'o:knows'?");
                });
        // Two atoms with no arrow between them fail with a message about the missing '->'.
        assertThatThrownBy(() -> syntax.parse("Person(?p) Adult(?p)"))
                .hasMessageStartingWith("Expected '->' between the body and the head");
    }
}
