/*
 * Turns off URI syntax checking in RDF4J parser configurations so that malformed IRIs do not stop
 * a parse. Both public overloads feed one private method, and the connection overload returns its
 * argument so calls can be chained.
 */
package self.research.ontology.owlEditor.service;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;

public final class TolerantRdfParsing {

    private TolerantRdfParsing() {}

    public static RepositoryConnection apply(RepositoryConnection connection) {
        apply(connection.getParserConfig());
        return connection;
    }

    public static void apply(RDFParser parser) {
        apply(parser.getParserConfig());
    }

    private static void apply(ParserConfig config) {
        config.set(BasicParserSettings.VERIFY_URI_SYNTAX, false);
        config.addNonFatalError(BasicParserSettings.VERIFY_URI_SYNTAX);
    }
}
