package self.research.ontology.owlEditor.service.delta;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;

import self.research.ontology.owlEditor.service.Limit;

/**
 * The exact change of a graph: the statements it lost ({@code deleted}) and gained
 * ({@code inserted}). Blank nodes keep their labels, so deltas of canonicalised graphs
 * ({@link CanonicalGraph}) can be compared and stored as N-Triples.
 */
public record ExactDelta(Model deleted, Model inserted) {

    /** The statements of {@code before} missing from {@code after}, and the reverse. */
    public static ExactDelta between(Model before, Model after) {
        return new ExactDelta(minus(before, after), minus(after, before));
    }

    public boolean isEmpty() {
        return deleted.isEmpty() && inserted.isEmpty();
    }

    /** More statements than one exactly undoable step may carry ({@link Limit#MAX_DELTA_TRIPLES}). */
    public boolean isTooLarge() {
        return deleted.size() + inserted.size() > Limit.MAX_DELTA_TRIPLES.value();
    }

    /** This delta less the given deleted and inserted statements. */
    public ExactDelta without(Model deletedPart, Model insertedPart) {
        return new ExactDelta(minus(deleted, deletedPart), minus(inserted, insertedPart));
    }

    /** True when every statement of each side is on the same side of {@code other}. */
    public boolean coveredBy(ExactDelta other) {
        return minus(deleted, other.deleted()).isEmpty() && minus(inserted, other.inserted()).isEmpty();
    }

    /** The statements as N-Triples, blank-node labels kept, as stored on a history change. */
    public static String write(Model model) {
        StringWriter out = new StringWriter();
        Rio.write(model, out, RDFFormat.NTRIPLES);
        return out.toString();
    }

    /** Reads what {@link #write} wrote, blank-node labels kept; null reads as empty. */
    static Model read(String ntriples) {
        if (ntriples == null) {
            return new LinkedHashModel();
        }
        try {
            return Rio.parse(new StringReader(ntriples), RDFFormat.NTRIPLES,
                    new ParserConfig().set(BasicParserSettings.PRESERVE_BNODE_IDS, true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Model minus(Model from, Model others) {
        Model out = new LinkedHashModel();
        for (Statement st : from) {
            if (!others.contains(st.getSubject(), st.getPredicate(), st.getObject())) {
                out.add(st.getSubject(), st.getPredicate(), st.getObject());
            }
        }
        return out;
    }
}
