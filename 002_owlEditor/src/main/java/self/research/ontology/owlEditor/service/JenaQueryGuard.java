/*
 * Decides whether a SPARQL query or an update's WHERE pattern may run: it parses the text as plain
 * SPARQL 1.1, classifies the query form, and then checks the result twice. The Walk pass covers
 * the syntax tree, including the dataset description, projections, grouping, ordering and
 * CONSTRUCT templates. The AlgebraCheck pass covers the compiled algebra. Both passes share one
 * set of allowed graph IRIs, normalized once per call, and the shared static helpers graph,
 * predicate, path, function and aggregator. The first violation throws
 * SparqlQueryRejectedException, so a query either passes every check or fails at the earliest
 * offending node. No state is kept between calls.
 */
package self.research.ontology.owlEditor.service;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.jena.graph.Node;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.SortCondition;
import org.apache.jena.query.Syntax;
import org.apache.jena.sparql.algebra.Algebra;
import org.apache.jena.sparql.algebra.Op;
import org.apache.jena.sparql.algebra.OpVisitorBase;
import org.apache.jena.sparql.algebra.op.OpBGP;
import org.apache.jena.sparql.algebra.op.OpGraph;
import org.apache.jena.sparql.algebra.op.OpPath;
import org.apache.jena.sparql.algebra.op.OpPropFunc;
import org.apache.jena.sparql.algebra.op.OpQuad;
import org.apache.jena.sparql.algebra.op.OpQuadBlock;
import org.apache.jena.sparql.algebra.op.OpQuadPattern;
import org.apache.jena.sparql.algebra.op.OpService;
import org.apache.jena.sparql.algebra.op.OpTriple;
import org.apache.jena.sparql.algebra.walker.Walker;
import org.apache.jena.sparql.core.TriplePath;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.expr.E_Call;
import org.apache.jena.sparql.expr.E_Function;
import org.apache.jena.sparql.expr.Expr;
import org.apache.jena.sparql.expr.ExprAggregator;
import org.apache.jena.sparql.expr.ExprFunction;
import org.apache.jena.sparql.expr.ExprFunctionN;
import org.apache.jena.sparql.expr.ExprFunctionOp;
import org.apache.jena.sparql.expr.ExprList;
import org.apache.jena.sparql.expr.ExprVar;
import org.apache.jena.sparql.expr.ExprVisitorBase;
import org.apache.jena.sparql.expr.NodeValue;
import org.apache.jena.sparql.expr.aggregate.AggCustom;
import org.apache.jena.sparql.expr.aggregate.Aggregator;
import org.apache.jena.sparql.path.P_NegPropSet;
import org.apache.jena.sparql.path.P_Path0;
import org.apache.jena.sparql.path.P_Path1;
import org.apache.jena.sparql.path.P_Path2;
import org.apache.jena.sparql.path.Path;
import org.apache.jena.sparql.pfunction.PropertyFunctionRegistry;
import org.apache.jena.sparql.syntax.Element;
import org.apache.jena.sparql.syntax.ElementAssign;
import org.apache.jena.sparql.syntax.ElementBind;
import org.apache.jena.sparql.syntax.ElementData;
import org.apache.jena.sparql.syntax.ElementExists;
import org.apache.jena.sparql.syntax.ElementFilter;
import org.apache.jena.sparql.syntax.ElementGroup;
import org.apache.jena.sparql.syntax.ElementMinus;
import org.apache.jena.sparql.syntax.ElementNamedGraph;
import org.apache.jena.sparql.syntax.ElementNotExists;
import org.apache.jena.sparql.syntax.ElementOptional;
import org.apache.jena.sparql.syntax.ElementPathBlock;
import org.apache.jena.sparql.syntax.ElementService;
import org.apache.jena.sparql.syntax.ElementSubQuery;
import org.apache.jena.sparql.syntax.ElementTriplesBlock;
import org.apache.jena.sparql.syntax.ElementUnion;
import org.apache.jena.update.UpdateFactory;

/**
 * SPARQL guard that walks a <em>parsed</em> query, unlike {@link SparqlQueryGuard}'s lexical
 * checks.
 *
 * <ul>
 *   <li>{@code FROM}/{@code FROM NAMED} is rejected — the query names no dataset.
 *   <li>{@code SERVICE} is rejected.
 *   <li>{@code GRAPH} nodes must be variables or one of the caller's allowed graphs.
 *   <li>Extension functions, extension aggregates and extension property functions are rejected.
 *   <li>Predicate paths are checked predicate by predicate.
 *   <li>Syntax the walk does not model is rejected rather than let through.
 * </ul>
 *
 * <p>Both the syntax tree and the compiled algebra are checked.
 */
public final class JenaQueryGuard {

    private JenaQueryGuard() {}

    /**
     * Parse {@code decodedText} and reject anything that must not reach the query path.
     *
     * @return the query form
     * @throws SparqlQueryRejectedException with a message safe to return to the user
     */
    public static SparqlQueryGuard.Kind check(String decodedText, Set<String> authorizedGraphs) {
        // The allowed IRIs are normalized here with the same function that graph() applies to each
        // GRAPH node, so both sides are compared in one form. With an empty set, every constant
        // GRAPH IRI is rejected and only variables pass.
        Set<String> allowed = authorizedGraphs.stream()
                .map(SparqlQueryGuard::normalizeIri)
                .collect(Collectors.toSet());

        Query query;
        try {
            // Plain SPARQL 1.1, not the ARQ extension grammar.
            query = QueryFactory.create(decodedText, Syntax.syntaxSPARQL_11);
        } catch (RuntimeException | Error e) {
            // An update is tried only after the query parse has failed, so text such as INSERT
            // DATA gets a message pointing to the update tab instead of a raw parser error.
            if (isUpdate(decodedText)) {
                throw new SparqlQueryRejectedException(
                        "This is an UPDATE. The query endpoint only runs SELECT, ASK, CONSTRUCT and DESCRIBE;"
                                + " use the update tab for changes.");
            }
            // Only the first line of the parser message is passed on, which keeps multi-line
            // parser diagnostics out of the user-facing text.
            throw new SparqlQueryRejectedException(
                    "The query could not be parsed: " + SparqlQueryGuard.firstLine(e.getMessage()));
        }

        // The four form checks run in order and the first match sets the returned Kind; any other
        // form is rejected before any walking is done.
        SparqlQueryGuard.Kind kind;
        if (query.isSelectType()) {
            kind = SparqlQueryGuard.Kind.SELECT;
        } else if (query.isAskType()) {
            kind = SparqlQueryGuard.Kind.ASK;
        } else if (query.isConstructType()) {
            kind = SparqlQueryGuard.Kind.CONSTRUCT;
        } else if (query.isDescribeType()) {
            kind = SparqlQueryGuard.Kind.DESCRIBE;
        } else {
            throw new SparqlQueryRejectedException(
                    "Only SELECT, ASK, CONSTRUCT and DESCRIBE queries are supported.");
        }

        // The syntax walk runs before compilation because compilation drops parts it must see,
        // such as FROM clauses and CONSTRUCT template triples.
        new Walk(allowed).query(query);

        Op algebra;
        try {
            // Compilation failures are caught as RuntimeException or Error and reported as parse
            // failures, the same as a failure from QueryFactory.
            algebra = Algebra.compile(query);
        } catch (RuntimeException | Error e) {
            throw new SparqlQueryRejectedException(
                    "The query could not be parsed: " + SparqlQueryGuard.firstLine(e.getMessage()));
        }
        AlgebraCheck check = new AlgebraCheck(allowed);
        // The expression visitor is passed with the op visitor so that function calls and
        // aggregates nested inside filters, extends and groups of the algebra are also visited.
        Walker.walk(algebra, check, check.exprs);
        return kind;
    }

    /**
     * Applies the same checks to the {@code WHERE} pattern of an update. A {@code null} pattern
     * passes.
     */
    public static void checkUpdatePattern(Element where, Set<String> authorizedGraphs) {
        // A null pattern, as in an update that has no WHERE, skips both passes.
        if (where == null) {
            return;
        }
        Set<String> allowed = authorizedGraphs.stream()
                .map(SparqlQueryGuard::normalizeIri)
                .collect(Collectors.toSet());
        // The walk starts at element() and not query(), so there is no dataset-description check
        // here; the pattern is an element and not a whole query.
        new Walk(allowed).element(where);
        Op algebra;
        try {
            algebra = Algebra.compile(where);
        } catch (RuntimeException | Error e) {
            throw new SparqlQueryRejectedException(
                    "The update could not be parsed: " + SparqlQueryGuard.firstLine(e.getMessage()));
        }
        AlgebraCheck check = new AlgebraCheck(allowed);
        Walker.walk(algebra, check, check.exprs);
    }

    private static boolean isUpdate(String text) {
        try {
            UpdateFactory.create(text, Syntax.syntaxSPARQL_11);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Reject a {@code GRAPH} node that is not one of the allowed graph IRIs. Variables pass. */
    private static void graph(Node node, Set<String> allowed) {
        // Variable graph names pass because they range only over the graphs of the dataset the
        // query is run against.
        if (node == null || node.isVariable()) {
            return;
        }
        // A blank node or literal in graph position is rejected even if its text matches an
        // allowed IRI; toString is used only to build the message.
        String iri = node.isURI() ? node.getURI() : node.toString();
        if (!node.isURI() || !allowed.contains(SparqlQueryGuard.normalizeIri(iri))) {
            throw new SparqlQueryRejectedException(SparqlQueryGuard.graphMessage(iri));
        }
    }

    /**
     * Reject a predicate IRI that is an extension IRI or a property function registered with the
     * engine.
     */
    private static void predicate(Node node) {
        // Variables and other non-URI predicates are let through; only constant IRIs can name an
        // extension or a property function.
        if (node != null && node.isURI()) {
            String iri = node.getURI();
            // A predicate is checked against two sources: the extension-IRI rule in
            // SparqlQueryGuard and the property functions registered with Jena's global registry.
            if (SparqlQueryGuard.isExtensionIri(iri) || PropertyFunctionRegistry.get().isRegistered(iri)) {
                throw new SparqlQueryRejectedException("Extension property functions are not supported.");
            }
        }
    }

    /** Walk a predicate path, predicate by predicate. Path types not handled here are rejected. */
    private static void path(Path p) {
        // The recursion reaches every predicate IRI in the path. For example, ex:a/ex:b* is a
        // two-sided path whose left side is the link ex:a and whose right side is a one-sided path
        // around the link ex:b. Both ex:a and ex:b end up in predicate(), and every member of a
        // negated set !(ex:c|ex:d) is checked too.
        if (p instanceof P_Path0 link) {
            predicate(link.getNode());
        } else if (p instanceof P_NegPropSet neg) {
            for (P_Path0 n : neg.getNodes()) {
                predicate(n.getNode());
            }
        } else if (p instanceof P_Path1 one) {
            path(one.getSubPath());
        } else if (p instanceof P_Path2 two) {
            path(two.getLeft());
            path(two.getRight());
        } else {
            throw new SparqlQueryRejectedException("The query uses syntax that is not supported.");
        }
    }

    /** Reject a function IRI that {@link SparqlQueryGuard} does not allow. */
    private static void function(String iri) {
        // Built-in SPARQL operators never reach this method; only calls written with a function
        // IRI do.
        if (!SparqlQueryGuard.functionAllowed(iri)) {
            throw new SparqlQueryRejectedException("The function <" + iri + "> is not supported.");
        }
    }

    private static void aggregator(Aggregator agg) {
        // Only custom aggregates carry an IRI to check. Built-in aggregates such as COUNT or SUM
        // pass this test, and their arguments are walked by the caller.
        if (agg instanceof AggCustom custom
                && !SparqlQueryGuard.functionAllowed(custom.getIRI())) {
            throw new SparqlQueryRejectedException(
                    "The aggregate function <" + custom.getIRI() + "> is not supported.");
        }
    }

    // -- Element/expression walk (graph scoping + the parts the algebra does not see) -----------

    private static final class Walk {
        private final Set<String> allowed;

        Walk(Set<String> allowed) {
            this.allowed = allowed;
        }

        void query(Query q) {
            // Rejecting the dataset description keeps the query on the dataset chosen by the
            // caller; the algebra pass cannot do this, because compilation does not keep FROM
            // clauses.
            if (q.hasDatasetDescription()) {
                throw new SparqlQueryRejectedException(
                        "FROM and FROM NAMED are not supported; queries run against the project you selected.");
            }
            // A query with no WHERE pattern, such as DESCRIBE <iri>, has nothing to walk here but
            // still has its projections and other clauses checked below.
            if (q.getQueryPattern() != null) {
                element(q.getQueryPattern());
            }
            // Projection, GROUP BY, HAVING and ORDER BY expressions lie outside the query pattern,
            // so they are walked one by one here.
            for (Map.Entry<Var, Expr> e : q.getProject().getExprs().entrySet()) {
                expr(e.getValue());
            }
            for (Map.Entry<Var, Expr> e : q.getGroupBy().getExprs().entrySet()) {
                expr(e.getValue());
            }
            if (q.hasHaving()) {
                exprs(q.getHavingExprs());
            }
            if (q.getOrderBy() != null) {
                for (SortCondition sc : q.getOrderBy()) {
                    expr(sc.getExpression());
                }
            }
            // Aggregators are walked separately because the projection may refer to them only
            // through generated variables.
            for (ExprAggregator agg : q.getAggregators()) {
                expr(agg);
            }
            if (q.isConstructType() && q.getConstructTemplate() != null) {
                // CONSTRUCT templates are not part of the WHERE pattern, so their predicates are
                // checked here.
                q.getConstructTemplate().getTriples().forEach(t -> predicate(t.getPredicate()));
            }
        }

        void exprs(Iterable<Expr> list) {
            for (Expr e : list) {
                expr(e);
            }
        }

        /**
         * The order of the tests matters. Aggregates and EXISTS expressions are handled before the
         * generic function branch so that their own contents are walked. An E_Function has its IRI
         * checked and then falls through so its arguments are walked too. E_Call is rejected
         * outright, and any expression kind not listed falls to the final rejection.
         */
        void expr(Expr e) {
            if (e == null) {
                return;
            }
            if (e instanceof ExprAggregator agg) {
                aggregator(agg.getAggregator());
                ExprList args = agg.getAggregator().getExprList();
                if (args != null) {
                    exprs(args);
                }
                return;
            }
            if (e instanceof ExprFunctionOp op) {
                // EXISTS { ... } / NOT EXISTS { ... }
                element(op.getElement());
                return;
            }
            if (e instanceof E_Function fn) {
                function(fn.getFunctionIRI());
            }
            if (e instanceof E_Call) {
                throw new SparqlQueryRejectedException("The query uses syntax that is not supported.");
            }
            if (e instanceof ExprFunction f) {
                // Jena numbers function arguments from 1, so the loop runs from 1 to numArgs
                // inclusive.
                for (int i = 1; i <= f.numArgs(); i++) {
                    expr(f.getArg(i));
                }
                return;
            }
            if (e instanceof ExprVar || e instanceof NodeValue) {
                return;
            }
            throw new SparqlQueryRejectedException("The query uses syntax that is not supported.");
        }

        void element(Element el) {
            if (el == null) {
                return;
            }
            if (el instanceof ElementGroup g) {
                // Groups, unions, OPTIONAL, MINUS and EXISTS blocks only contain other elements,
                // so they are walked recursively.
                g.getElements().forEach(this::element);
            } else if (el instanceof ElementUnion u) {
                u.getElements().forEach(this::element);
            } else if (el instanceof ElementOptional o) {
                element(o.getOptionalElement());
            } else if (el instanceof ElementMinus m) {
                element(m.getMinusElement());
            } else if (el instanceof ElementExists x) {
                element(x.getElement());
            } else if (el instanceof ElementNotExists x) {
                element(x.getElement());
            } else if (el instanceof ElementNamedGraph ng) {
                // The graph name is checked before the body, so a disallowed GRAPH fails even when
                // its body is empty.
                graph(ng.getGraphNameNode(), allowed);
                element(ng.getElement());
            } else if (el instanceof ElementService) {
                throw new SparqlQueryRejectedException(
                        "SERVICE is not supported; queries cannot reach other endpoints.");
            } else if (el instanceof ElementSubQuery sq) {
                // A subquery goes through the full query() walk, so its projections, ordering and
                // aggregates are checked like those of the outer query.
                query(sq.getQuery());
            } else if (el instanceof ElementFilter f) {
                expr(f.getExpr());
            } else if (el instanceof ElementBind b) {
                expr(b.getExpr());
            } else if (el instanceof ElementAssign a) {
                expr(a.getExpr());
            } else if (el instanceof ElementData) {
                // VALUES
            } else if (el instanceof ElementTriplesBlock tb) {
                tb.getPattern().getList().forEach(t -> predicate(t.getPredicate()));
            } else if (el instanceof ElementPathBlock pb) {
                // A path block mixes simple triples and property paths; simple triples go straight
                // to predicate(), and paths are broken down by path().
                Iterator<TriplePath> it = pb.patternElts();
                while (it.hasNext()) {
                    TriplePath tp = it.next();
                    if (tp.isTriple()) {
                        predicate(tp.getPredicate());
                    } else {
                        path(tp.getPath());
                    }
                }
            } else {
                // An element type this walk does not model is denied rather than waved through.
                throw new SparqlQueryRejectedException("The query uses syntax that is not supported.");
            }
        }
    }

    // -- Compiled-algebra walk (catches property functions anywhere they survive) ----------------

    private static final class AlgebraCheck extends OpVisitorBase {
        /**
         * This pass visits operators of the compiled algebra; each visit only checks its own
         * operator, and the Walker visits the children.
         */
        private final Set<String> allowed;
        /**
         * Only n-ary function nodes and aggregators are overridden; other expression nodes fall
         * back to the base visitor's no-op behaviour.
         */
        final ExprVisitorBase exprs = new ExprVisitorBase() {
            @Override
            public void visit(ExprFunctionN f) {
                if (f instanceof E_Function fn) {
                    function(fn.getFunctionIRI());
                }
                if (f instanceof E_Call) {
                    throw new SparqlQueryRejectedException("The query uses syntax that is not supported.");
                }
            }

            @Override
            public void visit(ExprAggregator agg) {
                aggregator(agg.getAggregator());
            }
        };

        AlgebraCheck(Set<String> allowed) {
            this.allowed = allowed;
        }

        @Override
        public void visit(OpService op) {
            // Any SERVICE operator in the algebra is rejected, even though the syntax walk already
            // rejects SERVICE elements.
            throw new SparqlQueryRejectedException("SERVICE is not supported; queries cannot reach other endpoints.");
        }

        @Override
        public void visit(OpGraph op) {
            // Graph scoping is checked again on each quad-form operator, mirroring the
            // ElementNamedGraph check of the syntax walk.
            graph(op.getNode(), allowed);
        }

        @Override
        public void visit(OpQuad op) {
            graph(op.getQuad().getGraph(), allowed);
        }

        @Override
        public void visit(OpQuadPattern op) {
            graph(op.getGraphNode(), allowed);
        }

        @Override
        public void visit(OpQuadBlock op) {
            // A quad block is not broken down into its quads, so it is rejected as a whole instead
            // of being let through unchecked.
            throw new SparqlQueryRejectedException("The query uses syntax that is not supported.");
        }

        @Override
        public void visit(OpPropFunc op) {
            // Any property-function operator is rejected, wherever in the algebra it appears.
            throw new SparqlQueryRejectedException("Extension property functions are not supported.");
        }

        // -- Predicate positions in the compiled algebra.

        @Override
        public void visit(OpPath op) {
            // Paths that the compiler reduced to a single triple keep a plain predicate; the
            // others are broken down by path() as in the syntax walk.
            TriplePath tp = op.getTriplePath();
            if (tp.isTriple()) {
                predicate(tp.getPredicate());
            } else {
                path(tp.getPath());
            }
        }

        @Override
        public void visit(OpBGP op) {
            // Each triple of a basic graph pattern has its predicate checked, the same test the
            // syntax walk applies to triple blocks.
            op.getPattern().getList().forEach(t -> predicate(t.getPredicate()));
        }

        @Override
        public void visit(OpTriple op) {
            predicate(op.getTriple().getPredicate());
        }
    }
}
