package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IRI-based grouping of an import's newly-added triples, given as N-Triples lines.
 *
 * <p>Returns {@code group -> { total, offset, items:[{iri, name, assertions?}] }} for every group, including
 * empty ones. {@code individuals} and {@code updatedIndividuals} carry a compact assertions payload per item;
 * other groups carry identity only. Each group lists at most {@code limit} items but exposes the full
 * {@code total} count.
 */
public final class ImportItemsSummary {

  private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
  private static final String OWL = "http://www.w3.org/2002/07/owl#";
  private static final String RDF_TYPE = RDF + "type";
  private static final String RDFS_LABEL = RDFS + "label";
  public static final String UPDATED_INDIVIDUALS = "updatedIndividuals";

  /** rdf:type object IRI -> summary group key. */
  private static final Map<String, String> KINDS = new LinkedHashMap<>();
  static {
    // Insertion order here fixes the order of groups in every summary. parse adds
    // updatedIndividuals last.
    KINDS.put(OWL + "Class", "classes");
    KINDS.put(OWL + "NamedIndividual", "individuals");
    KINDS.put(OWL + "ObjectProperty", "objectProperties");
    KINDS.put(OWL + "DatatypeProperty", "dataProperties");
    KINDS.put(OWL + "AnnotationProperty", "annotationProperties");
    KINDS.put(RDFS + "Datatype", "datatypes");
  }
  private static final java.util.Set<String> ANNOTATION_PREDICATES = java.util.Set.of(
      RDFS + "comment", RDFS + "seeAlso", RDFS + "isDefinedBy");
  private static final java.util.Set<String> OTHER_PREDICATES = java.util.Set.of(
      OWL + "sameAs", OWL + "differentFrom");

  /** One property assertion with a readable property label and raw IRI for links/missing labels. */
  public record Link(String property, String propertyIri, String target, String targetIri) {}

  /** One data or annotation value with readable and raw predicate IRIs. */
  public record Value(String property, String propertyIri, String value) {}

  /** Compact payload used by individual rows. */
  public record Assertions(List<String> classes, List<Link> objects, List<Value> data,
      List<Value> annotations, List<Link> other) {
    boolean isEmpty() {
      return classes.isEmpty() && objects.isEmpty() && data.isEmpty()
          && annotations.isEmpty() && other.isEmpty();
    }
  }

  /** One displayed item. {@code assertions} is populated only for individual groups. */
  public record Item(String iri, String name, Assertions assertions) {}

  /** {@code total} is the full group size; {@code offset} positions {@code items} within that group. */
  public record Group(int total, int offset, List<Item> items) {}

  private record Triple(String subject, String predicate, String object, boolean objectIsIri) {}

  private ImportItemsSummary() {}

  /**
   * First page of every group. Malformed lines are skipped so a single unexpected line cannot fail the
   * summary.
   */
  public static Map<String, Group> of(List<String> addedTriples, int limit) {
    return parse(addedTriples).summary(limit);
  }

  /** Returns one bounded page for a known group, or {@code null} for an unknown group. */
  public static Group page(List<String> addedTriples, String group, int offset, int limit) {
    return parse(addedTriples).pageOf(group, offset, limit);
  }

  public static Parsed parse(List<String> addedTriples) {
    List<Triple> triples = new ArrayList<>();
    // A null list is treated as empty, which yields every group with total 0.
    for (String line : addedTriples == null ? List.<String>of() : addedTriples) {
      Triple t = parseTriple(line);
      if (t != null) triples.add(t);
    }

    Parsed p = new Parsed();
    KINDS.values().forEach(k -> p.groups.put(k, new LinkedHashSet<>()));
    p.groups.put("updatedIndividuals", new LinkedHashSet<>());

    // First classify declarations and remember each subject's first non-blank rdfs:label. Declaration order
    // drives the item order; the label is display metadata and is not an assertion.
    for (Triple t : triples) {
      if (RDF_TYPE.equals(t.predicate) && t.objectIsIri) {
        String kind = KINDS.get(t.object);
        // Sets keep first-declaration order and drop repeated declarations of the same subject.
        if (kind != null) p.groups.get(kind).add(t.subject);
      } else if (RDFS_LABEL.equals(t.predicate) && !t.objectIsIri) {
        String label = literalText(t.object);
        // putIfAbsent keeps the first non-blank label; later labels for the same subject are
        // ignored.
        if (label != null && !label.isBlank()) p.labels.putIfAbsent(t.subject, label);
      }
    }

    Set<String> nonIndividuals = new LinkedHashSet<>();
    for (Map.Entry<String, Set<String>> e : p.groups.entrySet()) {
      // A subject declared both as an individual and as a class, property or datatype lands here,
      // so no assertions are collected for it.
      if (!e.getKey().equals("individuals") && !e.getKey().equals("updatedIndividuals")) {
        nonIndividuals.addAll(e.getValue());
      }
    }

    // Then collect assertions for every subject that is not a declared class, property or datatype.
    for (Triple t : triples) {
      // Labels were consumed in the first pass and are never reported as annotations.
      if (nonIndividuals.contains(t.subject) || RDFS_LABEL.equals(t.predicate)) continue;
      if (RDF_TYPE.equals(t.predicate)) {
        // Typing to a declaration kind or to any RDF/RDFS/OWL IRI is not a class membership. Every
        // other rdf:type object becomes a class name.
        if (t.objectIsIri && !KINDS.containsKey(t.object) && !isBuiltIn(t.object)) {
          p.assertionsOf(t.subject).classes().add(p.name(t.object));
        }
      } else if (OTHER_PREDICATES.contains(t.predicate)) {
        p.assertionsOf(t.subject).other().add(new Link(
            p.name(t.predicate), t.predicate,
            t.objectIsIri ? p.name(t.object) : literalText(t.object),
            t.objectIsIri ? t.object : null));
      } else if (ANNOTATION_PREDICATES.contains(t.predicate)
          || p.groups.get("annotationProperties").contains(t.predicate)) {
        p.assertionsOf(t.subject).annotations().add(new Value(
            p.name(t.predicate), t.predicate,
            t.objectIsIri ? t.object : literalText(t.object)));
      } else if (isBuiltIn(t.predicate)) {
        // Other RDF/RDFS/OWL predicates are not reported as assertions.
      } else {
        // A predicate is treated as an object property when it is declared as one. It also counts
        // when it is not declared as a data property and its object is an IRI.
        boolean object = p.groups.get("objectProperties").contains(t.predicate)
            || (!p.groups.get("dataProperties").contains(t.predicate) && t.objectIsIri);
        // A declared object property with a literal object still goes to data, because a Link
        // needs a target IRI.
        if (object && t.objectIsIri) {
          p.assertionsOf(t.subject).objects().add(new Link(
              p.name(t.predicate), t.predicate, p.name(t.object), t.object));
        } else {
          p.assertionsOf(t.subject).data().add(new Value(
              p.name(t.predicate), t.predicate,
              t.objectIsIri ? t.object : literalText(t.object)));
        }
      }
    }

    // Subjects with assertions that are not declared individuals count as updated individuals.
    Set<String> declared = p.groups.get("individuals");
    for (Map.Entry<String, Assertions> e : p.assertions.entrySet()) {
      // Declared individuals are listed only under individuals, never also under
      // updatedIndividuals.
      if (!declared.contains(e.getKey()) && !e.getValue().isEmpty()) {
        p.groups.get("updatedIndividuals").add(e.getKey());
      }
    }
    return p;
  }

  /**
   * Parsed groups, labels and assertions; callers can compute further pages without parsing the lines again.
   */
  public static final class Parsed {
    final Map<String, Set<String>> groups = new LinkedHashMap<>();
    final Map<String, String> labels = new HashMap<>();
    final Map<String, Assertions> assertions = new LinkedHashMap<>();

    public Map<String, Group> summary(int limit) {
      Map<String, Group> summary = new LinkedHashMap<>();
      for (String group : groups.keySet()) summary.put(group, page(group, 0, limit));
      return summary;
    }

    public Group pageOf(String group, int offset, int limit) {
      return groups.containsKey(group) ? page(group, offset, limit) : null;
    }

    Assertions assertionsOf(String subject) {
      return assertions.computeIfAbsent(subject, s -> new Assertions(new ArrayList<>(),
          new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
    }

    String name(String iri) {
      return labels.getOrDefault(iri, ImportItemsSummary.localName(iri));
    }

    Group page(String group, int offset, int limit) {
      // Each page copies the group into a list; item order follows the LinkedHashSet.
      List<String> iris = new ArrayList<>(groups.get(group));
      // The offset is clamped to [0, size] and a negative limit means 0. With 5 items, offset 7
      // and limit 3 give from 5, no items and a reported offset of 5.
      int from = Math.max(0, Math.min(offset, iris.size()));
      int to = Math.min(iris.size(), from + Math.max(0, limit));
      boolean withAssertions = group.equals("individuals") || group.equals("updatedIndividuals");
      List<Item> items = new ArrayList<>();
      for (String iri : iris.subList(from, to)) {
        // A subject with no collected assertions gets null here, even in the individual groups.
        items.add(new Item(iri, name(iri), withAssertions ? assertions.get(iri) : null));
      }
      return new Group(iris.size(), from, items);
    }
  }

  /** Parse one N-Triples line whose subject and predicate are IRIs; returns {@code null} otherwise. */
  private static Triple parseTriple(String line) {
    if (line == null) return null;
    String s = line.trim();
    // Only a trailing " ." is stripped; a dot without the space stays part of the object.
    if (s.endsWith(" .")) s = s.substring(0, s.length() - 2).trim();
    if (!s.startsWith("<")) return null;
    // The subject ends at the first '>'. A subject or predicate not starting with '<', such as a
    // blank node, makes the line be skipped.
    int subjectEnd = s.indexOf('>');
    if (subjectEnd < 0) return null;
    String subject = s.substring(1, subjectEnd);
    String rest = s.substring(subjectEnd + 1).trim();
    if (!rest.startsWith("<")) return null;
    int predicateEnd = rest.indexOf('>');
    if (predicateEnd < 0) return null;
    String predicate = rest.substring(1, predicateEnd);
    String object = rest.substring(predicateEnd + 1).trim();
    // A non-IRI object keeps its raw form, with quotes, language tag and datatype included, for
    // literalText to decode.
    if (object.startsWith("<") && object.endsWith(">")) {
      return new Triple(subject, predicate, object.substring(1, object.length() - 1), true);
    }
    return new Triple(subject, predicate, object, false);
  }

  private static boolean isBuiltIn(String iri) {
    return iri.startsWith(RDF) || iri.startsWith(RDFS) || iri.startsWith(OWL);
  }

  /** The text after the last '#' or '/', or the whole IRI when there is none. */
  static String localName(String iri) {
    int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
    return cut >= 0 && cut < iri.length() - 1 ? iri.substring(cut + 1) : iri;
  }

  /** Decode the lexical form of an N-Triples literal; anything not starting with a quote is returned as is. */
  private static String literalText(String literal) {
    if (!literal.startsWith("\"")) return literal;
    StringBuilder out = new StringBuilder();
    for (int i = 1; i < literal.length(); i++) {
      char ch = literal.charAt(i);
      if (ch == '\\' && i + 1 < literal.length()) {
        char next = literal.charAt(++i);
        // Only n, r and t are mapped. Any other escaped character is kept as itself, so an escaped
        // quote yields a quote.
        out.append(switch (next) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; default -> next; });
      } else if (ch == '"') {
        // Decoding stops at the first unescaped quote and drops any @lang or ^^datatype suffix.
        // For example, "a\tb"@en gives a, a tab, then b.
        return out.toString();
      } else {
        out.append(ch);
      }
    }
    return out.toString();
  }
}
