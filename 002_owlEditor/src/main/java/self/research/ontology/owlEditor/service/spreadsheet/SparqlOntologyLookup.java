/*
 * Answers questions about ontology entities (by IRI, by rdfs:label and by short local name) with
 * SPARQL SELECT queries against one project's dataset, and caches each answer for the life of the
 * instance. The constructor reads the project prefixes first, because the default namespace is
 * taken from them before the query fallback runs. Short-name and label lookups both end in byIri,
 * so their results carry the same kinds and data range as a direct IRI lookup. Query failures are
 * logged and turn into empty answers, and those empty answers are cached like any other.
 */
package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import self.research.ontology.owlEditor.service.SparqlDatasetService;
import self.research.ontology.owlEditor.service.spreadsheet.rule.EntityKind;

/**
 * {@link OntologyLookup} backed by the project's SPARQL dataset.
 *
 * <p>Every lookup degrades to "unknown" on error, so conversion can proceed against an empty
 * ontology.
 */
public final class SparqlOntologyLookup implements OntologyLookup {

    private static final Logger log = LoggerFactory.getLogger(SparqlOntologyLookup.class);
    /**
     * Namespace strings used to classify rdf:type values in addKind and to spot XSD ranges by
     * prefix, with no query involved.
     */
    private static final String OWL = "http://www.w3.org/2002/07/owl#";
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    /**
     * Prepended to every query; there is no xsd prefix because XSD ranges are only compared as
     * plain strings in Java.
     */
    private static final String PREFIXES =
            "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"
                    + "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
                    + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n";
    /**
     * Both owl:Class and rdfs:Class map to CLASS; any type not listed here is handled by the
     * namespace rule in addKind.
     */
    private static final Map<String, EntityKind> TYPE_KINDS = Map.of(
            OWL + "Class", EntityKind.CLASS,
            RDFS + "Class", EntityKind.CLASS,
            OWL + "ObjectProperty", EntityKind.OBJECT_PROPERTY,
            OWL + "DatatypeProperty", EntityKind.DATA_PROPERTY,
            OWL + "AnnotationProperty", EntityKind.ANNOTATION_PROPERTY,
            RDFS + "Datatype", EntityKind.DATATYPE,
            OWL + "NamedIndividual", EntityKind.INDIVIDUAL);

    private final SparqlDatasetService dataset;
    private final String projectId;
    private final Map<String, String> prefixes;
    private final String defaultNamespace;
    /**
     * Holds Optional.empty() for misses as well, so an unknown or failed IRI is queried only once
     * per instance.
     */
    private final Map<String, Optional<KnownEntity>> byIri = new HashMap<>();
    /**
     * Keyed by the exact label text as given, so labels that differ only in case or spacing are
     * cached separately.
     */
    private final Map<String, List<KnownEntity>> byLabel = new HashMap<>();

    public SparqlOntologyLookup(SparqlDatasetService dataset, String projectId) {
        this.dataset = dataset;
        this.projectId = projectId;
        this.prefixes = loadPrefixes();
        this.defaultNamespace = resolveDefaultNamespace();
    }

    @Override
    public String defaultNamespace() {
        return defaultNamespace;
    }

    @Override
    public Map<String, String> prefixes() {
        return prefixes;
    }

    @Override
    public Optional<KnownEntity> byIri(String iri) {
        // An IRI rejected here returns empty without being cached and without reaching the query
        // text, where it is inserted between angle brackets.
        if (!AxiomGenerator.isSafeIri(iri)) {
            return Optional.empty();
        }
        return byIri.computeIfAbsent(iri, this::queryIri);
    }

    @Override
    public List<KnownEntity> byLabel(String label) {
        if (label == null || label.isBlank()) {
            return List.of();
        }
        return byLabel.computeIfAbsent(label, this::queryLabel);
    }

    /**
     * Allowed characters are letters, digits, '_', '.' and '-'; a name with any other character
     * returns an empty list before the index is built.
     */
    private static final Pattern SHORT_NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");
    /**
     * Stays null until the first byShortName call, which fills it with a single query.
     */
    private Map<String, List<String>> shortNames;

    @Override
    public List<KnownEntity> byShortName(String name) {
        if (name == null || !SHORT_NAME.matcher(name).matches()) {
            return List.of();
        }
        List<String> iris = shortNameIndex().getOrDefault(name, List.of());
        List<KnownEntity> result = new java.util.ArrayList<>(iris.size());
        for (String iri : iris) {
            // IRIs that byIri cannot resolve are skipped, so the result can be shorter than the
            // index entry.
            byIri(iri).ifPresent(result::add);
        }
        return result;
    }

    /** short-name → declared entity IRIs, built once via a single scan. */
    private Map<String, List<String>> shortNameIndex() {
        if (shortNames != null) {
            return shortNames;
        }
        // Matches any subject typed with one of the declared-entity vocabulary types that is an
        // IRI; blank nodes are filtered out.
        String query = PREFIXES + """
                SELECT DISTINCT ?s WHERE {
                  VALUES ?t { owl:Class rdfs:Class owl:ObjectProperty owl:DatatypeProperty
                              owl:AnnotationProperty owl:NamedIndividual rdfs:Datatype }
                  ?s rdf:type ?t .
                  FILTER(isIRI(?s))
                }
                """;
        Map<String, List<String>> index = new HashMap<>();
        try (TupleQueryResult rs = dataset.execSelect(projectId, query)) {
            while (rs.hasNext()) {
                String iri = rs.next().getValue("s").stringValue();
                int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
                // IRIs with no separator (cut = -1) or ending in one (cut = length - 1) have no
                // local name and are left out of the index.
                if (cut >= 0 && cut < iri.length() - 1) {
                    // The same local name in different namespaces collects several IRIs under one
                    // key.
                    index.computeIfAbsent(iri.substring(cut + 1), k -> new java.util.ArrayList<>()).add(iri);
                }
            }
        } catch (Exception e) {
            log.warn("[SpreadsheetImport] Short-name index failed for project {}: {}", projectId,
                    e.getMessage());
        }
        // After a failure the partial or empty index is stored and never rebuilt for this
        // instance.
        shortNames = index;
        return shortNames;
    }

    private Optional<KnownEntity> queryIri(String iri) {
        // UNION instead of an OPTIONAL join, so several types and ranges don't multiply rows.
        String query = PREFIXES + """
                SELECT ?type ?range WHERE {
                  { <%s> rdf:type ?type }
                  UNION
                  { <%s> rdfs:range ?range . FILTER(isIRI(?range)) }
                }
                """.formatted(iri, iri);
        Set<EntityKind> kinds = EnumSet.noneOf(EntityKind.class);
        String range = null;
        try (TupleQueryResult rs = dataset.execSelect(projectId, query)) {
            while (rs.hasNext()) {
                BindingSet row = rs.next();
                // Each UNION row binds either type or range, never both, so both checks are needed
                // for every row.
                if (row.hasBinding("type")) {
                    addKind(kinds, row.getValue("type").stringValue());
                }
                if (row.hasBinding("range")) {
                    String rangeIri = row.getValue("range").stringValue();
                    // An XSD range always wins over a class range (it decides literal vs link).
                    if (range == null || rangeIri.startsWith(XSD)) {
                        // For ranges ex:Thing then xsd:string the result is xsd:string; with two
                        // XSD ranges the last one read is kept.
                        range = rangeIri;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[SpreadsheetImport] Entity lookup failed for {} in project {}: {}", iri, projectId, e.getMessage());
        }
        // Also reached when the query failed or only unmapped vocabulary types were found.
        if (kinds.isEmpty()) {
            return Optional.empty();
        }
        // A range is reported only for data properties; for every other kind the range field is
        // null.
        return Optional.of(new KnownEntity(iri, Set.copyOf(kinds),
                kinds.contains(EntityKind.DATA_PROPERTY) ? range : null));
    }

    private List<KnownEntity> queryLabel(String label) {
        // Comparing STR(?l) ignores language tags and datatypes on the label. The LIMIT caps rows
        // rather than subjects, so subjects with many types use up more of the 200.
        String query = PREFIXES + """
                SELECT ?s ?type WHERE {
                  ?s rdfs:label ?l .
                  FILTER(isIRI(?s) && STR(?l) = %s)
                  OPTIONAL { ?s rdf:type ?type }
                } LIMIT 200
                """.formatted(sparqlString(label));
        // A subject may have several rdf:type values; collect all of its kinds.
        Map<String, Set<EntityKind>> kindsBySubject = new HashMap<>();
        try (TupleQueryResult rs = dataset.execSelect(projectId, query)) {
            while (rs.hasNext()) {
                BindingSet row = rs.next();
                String s = row.getValue("s").stringValue();
                Set<EntityKind> kinds = kindsBySubject.computeIfAbsent(s,
                        k -> EnumSet.noneOf(EntityKind.class));
                // A subject without any rdf:type still gets an entry, with an empty kind set.
                if (row.hasBinding("type")) {
                    addKind(kinds, row.getValue("type").stringValue());
                }
            }
        } catch (Exception e) {
            log.warn("[SpreadsheetImport] Label lookup failed for '{}' in project {}: {}", label, projectId, e.getMessage());
        }
        List<KnownEntity> result = new java.util.ArrayList<>();
        kindsBySubject.forEach((iri, subjectKinds) -> {
            // Subjects with no recognised kind are dropped from the result.
            if (!subjectKinds.isEmpty()) {
                // The full byIri answer is preferred because it includes the data range; the kinds
                // found by the label query are used only when byIri returns empty.
                result.add(byIri(iri).orElse(new KnownEntity(iri, Set.copyOf(subjectKinds), null)));
            }
        });
        return List.copyOf(result);
    }

    private static void addKind(Set<EntityKind> kinds, String type) {
        // Mapped types add their kind. Any other type in the OWL, RDF or RDFS namespace (for
        // example owl:Ontology) adds nothing.
        EntityKind kind = TYPE_KINDS.get(type);
        if (kind != null) {
            kinds.add(kind);
        } else if (!type.startsWith(OWL) && !type.startsWith(RDF) && !type.startsWith(RDFS)) {
            // Non-vocabulary type (e.g. a domain class) — treat as individual instance.
            kinds.add(EntityKind.INDIVIDUAL);
        }
    }

    private Map<String, String> loadPrefixes() {
        Map<String, String> result = new HashMap<>();
        try {
            // Entries with a null prefix, a null namespace or a namespace rejected by isSafeIri
            // are skipped.
            dataset.getPrefixes(projectId).forEach((prefix, ns) -> {
                if (prefix != null && ns != null && AxiomGenerator.isSafeIri(ns)) {
                    // Strip a trailing ':' from the key (":" becomes the "" default prefix).
                    String key = prefix.endsWith(":")
                            ? prefix.substring(0, prefix.length() - 1) : prefix;
                    // For example, "ex:" is stored as "ex", and ":" is stored as "", which
                    // resolveDefaultNamespace reads.
                    result.put(key, ns);
                }
            });
        } catch (Exception e) {
            log.warn("[SpreadsheetImport] Could not read prefixes for project {}: {}", projectId, e.getMessage());
        }
        // Returns an empty immutable map when the prefixes could not be read.
        return Map.copyOf(result);
    }

    private String resolveDefaultNamespace() {
        String ns = prefixes.get("");
        if (ns != null && !ns.isBlank()) {
            return ns;
        }
        // Fallback used when no usable default prefix exists: the first owl:Ontology IRI found.
        String query = PREFIXES + "SELECT ?o WHERE { ?o a owl:Ontology . FILTER(isIRI(?o)) } LIMIT 1";
        try (TupleQueryResult rs = dataset.execSelect(projectId, query)) {
            if (rs.hasNext()) {
                String iri = rs.next().getValue("o").stringValue();
                if (AxiomGenerator.isSafeIri(iri)) {
                    return iri.endsWith("#") || iri.endsWith("/") ? iri : iri + "#";
                }
            }
        } catch (Exception e) {
            log.warn("[SpreadsheetImport] Could not read the ontology IRI for project {}: {}", projectId, e.getMessage());
        }
        // Null means no default namespace could be found by either route.
        return null;
    }

    private static String sparqlString(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. For example, He said "hi" becomes "He said \"hi\"".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
