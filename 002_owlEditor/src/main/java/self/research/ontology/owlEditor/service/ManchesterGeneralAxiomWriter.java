/*
 * Saves an ontology so that Manchester syntax keeps its general class axioms. save finds every
 * equivalent- or disjoint-classes axiom whose expressions are all anonymous, ignoring imports. It
 * removes them from the ontology through the manager, saves the rest, and adds them back. It then
 * appends them as frames built by frames(), which names entities through shortForm using the
 * format's prefixes. The ontology is changed for the length of the save, and the frames go into
 * the same stream after the main document.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.formats.ManchesterSyntaxDocumentFormat;
import org.semanticweb.owlapi.manchestersyntax.renderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDocumentFormat;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLNaryClassAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.model.PrefixManager;
import org.semanticweb.owlapi.model.parameters.Imports;
import org.semanticweb.owlapi.util.DefaultPrefixManager;

/**
 * Saves an ontology, writing general class axioms separately for Manchester
 * syntax. Equivalent- and disjoint-classes axioms whose class expressions are
 * all anonymous are removed before the document is saved, restored afterwards,
 * and appended as {@code EquivalentClasses} / {@code DisjointClasses} frames
 * rendered with the document's prefixes. Other formats are saved unchanged.
 */
final class ManchesterGeneralAxiomWriter {

  private ManchesterGeneralAxiomWriter() {}

  static void save(OWLOntologyManager manager, OWLOntology ontology,
      OWLDocumentFormat format, OutputStream out)
      throws OWLOntologyStorageException, IOException {
    if (!(format instanceof ManchesterSyntaxDocumentFormat)) {
      manager.saveOntology(ontology, format, out);
      return;
    }
    Set<OWLNaryClassAxiom> general = new LinkedHashSet<>();
    for (OWLNaryClassAxiom ax : ontology.getAxioms(AxiomType.EQUIVALENT_CLASSES, Imports.EXCLUDED)) {
      // An axiom with even one named class is not collected, so the normal save writes it.
      if (ax.classExpressions().allMatch(ce -> ce.isAnonymous())) {
        general.add(ax);
      }
    }
    for (OWLNaryClassAxiom ax : ontology.getAxioms(AxiomType.DISJOINT_CLASSES, Imports.EXCLUDED)) {
      if (ax.classExpressions().allMatch(ce -> ce.isAnonymous())) {
        general.add(ax);
      }
    }
    // With nothing collected, the save is the same as for other formats and nothing is appended.
    if (general.isEmpty()) {
      manager.saveOntology(ontology, format, out);
      return;
    }

    // The finally block adds the axioms back even when saving throws. In that case the exception
    // leaves the method and no frames are written.
    manager.removeAxioms(ontology, general);
    try {
      manager.saveOntology(ontology, format, out);
    } finally {
      manager.addAxioms(ontology, general);
    }
    out.write(frames(general, format).getBytes(StandardCharsets.UTF_8));
  }

  private static String frames(Set<OWLNaryClassAxiom> general, OWLDocumentFormat format) {
    // If the format carries no prefixes, an empty prefix manager is used, so every entity is
    // written as a full IRI.
    PrefixManager prefixes = format.isPrefixOWLDocumentFormat()
        ? format.asPrefixOWLDocumentFormat()
        : new DefaultPrefixManager();
    StringBuilder text = new StringBuilder();
    for (OWLNaryClassAxiom ax : general) {
      ManchesterOWLSyntaxOWLObjectRendererImpl renderer = new ManchesterOWLSyntaxOWLObjectRendererImpl();
      renderer.setShortFormProvider(entity -> shortForm(prefixes, entity.getIRI()));
      String frame = ax instanceof OWLEquivalentClassesAxiom ? "EquivalentClasses: " : "DisjointClasses: ";
      // Each expression is wrapped in parentheses, and any whitespace run becomes one space so a
      // frame stays on one line, for example "EquivalentClasses: (p some A), (q some B)".
      text.append('\n')
          .append(frame)
          .append(ax.classExpressions()
              .map(ce -> "(" + renderer.render(ce).replaceAll("\\s+", " ") + ")")
              .collect(Collectors.joining(", ")))
          .append('\n');
    }
    return text.toString();
  }

  /** The prefixed name of iri without a leading colon, or the full IRI in angle brackets when no prefix matches. */
  private static String shortForm(PrefixManager prefixes, IRI iri) {
    String prefixed = prefixes.getPrefixIRI(iri);
    if (prefixed == null) {
      return "<" + iri + ">";
    }
    // A default-prefix name such as ":Person" becomes "Person", while "ex:Person" is kept as it
    // is.
    return prefixed.startsWith(":") ? prefixed.substring(1) : prefixed;
  }
}
