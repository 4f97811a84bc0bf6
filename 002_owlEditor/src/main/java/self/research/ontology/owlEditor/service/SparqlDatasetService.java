package self.research.ontology.owlEditor.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.IteratingGraphQueryResult;
import org.eclipse.rdf4j.query.impl.MutableTupleQueryResult;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.sparql.SPARQLConnection;
import org.eclipse.rdf4j.repository.sparql.SPARQLRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DraftCopyStatus;
import self.research.ontology.owlEditor.model.DraftSession;
import self.research.ontology.owlEditor.repository.DraftSessionRepository;
import self.research.ontology.owlEditor.util.SparqlSafety;

/**
 * The one Fuseki dataset that holds every project: each project's public ontology in its main
 * graph, each user's draft of it in a draft graph beside it.
 *
 * <p>Reads go through one shared RDF4J {@link SPARQLRepository} in quad mode, so statements
 * keep their graph; whole graphs are replaced through the graph store.
 */
@Service
@Slf4j
public class SparqlDatasetService {

    /** A project's main graph: this prefix and the URL-encoded project id. */
    public static final String PROJECT_GRAPH_PREFIX = "http://graph-store.example/project/";

    /** A draft graph: this prefix, the URL-encoded project id, {@code /}, the URL-encoded user
     *  id or snapshot key. Never under {@link #PROJECT_GRAPH_PREFIX}. */
    public static final String DRAFT_GRAPH_PREFIX = "http://graph-store.example/draft/";

    /** The repository a project is read and written through, and its main graph. */
    public record ProjectGraphTarget(Repository repository, String graphUri) {}

    /**
     * One repository serves every project. The graph IRI, not the repository, picks the project.
     */
    private final SPARQLRepository repository;
    private final String dataUrl;
    private final DraftSessionRepository sessions;
    private final ObjectProvider<StorageManager> storage;
    /**
     * Whole-graph replacement goes over the graph store protocol with this client, outside RDF4J.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    /** A draft never written since start reads as the start time, so stamps keep rising across restarts. */
    private final long startStamp = System.currentTimeMillis();
    private final Map<String, AtomicLong> draftWriteStamps = new ConcurrentHashMap<>();

    /** The prefixes of the document last loaded into each project. */
    private final Map<String, Map<String, String>> loadedPrefixes = new ConcurrentHashMap<>();

    public SparqlDatasetService(
            @Value("${ontocode.fuseki.query-url:http://127.0.0.1:3030/ontocode/query}") String queryUrl,
            @Value("${ontocode.fuseki.update-url:http://127.0.0.1:3030/ontocode/update}") String updateUrl,
            @Value("${ontocode.fuseki.data-url:http://127.0.0.1:3030/ontocode/data}") String dataUrl,
            DraftSessionRepository sessions,
            ObjectProvider<StorageManager> storage) {
        // Initialised once here. getConnection also initialises if needed.
        this.repository = new GraphKeepingRepository(queryUrl, updateUrl);
        this.repository.init();
        this.dataUrl = dataUrl;
        this.sessions = sessions;
        this.storage = storage;
    }

    @PreDestroy
    void shutDown() {
        repository.shutDown();
    }

    public Repository getRepository() {
        return repository;
    }

    /** Every project lives in the one dataset. */
    public Repository getRepository(String projectId) {
        // projectId is unused because every project shares the one repository.
        return repository;
    }

    public ProjectGraphTarget graphTarget(String projectId) {
        return new ProjectGraphTarget(repository, mainGraphUri(projectId));
    }

    public static String mainGraphUri(String projectId) {
        // Encoding keeps an id with "/" or "#" from forming another graph's IRI: "a/b" becomes
        // "a%2Fb".
        return PROJECT_GRAPH_PREFIX + encode(projectId);
    }

    /** The draft graph of a user, or of a snapshot key such as {@code pr-snapshot-...}. */
    public String getDraftGraphUri(String projectId, String userOrKey) {
        // Both ids are encoded, so the "/" between them cannot be faked. Project "a/b" with user
        // "c" gives ".../draft/a%2Fb/c", not ".../draft/a/b/c".
        return DRAFT_GRAPH_PREFIX + encode(projectId) + "/" + encode(userOrKey);
    }

    /** The draft's write stamp: it only goes up, and moves on with each write into the draft. */
    public long getDraftWriteStamp(String projectId, String userId) {
        AtomicLong stamp = draftWriteStamps.get(stampKey(projectId, userId));
        // A draft with no write since start reads as startStamp.
        return stamp == null ? startStamp : stamp.get();
    }

    /** Moves the draft's write stamp on; called on every write into a draft graph. */
    public long markDraftWrite(String projectId, String userId) {
        // The stamp rises by at least 1 even within one millisecond or when the clock steps back.
        // For example, previous 1000 with now 1000 gives 1001; previous 1000 with now 5000 gives
        // 5000.
        return draftWriteStamps.computeIfAbsent(stampKey(projectId, userId), key -> new AtomicLong(startStamp))
                .updateAndGet(previous -> Math.max(previous + 1, System.currentTimeMillis()));
    }

    /**
     * What the current caller ({@link SparqlQueryContext}) reads of the project: its graph, and
     * their draft after it only when they asked for the draft and its copy is ready.
     */
    public SparqlQueryScope resolveUserQueryScope(String projectId) {
        String main = mainGraphUri(projectId);
        // The draft graph is listed after the main graph, and only a READY draft is added.
        return readyDraft(projectId)
                .map(session -> new SparqlQueryScope(projectId,
                        List.of(main, getDraftGraphUri(projectId, session.getUserId())), true))
                .orElseGet(() -> new SparqlQueryScope(projectId, List.of(main), false));
    }

    /** A SELECT over the caller's scope of the project, read in full so it outlives the connection. */
    public TupleQueryResult execSelect(String projectId, String query) {
        return select(resolveUserQueryScope(projectId).graphs(), query);
    }

    /** A SELECT whose default graph is the union of {@code graphs}, read in full. */
    public TupleQueryResult select(List<String> graphs, String query) {
        try (RepositoryConnection connection = connection()) {
            TupleQuery tuple = connection.prepareTupleQuery(query);
            tuple.setDataset(dataset(graphs));
            try (TupleQueryResult result = tuple.evaluate()) {
                // The rows are copied into memory so the result stays usable after the connection
                // closes. Large results are held whole.
                return new MutableTupleQueryResult(result);
            }
        }
    }

    /** An ASK over the project's own graph only, whatever graphs the query names. */
    public boolean execAsk(String projectId, String query) {
        try (RepositoryConnection connection = connection()) {
            BooleanQuery ask = connection.prepareBooleanQuery(query);
            // Only the main graph is queried here, never the caller's draft.
            ask.setDataset(dataset(List.of(mainGraphUri(projectId))));
            return ask.evaluate();
        }
    }

    /** Every triple of the project's graph; closing the result closes its connection. */
    public GraphQueryResult execConstructAll(String projectId) {
        RepositoryConnection connection = connection();
        try {
            GraphQueryResult result = connection.prepareGraphQuery(constructAll(mainGraphUri(projectId))).evaluate();
            // Closing the returned result closes the connection, so callers must always close it.
            return new IteratingGraphQueryResult(result.getNamespaces(), (CloseableIteration<Statement>) result) {
                @Override
                protected void handleClose() {
                    try {
                        super.handleClose();
                    } finally {
                        connection.close();
                    }
                }
            };
        } catch (RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    /** One of the project's graphs (its own or a draft of it), serialised. */
    public String exportNamedGraph(String projectId, String graphUri, RDFFormat format) {
        // Draft graphs must start with the project's prefix plus "/". Project "a" therefore cannot
        // export ".../draft/ab/u".
        if (!graphUri.equals(mainGraphUri(projectId))
                && !SparqlSafety.safeIri(graphUri).startsWith(DRAFT_GRAPH_PREFIX + encode(projectId) + "/")) {
            throw new IllegalArgumentException("Not a graph of project " + projectId + ": " + graphUri);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeGraph(projectId, graphUri, format, out);
        // The serialised graph is buffered whole in memory and decoded as UTF-8.
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The project's own graph, serialised to {@code out}. */
    public void exportDatasetToStream(String projectId, RDFFormat format, OutputStream out) {
        writeGraph(projectId, mainGraphUri(projectId), format, out);
    }

    /**
     * Makes the draft graph of {@code toUserOrKey} a copy of the draft of {@code fromUserOrKey},
     * or of the project's own graph when that is null. An empty source leaves an empty copy.
     */
    public void copyDraftGraph(String projectId, String fromUserOrKey, String toUserOrKey) {
        String from = fromUserOrKey == null ? mainGraphUri(projectId) : getDraftGraphUri(projectId, fromUserOrKey);
        String to = getDraftGraphUri(projectId, toUserOrKey);
        // Copying a graph onto itself would drop the source first and leave it empty.
        if (from.equals(to)) {
            return;
        }
        // SILENT keeps a missing graph from failing the update. A missing source leaves an empty
        // target.
        update("DROP SILENT GRAPH <" + to + "> ;\nCOPY SILENT <" + from + "> TO <" + to + ">");
        // The stamp and version move after the write, so readers never see a new stamp on old
        // data.
        draftReplaced(projectId, toUserOrKey);
    }

    /** Drops the draft graph of a user or snapshot key. */
    public void clearDraftGraph(String projectId, String userOrKey) {
        update("DROP SILENT GRAPH <" + getDraftGraphUri(projectId, userOrKey) + ">");
        // Dropping a draft also counts as a write into it.
        draftReplaced(projectId, userOrKey);
    }

    /** Replaces the project's own graph with {@code model} in one graph-store PUT. */
    public void replaceMainGraph(String projectId, Model model) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The whole model is serialised to N-Triples in memory before the PUT.
        Rio.write(model, body, RDFFormat.NTRIPLES);
        // A PUT to the data URL with ?graph= replaces that one graph. The graph IRI is URL-encoded
        // as a parameter.
        HttpRequest request = HttpRequest.newBuilder(URI.create(dataUrl + "?graph="
                        + URLEncoder.encode(mainGraphUri(projectId), StandardCharsets.UTF_8)))
                .header("Content-Type", RDFFormat.NTRIPLES.getDefaultMIMEType())
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 2xx fails, with the store's reply in the message.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("The triple store refused the graph of project " + projectId
                        + " (" + response.statusCode() + "): " + response.body());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored. InterruptedIOException keeps the method within its
            // IOException contract.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while storing the graph of project " + projectId);
        }
        log.info("[FUSEKI] Stored {} triples in the graph of project {}", model.size(), projectId);
    }

    /** Keeps the prefixes of the document just loaded into the project. */
    public void rememberPrefixes(String projectId, Collection<Namespace> namespaces) {
        Map<String, String> prefixes = new LinkedHashMap<>();
        namespaces.forEach(ns -> prefixes.put(ns.getPrefix(), ns.getName()));
        // Each load replaces the previous load's prefixes and is stored as an immutable copy.
        loadedPrefixes.put(projectId, Map.copyOf(prefixes));
    }

    /**
     * Prefix → namespace of the ontology the caller reads: their ready draft's own prefixes when
     * it has some, else the standard ones overridden by those of the document last loaded.
     */
    public Map<String, String> getPrefixes(String projectId) {
        Optional<Map<String, String>> draft = readyDraft(projectId)
                .map(DraftSession::getPrefixes).filter(prefixes -> !prefixes.isEmpty());
        return draft.orElseGet(() -> projectPrefixes(projectId));
    }

    /** The standard prefixes overridden by those of the document last loaded into the project. */
    Map<String, String> projectPrefixes(String projectId) {
        // This copies the standard prefixes so they stay unchanged. Loaded prefixes override the
        // same names.
        Map<String, String> prefixes = new LinkedHashMap<>(OntologyMetadataService.STANDARD_PREFIXES);
        prefixes.putAll(loadedPrefixes.getOrDefault(projectId, Map.of()));
        return prefixes;
    }

    /** The caller's draft session, when they asked for their draft and its copy is ready. */
    private Optional<DraftSession> readyDraft(String projectId) {
        String userId = SparqlQueryContext.getUserId();
        // Without a user, or without a request for the draft, only the main graph is read.
        if (!SparqlQueryContext.wantsDraft() || userId == null || userId.isBlank()) {
            return Optional.empty();
        }
        return readyDraft(projectId, userId);
    }

    /** {@code userId}'s draft session of the project, when its copy is ready. */
    public Optional<DraftSession> readyDraft(String projectId, String userId) {
        return sessions.findByProjectIdAndUserId(projectId, userId)
                .filter(session -> session.getCopyStatus() == DraftCopyStatus.READY);
    }

    private void writeGraph(String projectId, String graphUri, RDFFormat format, OutputStream out) {
        try (RepositoryConnection connection = connection()) {
            Model model = QueryResults.asModel(connection.prepareGraphQuery(constructAll(graphUri)).evaluate());
            // Known prefixes are set first, so only namespaces still without a prefix are numbered
            // below.
            projectPrefixes(projectId).forEach(model::setNamespace);
            // RDF/XML puts a predicate of an unnamed namespace under a default namespace of its own,
            // which readers take for the project's: each such namespace gets a prefix instead
            List<String> unnamed = model.predicates().stream().map(IRI::getNamespace).distinct()
                    .filter(ns -> model.getNamespaces().stream().noneMatch(known -> known.getName().equals(ns)))
                    .toList();
            // Unnamed namespaces are numbered ns1, ns2, … in the order their predicates are first
            // met.
            for (int i = 0; i < unnamed.size(); i++) {
                model.setNamespace("ns" + (i + 1), unnamed.get(i));
            }
            Rio.write(model, out, format);
        }
    }

    private void draftReplaced(String projectId, String userOrKey) {
        markDraftWrite(projectId, userOrKey);
        // StorageManager may be absent. Then only the write stamp moves.
        StorageManager files = storage.getIfAvailable();
        if (files != null) {
            files.bumpDraftGraphVersion(projectId, userOrKey);
        }
    }

    private void update(String sparql) {
        try (RepositoryConnection connection = repository.getConnection()) {
            connection.prepareUpdate(sparql).execute();
        }
    }

    private RepositoryConnection connection() {
        return TolerantRdfParsing.apply(repository.getConnection());
    }

    static SimpleDataset dataset(List<String> graphs) {
        ValueFactory vf = SimpleValueFactory.getInstance();
        SimpleDataset dataset = new SimpleDataset();
        for (String graph : graphs) {
            // Each graph is added as both default and named, so plain patterns read their union
            // and GRAPH patterns still find each graph.
            dataset.addDefaultGraph(vf.createIRI(graph));
            dataset.addNamedGraph(vf.createIRI(graph));
        }
        return dataset;
    }

    private static String constructAll(String graphUri) {
        return "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH <" + graphUri + "> { ?s ?p ?o } }";
    }

    private static String stampKey(String projectId, String userId) {
        // A newline separates project and user in one map key.
        return projectId + "\n" + userId;
    }

    /**
     * RDF4J's quad mode asks for the statements of given graphs by naming them the default graph,
     * which Fuseki merges: every statement came back without its graph. Here they are read as
     * named graphs, so each statement keeps its own.
     */
    private static final class GraphKeepingRepository extends SPARQLRepository {

        GraphKeepingRepository(String queryUrl, String updateUrl) {
            super(queryUrl, updateUrl);
            // Quad mode makes statements carry their graph as context.
            enableQuadMode(true);
        }

        @Override
        public RepositoryConnection getConnection() {
            // This initialises on demand in case a connection is asked for before init.
            if (!isInitialized()) {
                init();
            }
            return new SPARQLConnection(this, createSPARQLProtocolSession(), true) {
                @Override
                public RepositoryResult<Statement> getStatements(Resource subj, IRI pred, org.eclipse.rdf4j.model.Value obj,
                                                                 boolean includeInferred, Resource... contexts) {
                    // The plain path is kept when no graphs are named, when a context is not an
                    // IRI, or when a blank node is bound. A blank node written into a query would
                    // not match the stored node.
                    if (contexts.length == 0 || !Arrays.stream(contexts).allMatch(c -> c instanceof IRI)
                            || subj instanceof BNode || obj instanceof BNode) {
                        return super.getStatements(subj, pred, obj, includeInferred, contexts);
                    }
                    // Naming the graphs as named graphs lets ?g bind to each statement's own
                    // graph.
                    TupleQuery query = prepareTupleQuery("SELECT * WHERE { GRAPH ?g { " + term(subj, "?s") + " "
                            + term(pred, "?p") + " " + term(obj, "?o") + " } }");
                    SimpleDataset graphs = new SimpleDataset();
                    Arrays.stream(contexts).forEach(context -> graphs.addNamedGraph((IRI) context));
                    query.setDataset(graphs);
                    ValueFactory vf = getValueFactory();
                    return new RepositoryResult<>(new ConvertingIteration<BindingSet, Statement>(query.evaluate()) {
                        @Override
                        protected Statement convert(BindingSet row) {
                            // Bound terms are reused as given; only the unbound ones come from the
                            // row.
                            return vf.createStatement(
                                    subj != null ? subj : (Resource) row.getValue("s"),
                                    pred != null ? pred : (IRI) row.getValue("p"),
                                    obj != null ? obj : row.getValue("o"),
                                    (Resource) row.getValue("g"));
                        }
                    });
                }
            };
        }

        private static String term(org.eclipse.rdf4j.model.Value value, String variable) {
            // Null becomes a wildcard variable, and a bound value is written as an N-Triples term.
            return value == null ? variable : NTriplesUtil.toNTriplesString(value);
        }
    }

    private static String encode(String value) {
        // A null id fails at once with "id" instead of building a graph IRI.
        return URLEncoder.encode(Objects.requireNonNull(value, "id"), StandardCharsets.UTF_8);
    }
}
