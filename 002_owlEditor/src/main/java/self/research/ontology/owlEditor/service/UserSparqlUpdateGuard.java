package self.research.ontology.owlEditor.service;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.algebra.DeleteData;
import org.eclipse.rdf4j.query.algebra.InsertData;
import org.eclipse.rdf4j.query.algebra.Modify;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;

import self.research.ontology.owlEditor.util.SparqlText;

/** Con la SPARQL Update escrita a mano solo se aceptan operaciones sobre los datos
 *  propios del proyecto. GRAPH, WITH, USING, SERVICE, LOAD, CLEAR, DROP, CREATE,
 *  COPY, MOVE y ADD se rechazan.
 *
 *  Se acepta la actualización solo si todas sus operaciones son INSERT DATA, DELETE
 *  DATA o INSERT/DELETE ... WHERE sin nombrar grafos; en otro caso se rechaza entera. */
public final class UserSparqlUpdateGuard {

    /** Longitud máxima admitida de la entrada. */
    private static final int MAX_CHARS = 1_000_000;

    /**
     * The same message is used for every graph-scope rejection, so the caller cannot tell which
     * clause was at fault.
     */
    private static final String ONLY_PROJECT_GRAPH = "Only INSERT and DELETE on the project's own data are allowed; "
            + "GRAPH, WITH, USING, SERVICE, LOAD, CLEAR, DROP, CREATE, COPY, MOVE and ADD are not";

    private static final String QUERY_PROJECT_GRAPH = "FROM, FROM NAMED, GRAPH and SERVICE are not allowed; "
            + "queries run against the project graph only";

    /** {@code message} es null cuando la actualización se admite. */
    public record Verdict(String message) {

        /**
         * A single shared instance stands for every accepted input.
         */
        static final Verdict OK = new Verdict(null);

        public boolean allowed() {
            return message == null;
        }
    }

    private UserSparqlUpdateGuard() {
    }

    public static Verdict check(String update) {
        if (update == null || update.isBlank()) {
            return new Verdict("The update must not be empty");
        }
        // The length limit is checked before the keyword scan and before parsing, so oversized
        // input is never processed.
        if (update.length() > MAX_CHARS) {
            return new Verdict("The update is longer than " + MAX_CHARS + " characters");
        }
        // WITH y USING se rechazan por palabra clave antes de analizar. Coste residual:
        // un INSERT/DELETE DATA cuyo bloque contenga la palabra WITH (p. ej. un rdfs:label
        // con texto "with") se rechaza; se prefiere el falso rechazo al falso aceptado.
        if (SparqlText.hasKeyword(update, "WITH") || SparqlText.hasKeyword(update, "USING")) {
            return new Verdict(ONLY_PROJECT_GRAPH);
        }
        ParsedUpdate parsed;
        try {
            parsed = QueryParserUtil.parseUpdate(QueryLanguage.SPARQL, update, null);
        } catch (MalformedQueryException | IllegalArgumentException e) {
            return new Verdict("The update could not be parsed");
        }
        // An update with no operations is rejected rather than accepted for having nothing to
        // refuse.
        if (parsed.getUpdateExprs().isEmpty()) {
            return new Verdict(ONLY_PROJECT_GRAPH);
        }
        // A null Dataset entry declares no graphs and passes.
        for (Dataset dataset : parsed.getDatasetMapping().values()) {
            // Cualquier grafo declarado en el Dataset apunta fuera de los datos propios.
            if (dataset != null && (!dataset.getDefaultGraphs().isEmpty()
                    || !dataset.getNamedGraphs().isEmpty()
                    || dataset.getDefaultInsertGraph() != null
                    || !dataset.getDefaultRemoveGraphs().isEmpty())) {
                return new Verdict(ONLY_PROJECT_GRAPH);
            }
        }
        // One operation that leaves the project graph rejects the whole update. No operation is
        // applied partially.
        for (UpdateExpr expr : parsed.getUpdateExprs()) {
            if (!staysInProjectGraph(expr)) {
                return new Verdict(ONLY_PROJECT_GRAPH);
            }
        }
        return Verdict.OK;
    }

    /** Una consulta no puede salir del grafo del proyecto: {@code FROM},
     *  {@code FROM NAMED}, {@code GRAPH} y {@code SERVICE} apuntarían a datos fuera del
     *  alcance. */
    public static Verdict checkQuery(String query) {
        if (query == null || query.isBlank()) {
            return new Verdict("The query must not be empty");
        }
        if (query.length() > MAX_CHARS) {
            return new Verdict("The query is longer than " + MAX_CHARS + " characters");
        }
        ParsedQuery parsed;
        try {
            parsed = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, query, null);
        } catch (MalformedQueryException | IllegalArgumentException e) {
            return new Verdict("The query could not be parsed");
        }
        // FROM or FROM NAMED gives the query a Dataset, and any Dataset at all is rejected.
        if (parsed.getDataset() != null) {
            return new Verdict(QUERY_PROJECT_GRAPH);
        }
        ScopeVisitor scope = new ScopeVisitor();
        // The whole algebra tree is walked, including nested subqueries and OPTIONAL parts.
        parsed.getTupleExpr().visit(scope);
        return scope.escapes ? new Verdict(QUERY_PROJECT_GRAPH) : Verdict.OK;
    }

    /** Una operación se queda en el grafo del proyecto si no nombra ningún grafo:
     *  entonces todo cae en el grafo por defecto. */
    private static boolean staysInProjectGraph(UpdateExpr update) {
        // Las demás operaciones (CLEAR, DROP, CREATE, COPY, MOVE, ADD, LOAD) no son
        // InsertData, DeleteData ni Modify: caen en el caso por defecto y se rechazan.
        if (update instanceof InsertData insertData) {
            // A DATA block is checked as text, so any GRAPH keyword inside it rejects the
            // operation.
            return !SparqlText.hasKeyword(insertData.getDataBlock(), "GRAPH");
        }
        if (update instanceof DeleteData deleteData) {
            return !SparqlText.hasKeyword(deleteData.getDataBlock(), "GRAPH");
        }
        if (update instanceof Modify modify) {
            // Se recorre el árbol de las tres cláusulas y se rechaza ante cualquier
            // contexto o SERVICE. No se mira el texto: un literal "graph" no mueve nada.
            ScopeVisitor scope = new ScopeVisitor();
            // A clause may be missing; for example a DELETE-only Modify has no insert expression.
            // Missing clauses are skipped.
            for (TupleExpr part : new TupleExpr[]{
                    modify.getDeleteExpr(), modify.getInsertExpr(), modify.getWhereExpr()}) {
                if (part != null) {
                    part.visit(scope);
                }
            }
            // One visitor is shared by all three clauses, so a graph in any one of them rejects
            // the whole operation.
            return !scope.escapes;
        }
        // Anything other than the three accepted kinds is rejected.
        return false;
    }

    /** Marca si el árbol sale del grafo por defecto: por un patrón con scope
     *  NAMED_CONTEXTS o con {@code contextVar}, por SERVICE, o por patrones de ruta
     *  ({@code ArbitraryLengthPath} y {@code ZeroLengthPath}) con {@code contextVar}. */
    private static final class ScopeVisitor extends AbstractQueryModelVisitor<RuntimeException> {

        /**
         * The flag only ever goes from false to true, so one escape anywhere in the tree decides
         * the result.
         */
        boolean escapes;

        @Override
        public void meet(org.eclipse.rdf4j.query.algebra.StatementPattern pattern) {
            if (pattern.getScope() == org.eclipse.rdf4j.query.algebra.StatementPattern.Scope.NAMED_CONTEXTS
                    || pattern.getContextVar() != null) {
                escapes = true;
            }
            // The walk continues into the pattern's children so the rest of the tree is still
            // checked.
            super.meet(pattern);
        }

        /** SERVICE delega a un endpoint remoto: se rechaza sin mirar el cuerpo. */
        @Override
        public void meet(org.eclipse.rdf4j.query.algebra.Service service) {
            // super is not called here, so nothing inside the SERVICE body is walked.
            escapes = true;
        }

        /** Patrón de ruta de longitud arbitraria con grafo. */
        @Override
        public void meet(org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath path) {
            if (path.getContextVar() != null) {
                escapes = true;
            }
            super.meet(path);
        }

        /** Patrón de ruta de longitud cero con grafo. */
        @Override
        public void meet(org.eclipse.rdf4j.query.algebra.ZeroLengthPath path) {
            if (path.getContextVar() != null) {
                escapes = true;
            }
            super.meet(path);
        }
    }
}
