package self.research.ontology.owlEditor.service;

/**
 * SPARQL update that removes list-valued axioms in which a resource appears as
 * an rdf:List member. The query uses the {@code rdf:} and {@code owl:} prefixes.
 */
final class ListAxiomCleanupSparql {

  private ListAxiomCleanupSparql() {
  }

  /**
   * Builds two deletes for lists that hold {@code iri} as an item. The first
   * deletes blank axiom nodes whose {@code owl:members} or
   * {@code owl:distinctMembers} is such a list, together with the list's blank
   * cells. The second deletes {@code owl:disjointUnionOf}, {@code owl:hasKey}
   * and {@code owl:propertyChainAxiom} triples pointing at such a list, together
   * with the list's blank cells.
   */
  static String deleteReferencing(String iri) {
    // The encoded IRI fills both %1$s slots, and the two updates run in order. rdf:rest* includes
    // the zero-length path, so ?cell also covers ?head itself. The isBlank filter leaves rdf:nil
    // and named nodes untouched.
    return """
        DELETE { ?axiom ?ap ?ao . ?cell ?cp ?co . }
        WHERE {
          ?member rdf:first <%1$s> .
          ?head rdf:rest* ?member .
          ?axiom owl:members|owl:distinctMembers ?head .
          FILTER(isBlank(?axiom))
          ?axiom ?ap ?ao .
          ?head rdf:rest* ?cell .
          FILTER(isBlank(?cell))
          ?cell ?cp ?co .
        };
        DELETE { ?owner ?lp ?head . ?cell ?cp ?co . }
        WHERE {
          ?member rdf:first <%1$s> .
          ?head rdf:rest* ?member .
          ?owner ?lp ?head .
          FILTER(?lp IN (owl:disjointUnionOf, owl:hasKey, owl:propertyChainAxiom))
          ?head rdf:rest* ?cell .
          FILTER(isBlank(?cell))
          ?cell ?cp ?co .
        }"""
        .formatted(iriRef(iri));
  }

  /** Percent-encodes the characters that may not appear inside a SPARQL IRI reference. */
  private static String iriRef(String iri) {
    if (iri == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(iri.length());
    for (char c : iri.toCharArray()) {
      // Space, control characters and the listed delimiters are encoded, so a '>' cannot end the
      // IRI reference early. For example, a space becomes %20 and '<' becomes %3C. Other
      // characters, including non-ASCII ones, pass through unchanged.
      if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
        // Every encoded character is at most 0x7C, so %02X always yields exactly two hex digits.
        out.append('%').append(String.format("%02X", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }
}
