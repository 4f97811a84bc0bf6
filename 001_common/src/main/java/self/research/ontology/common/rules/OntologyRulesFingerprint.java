package self.research.ontology.common.rules;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLObject;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

/** A fingerprint of an ontology's SWRL rules, annotations included, that does not depend on their order. */
public final class OntologyRulesFingerprint {

	/** The fingerprint of an ontology without rules. */
	public static final String NONE = "none";

	private OntologyRulesFingerprint() {
	}

	/** The SHA-256 of the ontology's rules, in hex, or {@link #NONE} when it has none. */
	public static String of(final OWLOntology ontology) {
		String rules = ontology.axioms(AxiomType.SWRL_RULE).map(OntologyRulesFingerprint::canonical).sorted()
				.collect(Collectors.joining("\n"));
		if (rules.isEmpty()) {
			return NONE;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(rules.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	private static String canonical(final SWRLRule rule) {
		return sorted(rule.annotationsAsList().stream()) + "|" + sorted(rule.body()) + "|" + sorted(rule.head());
	}

	private static String sorted(final Stream<? extends OWLObject> parts) {
		return parts.map(Object::toString).sorted().collect(Collectors.joining("\u0001"));
	}
}
