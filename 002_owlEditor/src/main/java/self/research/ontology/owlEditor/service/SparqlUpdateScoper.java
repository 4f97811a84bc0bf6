package self.research.ontology.owlEditor.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.query.Syntax;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.core.TriplePath;
import org.apache.jena.sparql.modify.request.QuadAcc;
import org.apache.jena.sparql.modify.request.QuadDataAcc;
import org.apache.jena.sparql.modify.request.Target;
import org.apache.jena.sparql.modify.request.UpdateAdd;
import org.apache.jena.sparql.modify.request.UpdateBinaryOp;
import org.apache.jena.sparql.modify.request.UpdateClear;
import org.apache.jena.sparql.modify.request.UpdateCopy;
import org.apache.jena.sparql.modify.request.UpdateCreate;
import org.apache.jena.sparql.modify.request.UpdateData;
import org.apache.jena.sparql.modify.request.UpdateDataDelete;
import org.apache.jena.sparql.modify.request.UpdateDataInsert;
import org.apache.jena.sparql.modify.request.UpdateDeleteWhere;
import org.apache.jena.sparql.modify.request.UpdateDrop;
import org.apache.jena.sparql.modify.request.UpdateDropClear;
import org.apache.jena.sparql.modify.request.UpdateLoad;
import org.apache.jena.sparql.modify.request.UpdateModify;
import org.apache.jena.sparql.modify.request.UpdateMove;
import org.apache.jena.sparql.syntax.Element;
import org.apache.jena.sparql.syntax.ElementGroup;
import org.apache.jena.sparql.syntax.ElementPathBlock;
import org.apache.jena.sparql.syntax.ElementTriplesBlock;
import org.apache.jena.sparql.syntax.syntaxtransform.ElementTransform;
import org.apache.jena.sparql.syntax.syntaxtransform.ElementTransformCopyBase;
import org.apache.jena.sparql.syntax.syntaxtransform.ElementTransformer;
import org.apache.jena.sparql.syntax.syntaxtransform.ExprTransformApplyElementTransform;
import org.apache.jena.update.Update;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;
import org.apache.jena.vocabulary.RDF;

import self.research.ontology.common.admission.WorkKind;

/**
 * Parses a SPARQL update and confines it to the project graphs it may
 * act on. LOAD is rejected so an update cannot make the server fetch
 * data from elsewhere, and any clause that carries its own dataset
 * (WITH, USING, USING NAMED) is rejected as well. Graph store verbs
 * (CREATE, DROP, CLEAR, ADD, MOVE, COPY) are kept, but only against
 * named graphs of the project; any other graph is refused.
 */
public final class SparqlUpdateScoper {

	static final String MSG_LOAD = "LOAD is not supported; updates cannot fetch data from other locations.";
	static final String MSG_DATASET = "WITH, USING and USING NAMED are not supported; updates run against the project you selected.";
	static final String MSG_VARIABLE_GRAPH = "GRAPH with a variable name is not supported in the changes an update makes.";
	static final String MSG_WHOLE_STORE = "CLEAR, DROP, ADD, MOVE and COPY only work on a named graph of the project you selected, not on DEFAULT, NAMED or ALL.";
	static final String MSG_UNSUPPORTED = "This kind of update operation is not supported.";

	private SparqlUpdateScoper() {
	}

	static String graphMessage(String uri) {
		return "GRAPH <" + uri + "> is not available; updates only change the project you selected and your own draft when it is open.";
	}

	/** Base for relative IRI resolution; the query is never fetched. */
	static final String NO_BASE = "urn:x-ontocode:no-base:";

	/**
	 * Refuse an oversized update before doing anything else, so the
	 * size limit holds even where this class is used directly and not
	 * only through {@code scope}.
	 */
	public static void checkSize(String update, SparqlUpdateLimits limits) {
		// A null update passes here; the limit only applies to text that exists.
		if (update == null) {
			return;
		}
		// more characters than the limit is certainly too large; at most a third of
		// the limit in characters is certainly small, since no character takes more
		// than three bytes
		if (update.length() > limits.maxBytes()
				|| (update.length() * 3L > limits.maxBytes()
						&& update.getBytes(StandardCharsets.UTF_8).length > limits.maxBytes())) {
			// With a 1000-byte limit, 300 characters pass without encoding (at most 900 bytes),
			// while 400 characters are encoded and refused only above 1000 bytes.
			throw new SparqlUpdateTooLargeException("The update is larger than the allowed "
					+ limits.maxBytes() + " bytes; send it in smaller updates.");
		}
	}

	/**
	 * Scope an update, admitted as heavy work when its estimated cost is
	 * large enough.
	 */
	public static String scope(String update, String projectGraph, Collection<String> userGraphs,
			Supplier<Collection<String>> partitionGraphs,
			SparqlUpdateLimits limits, HeavyWorkAdmission admission, String userId) {
		checkSize(update, limits);
		// checkSize runs first, so this encoding only happens for text already within the byte
		// limit.
		long estimatedBytes = update.getBytes(StandardCharsets.UTF_8).length * SparqlUpdateLimits.PARSE_HEAP_FACTOR;
		// Without an admission, or below 1048576 estimated bytes, the update is scoped without a
		// hold.
		if (admission != null && estimatedBytes >= 1048576L) {
			// The hold is released when the inner scope returns or throws.
			try (HeavyWorkAdmission.Hold ignored = admission.admit(userId, WorkKind.SPARQL_QUERY, estimatedBytes)) {
				return scope(update, projectGraph, userGraphs, partitionGraphs, limits);
			}
		}
		return scope(update, projectGraph, userGraphs, partitionGraphs, limits);
	}

	/**
	 * Scope an update and return the rewritten text for execution, or
	 * throw {@link SparqlQueryRejectedException} if it fails the
	 * policy.
	 *
	 * @param update          update text from the user
	 * @param projectGraph    the user's own project graph; the default
	 *                        target for graphless operations
	 * @param extraGraphs     graphs the user may also name, such as their
	 *                        active draft
	 * @param partitionGraphs supplies further allowed graphs on demand,
	 *                        consulted only when the graphs above cannot
	 *                        satisfy a reference and called at most once
	 */
	public static String scope(String update, String projectGraph, Collection<String> extraGraphs,
			Supplier<Collection<String>> partitionGraphs,
			SparqlUpdateLimits limits) {
		checkSize(update, limits);
		UpdateRequest request = parse(update);
		if (request.getOperations().size() > limits.maxOperations()) {
			throw new SparqlQueryRejectedException("The update has more than "
					+ limits.maxOperations() + " operations; send it in smaller updates.");
		}
		Graphs allowed = new Graphs(projectGraph, extraGraphs, partitionGraphs);
		UpdateRequest scoped = new UpdateRequest();
		// Copying the prefixes lets the serialized result use the same prefixed names as the
		// input.
		scoped.setPrefixMapping(request.getPrefixMapping());
		for (Update op : request.getOperations()) {
			scoped.add(scopeOperation(op, allowed, limits));
		}
		return scoped.toString();
	}

	/**
	 * Jena's SPARQL parser is recursive, so deeply nested input can
	 * overflow the calling thread's stack. Small updates parse inline;
	 * larger updates parse in a thread whose stack is sized from the
	 * length.
	 */
	private static UpdateRequest parse(String update) {
		if (update.length() <= INLINE_PARSE_CHARS) {
			return parseInline(update);
		}
		// For example, 40,000 characters ask for 81,920,000 bytes of stack, and the 1 GiB ceiling
		// is reached at 524,288 characters; the JVM may treat the size only as a hint.
		long stack = Math.max(MIN_PARSE_STACK,
				Math.min(MAX_PARSE_STACK, (long) update.length() * STACK_BYTES_PER_CHAR));
		// The one-element array lets the worker hand back either the request or what it threw;
		// join makes the worker's write visible here.
		Object[] outcome = new Object[1];
		Thread worker = new Thread(null, () -> {
			try {
				outcome[0] = parseInline(update);
			} catch (Throwable e) {
				outcome[0] = e;
			}
		}, "sparql-update-parse", stack);
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SparqlQueryRejectedException("The update was interrupted before it could be read.");
		}
		// Rejections from parseInline are rethrown unchanged on the calling thread.
		if (outcome[0] instanceof RuntimeException r) {
			throw r;
		}
		if (outcome[0] instanceof Throwable t) {
			throw new SparqlQueryRejectedException(
					"The update could not be parsed: " + SparqlQueryGuard.firstLine(t.getMessage()));
		}
		return (UpdateRequest) outcome[0];
	}

	/** The largest update parsed on the calling thread. */
	static final int INLINE_PARSE_CHARS = 32 * 1024;

	/** Worker stack per character of update text for anything larger. */
	static final long STACK_BYTES_PER_CHAR = 2048;

	/** Floor for the worker stack. */
	static final long MIN_PARSE_STACK = 16L * 1024 * 1024;

	/** Ceiling for the worker stack, so one update cannot demand an arbitrarily large stack. */
	static final long MAX_PARSE_STACK = 1024L * 1024 * 1024;

	private static UpdateRequest parseInline(String update) {
		try {
			// Relative IRIs resolve against NO_BASE, so nothing is looked up to find a base.
			return UpdateFactory.create(update, NO_BASE, Syntax.syntaxSPARQL_11);
		} catch (StackOverflowError e) {
			throw new SparqlQueryRejectedException("The update is nested or long beyond what can be read safely;"
					+ " send it in smaller updates.");
		} catch (RuntimeException e) {
			throw new SparqlQueryRejectedException(
					"The update could not be parsed: " + SparqlQueryGuard.firstLine(e.getMessage()));
		}
	}

	/** The graphs an update may name, and the target for graphless quads. */
	private static final class Graphs {
		private final Node target;
		/**
		 * Keys are normalized IRIs, values the first spelling seen; insertion order keeps the
		 * project graph first.
		 */
		private final Map<String, String> allowed = new LinkedHashMap<>();
		private final Supplier<Collection<String>> partitions;
		private boolean partitionsLoaded;

		Graphs(String projectGraph, Collection<String> extra, Supplier<Collection<String>> partitions) {
			// The target keeps the project graph exactly as given, not its normalized form.
			this.target = NodeFactory.createURI(projectGraph);
			add(projectGraph);
			if (extra != null) {
				extra.forEach(this::add);
			}
			this.partitions = partitions;
		}

		private void add(String uri) {
			allowed.putIfAbsent(SparqlQueryGuard.normalizeIri(uri), uri);
		}

		boolean contains(Node graph) {
			// Variables, blank nodes and literals are never allowed graphs.
			if (!graph.isURI()) {
				return false;
			}
			String key = SparqlQueryGuard.normalizeIri(graph.getURI());
			if (allowed.containsKey(key)) {
				return true;
			}
			// the partition graphs are loaded on demand and at most once
			loadPartitions();
			return allowed.containsKey(key);
		}

		/** Every allowed graph, including any partition graphs loaded so far. */
		Collection<String> all() {
			return allowed.values();
		}

		/** Load the partition graphs on demand; true when they were loaded now and a retry may help. */
		boolean loadMore() {
			// False when the partitions were already loaded or there is no supplier, so a caller
			// retries at most once.
			if (partitionsLoaded || partitions == null) {
				return false;
			}
			loadPartitions();
			return true;
		}

		private void loadPartitions() {
			if (partitionsLoaded || partitions == null) {
				return;
			}
			// The flag is set before calling the supplier, so even a supplier that throws is not
			// called again.
			partitionsLoaded = true;
			Collection<String> more = partitions.get();
			// A null collection from the supplier counts as no further graphs.
			if (more != null) {
				more.forEach(this::add);
			}
		}

		/** Require an explicitly named allowed graph, not a variable or a stranger. */
		Node requireNamed(Node graph) {
			// Variables are checked first so they get their own message instead of the generic
			// graph refusal.
			if (graph.isVariable()) {
				throw new SparqlQueryRejectedException(MSG_VARIABLE_GRAPH);
			}
			if (!contains(graph)) {
				throw new SparqlQueryRejectedException(
						graphMessage(graph.isURI() ? graph.getURI() : graph.toString()));
			}
			return graph;
		}
	}

	private static Update scopeOperation(Update op, Graphs allowed, SparqlUpdateLimits limits) {

		// LOAD is refused before any graph is checked.
		if (op instanceof UpdateLoad) {
			throw new SparqlQueryRejectedException(MSG_LOAD);
		}

		// INSERT DATA / DELETE DATA carry quads directly: a graphless quad is
		// rewritten to the target, and any named graph must be allowed.
		if (op instanceof UpdateData) {
			UpdateData ud = (UpdateData) op;
			QuadDataAcc acc = new QuadDataAcc(scopeQuads(ud.getQuads(), allowed, limits));
			if (ud instanceof UpdateDataInsert) {
				return new UpdateDataInsert(acc);
			}
			return new UpdateDataDelete(acc);
		}

		// DELETE WHERE: a pattern used as both WHERE and delete template.
		if (op instanceof UpdateDeleteWhere) {
			UpdateDeleteWhere ddw = (UpdateDeleteWhere) op;
			// The quads serve as both pattern and delete template, so graphless quads are matched
			// and deleted in the target.
			QuadAcc acc = new QuadAcc(scopeQuads(ddw.getQuads(), allowed, limits));
			return new UpdateDeleteWhere(acc);
		}

		// DELETE/INSERT ... WHERE: scope the clauses and the pattern's graph references.
		if (op instanceof UpdateModify) {
			return scopeModify((UpdateModify) op, allowed, limits);
		}

		// CLEAR / DROP: only a single allowed named graph; DEFAULT, NAMED and ALL
		// are refused.
		if (op instanceof UpdateDropClear) {
			UpdateDropClear dc = (UpdateDropClear) op;
			// DEFAULT, NAMED and ALL targets fail isOneNamedGraph and are refused here.
			requireOneNamed(dc.getTarget(), allowed);
			if (dc instanceof UpdateClear) {
				return new UpdateClear(dc.getTarget(), dc.isSilent());
			}
			return new UpdateDrop(dc.getTarget(), dc.isSilent());
		}

		if (op instanceof UpdateCreate) {
			UpdateCreate cr = (UpdateCreate) op;
			allowed.requireNamed(cr.getGraph());
			// CREATE is returned unchanged once its graph is allowed.
			return cr;
		}

		// ADD / MOVE / COPY: both ends must be single allowed named graphs.
		if (op instanceof UpdateBinaryOp) {
			UpdateBinaryOp bop = (UpdateBinaryOp) op;
			// The source is checked before the destination, so a bad source is reported first.
			requireOneNamed(bop.getSrc(), allowed);
			requireOneNamed(bop.getDest(), allowed);
			if (bop instanceof UpdateAdd) {
				return new UpdateAdd(bop.getSrc(), bop.getDest(), bop.isSilent());
			}
			if (bop instanceof UpdateMove) {
				return new UpdateMove(bop.getSrc(), bop.getDest(), bop.isSilent());
			}
			if (bop instanceof UpdateCopy) {
				return new UpdateCopy(bop.getSrc(), bop.getDest(), bop.isSilent());
			}
		}

		// Anything else is refused.
		throw new SparqlQueryRejectedException(MSG_UNSUPPORTED);
	}

	private static void requireOneNamed(Target t, Graphs allowed) {
		if (!t.isOneNamedGraph()) {
			throw new SparqlQueryRejectedException(MSG_WHOLE_STORE);
		}
		allowed.requireNamed(t.getGraph());
	}

	private static List<Quad> scopeQuads(List<Quad> quads, Graphs allowed, SparqlUpdateLimits limits) {
		// The limit applies per call, so the DELETE and INSERT clauses of one modify are counted
		// separately.
		if (quads.size() > limits.maxQuads()) {
			throw new SparqlQueryRejectedException("The update changes more than "
					+ limits.maxQuads() + " statements in one operation; send it in smaller updates.");
		}
		List<Quad> out = new ArrayList<>(quads.size());
		for (Quad q : quads) {
			if (q.isDefaultGraph()) {
				out.add(Quad.create(allowed.target, q.getSubject(), q.getPredicate(), q.getObject()));
			} else {
				// A named quad is kept only if its graph is allowed; the first stranger refuses
				// the whole operation.
				allowed.requireNamed(q.getGraph());
				out.add(q);
			}
		}
		return out;
	}

	/**
	 * Rewrite every triple block in the WHERE clause so that each
	 * {@code rdf:first}/{@code rdf:rest} triple, as produced by the SPARQL
	 * 1.1 list shorthand ({@code ( ?a ?b )}), sits in a group of its own
	 * and stays an explicit triple pattern.
	 */
	private static Element keepListTriplesExplicit(Element where) {
		if (where == null) {
			return null;
		}
		ElementTransform rewriter = new ElementTransformCopyBase() {
			@Override
			public Element transform(ElementPathBlock el) {
				return explicit(el.getPattern().iterator());
			}

			@Override
			public Element transform(ElementTriplesBlock el) {
				List<TriplePath> paths = new ArrayList<>();
				el.getPattern().getList().forEach(t -> paths.add(new TriplePath(t)));
				return explicit(paths.iterator());
			}
		};
		// The expression transform also rewrites patterns inside EXISTS and NOT EXISTS filters.
		return ElementTransformer.transform(where, rewriter, new ExprTransformApplyElementTransform(rewriter));
	}

	/**
	 * Rebuild a block's triples so list structure is explicit: an rdf:first
	 * or rdf:rest triple is wrapped inside its own group, while ordinary
	 * triples merge into one path block ahead of them.
	 */
	private static Element explicit(Iterator<TriplePath> paths) {
		ElementGroup out = new ElementGroup();
		ElementPathBlock simple = new ElementPathBlock();
		while (paths.hasNext()) {
			TriplePath tp = paths.next();
			// isTriple leaves property paths out, so a path over rdf:first or rdf:rest stays in
			// the plain block.
			if (tp.isTriple()
					&& (RDF.Nodes.first.equals(tp.getPredicate()) || RDF.Nodes.rest.equals(tp.getPredicate()))) {
				ElementPathBlock single = new ElementPathBlock();
				single.addTriplePath(tp);
				ElementGroup wrapped = new ElementGroup();
				wrapped.addElement(single);
				out.addElement(wrapped);
			} else {
				simple.addTriplePath(tp);
			}
		}
		if (!simple.isEmpty()) {
			// Plain triples go in front of the list groups and keep their order; an input with no
			// triples gives an empty group.
			out.getElements().add(0, simple);
		}
		return out;
	}

	private static Update scopeModify(UpdateModify m, Graphs allowed, SparqlUpdateLimits limits) {
		// A dataset given by the update itself would replace the one set below.
		if (m.getWithIRI() != null || !m.getUsing().isEmpty() || !m.getUsingNamed().isEmpty()) {
			throw new SparqlQueryRejectedException(MSG_DATASET);
		}
		// Copy the parts we rely on into a fresh instance.
		UpdateModify out = new UpdateModify();
		// The clause flags are copied on their own because an empty DELETE or INSERT clause still
		// counts as present.
		out.setHasDeleteClause(m.hasDeleteClause());
		out.setHasInsertClause(m.hasInsertClause());
		for (Quad q : scopeQuads(m.getDeleteQuads(), allowed, limits)) {
			out.getDeleteAcc().addQuad(q);
		}
		for (Quad q : scopeQuads(m.getInsertQuads(), allowed, limits)) {
			out.getInsertAcc().addQuad(q);
		}
		// The WHERE clause both reads the store and decides what gets deleted, so
		// every graph it names is checked too and not only the clauses an update
		// writes to.
		try {
			// The quads were scoped first, so partitions may already be loaded here and loadMore
			// then returns false.
			JenaQueryGuard.checkUpdatePattern(m.getWherePattern(), new HashSet<>(allowed.all()));
		} catch (SparqlQueryRejectedException firstMiss) {
			// Pull the partition graphs in on demand and retry before refusing, so an
			// update that never touches them does not load them.
			if (!allowed.loadMore()) {
				// With nothing further to load, the original rejection is what the user sees.
				throw firstMiss;
			}
			JenaQueryGuard.checkUpdatePattern(m.getWherePattern(), new HashSet<>(allowed.all()));
		}
		// The check above ran on the original pattern; only the rewritten copy is executed.
		out.setElement(keepListTriplesExplicit(m.getWherePattern()));
		// Restrict the dataset the WHERE matches against to the target as default
		// graph and the allowed graphs as named graphs.
		out.addUsing(allowed.target);
		for (String uri : allowed.all()) {
			out.addUsingNamed(NodeFactory.createURI(uri));
		}
		return out;
	}
}
