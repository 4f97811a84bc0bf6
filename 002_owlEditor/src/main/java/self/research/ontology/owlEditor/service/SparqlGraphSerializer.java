package self.research.ontology.owlEditor.service;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.Rio;

/** Chooses the text format of a graph answer (by name or Accept header) and writes it. */
public final class SparqlGraphSerializer {

    /** Format names a request may give, in the order they are listed to the user. */
    private static final Map<String, RDFFormat> BY_NAME = new LinkedHashMap<>();

    static {
        BY_NAME.put("turtle", RDFFormat.TURTLE);
        BY_NAME.put("ntriples", RDFFormat.NTRIPLES);
        BY_NAME.put("nquads", RDFFormat.NQUADS);
        BY_NAME.put("rdfxml", RDFFormat.RDFXML);
        BY_NAME.put("jsonld", RDFFormat.JSONLD);
        BY_NAME.put("trig", RDFFormat.TRIG);
        BY_NAME.put("n3", RDFFormat.N3);
        BY_NAME.put("trix", RDFFormat.TRIX);
        BY_NAME.put("rdfjson", RDFFormat.RDFJSON);
    }

    private SparqlGraphSerializer() {}

    /** The format called {@code name} (case and {@code -}/{@code _} ignored). */
    public static RDFFormat formatByName(String name) {
        RDFFormat format = BY_NAME.get(name.trim().toLowerCase(Locale.ROOT).replaceAll("[-_]", ""));
        if (format == null) {
            throw new SparqlQueryRejectedException("Unknown format '" + name + "'; use one of "
                    + String.join(", ", BY_NAME.keySet()) + ".");
        }
        return format;
    }

    /** The first text format the Accept header lists; Turtle when it lists none. */
    public static RDFFormat formatByAccept(String accept) {
        if (accept != null) {
            for (String range : accept.split(",")) {
                String mime = range.split(";", 2)[0].trim();
                RDFFormat format = Rio.getWriterFormatForMIMEType(mime).orElse(null);
                if (format != null && format.hasCharset()) {
                    return format;
                }
            }
        }
        return RDFFormat.TURTLE;
    }

    /** The name {@link #formatByName} knows the format by. */
    public static String formatName(RDFFormat format) {
        return BY_NAME.entrySet().stream().filter(e -> e.getValue().equals(format))
                .map(Map.Entry::getKey).findFirst().orElse(format.getDefaultFileExtension());
    }

    /** The statements written in {@code format}, with {@code namespaces} as prefixes. */
    public static String serialize(List<Statement> statements, Map<String, String> namespaces, RDFFormat format) {
        StringWriter out = new StringWriter();
        RDFWriter writer = Rio.createWriter(format, out);
        writer.startRDF();
        namespaces.forEach(writer::handleNamespace);
        statements.forEach(writer::handleStatement);
        writer.endRDF();
        return out.toString();
    }
}
