package self.research.ontology.owlEditor.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;

/**
 * The rule subgraph of a graph pair: the {@code swrl:Imp} and
 * {@code swrl:Variable} nodes plus the blank nodes reachable from them, and the
 * declarations for the IRIs the rules mention.
 */
final class RuleGraphScope {

    private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

    private static final IRI IMP = VF.createIRI("http://www.w3.org/2003/11/swrl#Imp");

    private static final IRI VARIABLE = VF.createIRI("http://www.w3.org/2003/11/swrl#Variable");

    private static final List<IRI> DECLARATIONS = List.of(
            OWL.CLASS, OWL.OBJECTPROPERTY, OWL.DATATYPEPROPERTY,
            OWL.ANNOTATIONPROPERTY, RDFS.DATATYPE, OWL.NAMEDINDIVIDUAL);

    private RuleGraphScope() {
    }

    /** {@code [before, after]}, both scoped to the rule subgraph and its declarations. */
    static Model[] pair(Model before, Model after) {
        // Each core is a new model, so the declarations added below go into the scoped copies and
        // never into before or after.
        Model oldCore = core(before);
        Model newCore = core(after);

        // Mentions are collected from both sides, so each side gets declarations for every IRI
        // either side's rules use. The two scopes are then built over the same entity set.
        Set<IRI> mentioned = new LinkedHashSet<>();
        mention(oldCore, mentioned);
        mention(newCore, mentioned);
        // owl:sameAs / owl:differentFrom declarations are always carried along.
        mentioned.add(OWL.SAMEAS);
        mentioned.add(OWL.DIFFERENTFROM);
        declare(before, oldCore, mentioned);
        declare(after, newCore, mentioned);
        return new Model[] {oldCore, newCore};
    }

    private static void mention(Model core, Set<IRI> mentioned) {
        for (Statement st : core) {
            mentioned.add(st.getPredicate());
            // Subjects are not collected because they are always rule roots or blank nodes reached
            // from them.
            if (st.getObject() instanceof IRI o) {
                mentioned.add(o);
            }
        }
    }

    private static void declare(Model full, Model into, Set<IRI> mentioned) {
        for (IRI entity : mentioned) {
            for (IRI type : DECLARATIONS) {
                // Only rdf:type triples naming one of the declaration types are copied; any other
                // typing of a mentioned IRI stays out.
                into.addAll(full.filter(entity, RDF.TYPE, type));
            }
        }
    }

    /**
     * The rule subgraph reachable from its {@code swrl:Imp} and
     * {@code swrl:Variable} nodes, returned as a fresh model so callers may
     * declare more triples into it.
     *
     * <p>Blank nodes are followed transitively: a rule is a tree of blank nodes,
     * so the atoms inside its antecedent and consequent are included too.
     */
    private static Model core(Model full) {
        Set<Resource> roots = new LinkedHashSet<>();
        full.filter(null, RDF.TYPE, IMP).subjects().forEach(roots::add);
        full.filter(null, RDF.TYPE, VARIABLE).subjects().forEach(roots::add);

        Model scoped = new LinkedHashModel();
        Deque<Resource> queue = new ArrayDeque<>(roots);
        // A blank node is queued at most once, so shared or cyclic blank nodes cannot loop the
        // walk. IRI objects are never followed.
        Set<Resource> seen = new HashSet<>(roots);
        while (!queue.isEmpty()) {
            Resource subject = queue.poll();
            for (Statement st : full.filter(subject, null, null)) {
                scoped.add(st);
                if (st.getObject() instanceof BNode node && seen.add(node)) {
                    queue.add(node);
                }
            }
        }
        return scoped;
    }
}
