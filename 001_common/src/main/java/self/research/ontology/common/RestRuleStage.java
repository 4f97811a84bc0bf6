package self.research.ontology.common;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.io.StringDocumentTarget;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.model.SWRLRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rule engine reached over HTTP. Its base URL is the system property {@value #URL_PROPERTY} or the
 * environment variable {@value #URL_VARIABLE}, read on each call; with neither set, or no answer, the
 * engine is unavailable.
 *
 * <p>{@code POST <url>/derive} takes the ontology and its rules as an OWL functional-syntax document and
 * answers the derived axioms as one; {@code GET <url>/version} answers the engine's name and version.
 */
public final class RestRuleStage implements RuleStage {

	/** System property naming the engine's base URL. */
	public static final String URL_PROPERTY = "ontocode.rule-engine.url";

	/** Environment variable naming the engine's base URL. */
	public static final String URL_VARIABLE = "ONTOCODE_RULE_ENGINE_URL";

	private static final Logger LOG = LoggerFactory.getLogger(RestRuleStage.class);

	private static final RestRuleStage SHARED = new RestRuleStage();

	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

	/** The engine's answer to {@code /version}, once it gave one. */
	private volatile String version;

	private RestRuleStage() {
	}

	/** The one stage of this process. */
	public static RestRuleStage shared() {
		return SHARED;
	}

	@Override
	public String describe() {
		Optional<String> url = url();
		if (url.isEmpty()) {
			return "rule engine not configured";
		}
		if (version == null) {
			try {
				HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url.get() + "/version"))
						.timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() == 200) {
					version = response.body().strip();
				}
			}
			catch (IOException e) {
				LOG.debug("Rule engine at {} did not answer: {}", url.get(), e.toString());
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return version != null ? version : "rule engine unavailable";
	}

	@Override
	public Optional<Set<OWLAxiom>> derive(final OWLOntology ontology, final Collection<SWRLRule> rules,
			final long timeoutMillis) {
		Optional<String> url = url();
		if (url.isEmpty()) {
			return Optional.empty();
		}
		try {
			OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
			OWLOntology document = manager.createOntology(Stream.concat(ontology.axioms(), rules.stream()));
			StringDocumentTarget text = new StringDocumentTarget();
			manager.saveOntology(document, new FunctionalSyntaxDocumentFormat(), text);
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url.get() + "/derive"))
					.timeout(Duration.ofMillis(Math.max(1L, timeoutMillis)))
					.header("Content-Type", "text/owl-functional")
					.POST(HttpRequest.BodyPublishers.ofString(text.toString())).build(),
					HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				LOG.warn("Rule engine at {} answered {}: {}", url.get(), response.statusCode(), response.body());
				return Optional.empty();
			}
			return Optional.of(manager.loadOntologyFromOntologyDocument(new StringDocumentSource(response.body()))
					.axioms().collect(Collectors.toSet()));
		}
		catch (IOException | OWLOntologyCreationException | OWLOntologyStorageException e) {
			LOG.warn("Rule engine at {} is unavailable: {}", url.get(), e.toString());
			return Optional.empty();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Optional.empty();
		}
	}

	private static Optional<String> url() {
		String url = System.getProperty(URL_PROPERTY, System.getenv(URL_VARIABLE));
		return url == null || url.isBlank() ? Optional.empty() : Optional.of(url.strip().replaceAll("/+$", ""));
	}
}
