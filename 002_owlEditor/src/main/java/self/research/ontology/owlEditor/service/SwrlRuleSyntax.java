/*
 * Reads and writes SWRL rules as text, checking every class, property and individual against a
 * fixed signature. The constructor indexes that signature twice: by IRI, to learn each entity's
 * kinds, and by local name, to resolve bare names. Parsing runs a position-based Reader over the
 * text and collects raw arguments (variables, literals and unresolved names). atomOf then turns
 * each predicate and its arguments into a typed atom, using expand to resolve names and known to
 * refuse unknown ones with spelling suggestions. Rendering runs the other way through name(),
 * which prints each IRI with a prefix that reads back to it.
 */
package self.research.ontology.owlEditor.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.EntityType;
import org.semanticweb.owlapi.model.HasIRI;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.SWRLArgument;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLDArgument;
import org.semanticweb.owlapi.model.SWRLDifferentIndividualsAtom;
import org.semanticweb.owlapi.model.SWRLIArgument;
import org.semanticweb.owlapi.model.SWRLIndividualArgument;
import org.semanticweb.owlapi.model.SWRLLiteralArgument;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.SWRLSameIndividualAtom;
import org.semanticweb.owlapi.model.SWRLVariable;
import org.semanticweb.owlapi.vocab.Namespaces;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.semanticweb.owlapi.vocab.SWRLBuiltInsVocabulary;

/**
 * The human-readable SWRL syntax, read and written:
 * {@code Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThanOrEqual(?a, 18) -> Adult(?p)}.
 * Names are {@code prefix:Name}, a bare {@code Name} (the default namespace, else the one entity
 * with that local name) or {@code <IRI>}; they must be in the given signature, except built-ins
 * and datatypes. A rendered rule parses back to the same rule.
 */
final class SwrlRuleSyntax {

    /** Namespace of the variables a parsed rule uses. */
    static final String VARIABLES = "urn:swrl:var#";

    private static final String SWRLB = Namespaces.SWRLB.toString();
    /**
     * Local parts that name() may print unquoted: they start and end with a letter, digit or '_',
     * so word() reads them back whole; "a.b" qualifies, "a." does not, because word() drops a
     * trailing dot.
     */
    private static final Pattern LOCAL = Pattern.compile("[\\p{L}\\p{N}_]([\\p{L}\\p{N}_.-]*[\\p{L}\\p{N}_])?");
    /**
     * An optional minus, digits and an optional fraction, with no exponent; "-1.5" matches, "1."
     * and "1e3" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final OWLDataFactory DF = OWLManager.getOWLDataFactory();

    /** The rule text is not valid; the suggestions say what was probably meant. */
    static final class Invalid extends Exception {
        /**
         * Filled only by known(), with up to three guesses; every other refusal carries an empty
         * list.
         */
        private final List<String> suggestions;

        Invalid(String message, List<String> suggestions) {
            super(message);
            this.suggestions = suggestions;
        }

        List<String> suggestions() {
            return suggestions;
        }
    }

    /** A name as written, and the IRI it was written as when it had {@code <...>}. */
    private record Name(String written, IRI iri) {
    }

    /**
     * Insertion order is kept, so the built-in prefixes come first and a caller's prefix with the
     * same key replaces its value.
     */
    private final Map<String, String> prefixes = new LinkedHashMap<>();
    /**
     * A set per IRI, because one IRI may be declared as several kinds, such as a class and an
     * individual.
     */
    private final Map<IRI, Set<EntityType<?>>> kinds = new HashMap<>();
    /**
     * Bare names resolve through this map only when exactly one entity has that local name.
     */
    private final Map<String, Set<IRI>> byLocalName = new HashMap<>();

    SwrlRuleSyntax(Map<String, String> prefixes, Collection<? extends OWLEntity> signature) {
        this.prefixes.putAll(Map.of("rdf", Namespaces.RDF.toString(), "rdfs", Namespaces.RDFS.toString(),
                "owl", Namespaces.OWL.toString(), "xsd", Namespaces.XSD.toString(), "swrlb", SWRLB));
        this.prefixes.putAll(prefixes);
        for (OWLEntity entity : signature) {
            kinds.computeIfAbsent(entity.getIRI(), iri -> new HashSet<>()).add(entity.getEntityType());
            byLocalName.computeIfAbsent(localName(entity.getIRI().toString()), k -> new HashSet<>())
                    .add(entity.getIRI());
        }
    }

    // ---- reading ----

    SWRLRule parse(String text) throws Invalid {
        // The Reader holds the cursor, and each parse gets a fresh one.
        Reader in = new Reader(text);
        // The body stops in front of "->" without consuming it, so the following take() can demand
        // it.
        List<SWRLAtom> body = in.atoms("->");
        if (!in.take("->")) {
            throw in.error("Expected '->' between the body and the head");
        }
        List<SWRLAtom> head = in.atoms(null);
        if (!in.end()) {
            throw in.error("Unexpected text");
        }
        // Either side may be empty ("-> Adult(?p)" parses), but not both.
        if (body.isEmpty() && head.isEmpty()) {
            throw new Invalid("A rule needs at least one atom", List.of());
        }
        return DF.getSWRLRule(body, head);
    }

    private final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Returns an empty list when the stop token (or, with a null stop, the end of text) comes
         * first; otherwise it reads one atom, then another after each '^'. Empty text with stop
         * "->" is not empty-stopped, so it fails in name() with "Expected a name".
         */
        List<SWRLAtom> atoms(String stop) throws Invalid {
            List<SWRLAtom> atoms = new ArrayList<>();
            if (stop == null ? end() : peek(stop)) {
                return atoms;
            }
            do {
                atoms.add(atom());
            } while (take("^"));
            return atoms;
        }

        /**
         * At least one argument is read, so "Person()" fails inside argument() when name() finds
         * no word.
         */
        SWRLAtom atom() throws Invalid {
            Name predicate = name();
            if (!take("(")) {
                throw error("Expected '(' after '" + predicate.written() + "'");
            }
            List<Object> args = new ArrayList<>();
            do {
                args.add(argument());
            } while (take(","));
            if (!take(")")) {
                throw error("Expected ',' or ')'");
            }
            return atomOf(predicate, args);
        }

        /** A variable, a literal, or a name. */
        Object argument() throws Invalid {
            // The order of tests decides ambiguous text: variable, quoted literal, number,
            // boolean, and only then a name.
            skip();
            if (take("?")) {
                return DF.getSWRLVariable(IRI.create(VARIABLES + word("a variable name after '?'")));
            }
            if (take("\"")) {
                return literal();
            }
            int start = pos;
            // Greedily takes a run of digits, '-' and '.'; "18" becomes an xsd:integer and "-1.5"
            // an xsd:decimal, while "3rd" is rewound because a letter follows, and is read as a
            // name.
            while (pos < text.length() && "-.0123456789".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            // Digits that run on into a name are the start of that name.
            if (NUMBER.matcher(number).matches()
                    && (pos == text.length() || !Character.isLetter(text.charAt(pos)) && text.charAt(pos) != '_')) {
                return DF.getOWLLiteral(number, DF.getOWLDatatype(numberType(number)));
            }
            pos = start;
            // peekWord needs a boundary after the word, so "trueValue" or "true:x" are read as
            // names, not booleans.
            if (peekWord("true") || peekWord("false")) {
                return DF.getOWLLiteral(Boolean.parseBoolean(word("")));
            }
            return name();
        }

        /**
         * Called after the opening quote. A backslash takes the next character verbatim, which is
         * how render() escapes '"' and '\'. A typed or language suffix may follow the closing
         * quote.
         */
        OWLLiteral literal() throws Invalid {
            StringBuilder value = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                value.append(c == '\\' && pos < text.length() ? text.charAt(pos++) : c);
            }
            // The increment steps over the closing quote; reaching the end of the text instead
            // means the quote was never closed.
            if (pos++ >= text.length()) {
                throw error("Missing closing '\"'");
            }
            if (take("^^")) {
                // The datatype name is expanded but not looked up in the signature.
                return DF.getOWLLiteral(value.toString(), DF.getOWLDatatype(expand(name())));
            }
            if (pos < text.length() && text.charAt(pos) == '@') {
                pos++;
                return DF.getOWLLiteral(value.toString(), word("a language tag after '@'"));
            }
            return DF.getOWLLiteral(value.toString());
        }

        /**
         * "<...>" is taken verbatim up to the first '>', "p:local" keeps its prefix, and ":local"
         * means the empty prefix; resolution happens later in expand().
         */
        Name name() throws Invalid {
            skip();
            if (take("<")) {
                int close = text.indexOf('>', pos);
                if (close < 0) {
                    throw error("Missing closing '>'");
                }
                String iri = text.substring(pos, close);
                pos = close + 1;
                return new Name("<" + iri + ">", IRI.create(iri));
            }
            // A leading ':' skips the prefix word, so ":Person" is written with an empty prefix,
            // and expand() then bypasses the lookup by local name.
            String first = pos < text.length() && text.charAt(pos) == ':' ? "" : word("a name");
            if (pos < text.length() && text.charAt(pos) == ':') {
                pos++;
                return new Name(first + ":" + word("a name after '" + first + ":'"), null);
            }
            return new Name(first, null);
        }

        /** Letters, digits, '_', '-' and '.', but not a '-' of '->' nor a trailing '.'. */
        String word(String expected) throws Invalid {
            int start = pos;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                boolean inner = c == '-' && !text.startsWith("->", pos) || c == '.';
                if (!Character.isLetterOrDigit(c) && c != '_' && !(inner && pos > start)) {
                    break;
                }
                pos++;
            }
            while (pos > start && text.charAt(pos - 1) == '.') {
                pos--;
            }
            if (pos == start) {
                throw error("Expected " + expected);
            }
            return text.substring(start, pos);
        }

        /**
         * Any letter, digit, ':', '_', '-' or '.' right after the word means it is part of a
         * longer name.
         */
        boolean peekWord(String word) {
            int end = pos + word.length();
            return text.startsWith(word, pos)
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))
                            && ":_-.".indexOf(text.charAt(end)) < 0);
        }

        /**
         * Whitespace is skipped before every token test, so spacing around '^', ',', '(' and '->'
         * is free.
         */
        boolean peek(String token) {
            skip();
            return text.startsWith(token, pos);
        }

        boolean take(String token) {
            if (peek(token)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        boolean end() {
            skip();
            return pos >= text.length();
        }

        void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Positions in messages count from 1.
         */
        Invalid error(String message) {
            return new Invalid(message + " at position " + (pos + 1), List.of());
        }
    }

    /**
     * Cases are tried in this order: sameAs/differentFrom (matched on the written name, so a
     * prefixed or <IRI> form is not special), swrlb built-ins of any arity, one-argument class,
     * one-argument datatype, two-argument object property, two-argument data property. An IRI that
     * is both class and datatype therefore becomes a class atom.
     */
    private SWRLAtom atomOf(Name predicate, List<Object> args) throws Invalid {
        String written = predicate.written();
        if ((written.equals("sameAs") || written.equals("differentFrom")) && args.size() == 2) {
            SWRLIArgument first = individual(args.get(0));
            SWRLIArgument second = individual(args.get(1));
            return written.equals("sameAs") ? DF.getSWRLSameIndividualAtom(first, second)
                    : DF.getSWRLDifferentIndividualsAtom(first, second);
        }
        IRI iri = expand(predicate);
        if (iri.toString().startsWith(SWRLB)) {
            // A name in the swrlb namespace must be a built-in known to the OWL API.
            if (SWRLBuiltInsVocabulary.getBuiltIn(iri) == null) {
                throw new Invalid("Unknown built-in '" + written + "'", List.of());
            }
            // Built-in arguments must be variables or literals; value() refuses a name.
            List<SWRLDArgument> values = new ArrayList<>();
            for (Object arg : args) {
                values.add(value(arg));
            }
            return DF.getSWRLBuiltInAtom(iri, values);
        }
        Set<EntityType<?>> kind = kinds.getOrDefault(iri, Set.of());
        if (args.size() == 1 && kind.contains(EntityType.CLASS)) {
            return DF.getSWRLClassAtom(DF.getOWLClass(iri), individual(args.get(0)));
        }
        if (args.size() == 1 && (kind.contains(EntityType.DATATYPE) || OWL2Datatype.isBuiltIn(iri))) {
            return DF.getSWRLDataRangeAtom(DF.getOWLDatatype(iri), value(args.get(0)));
        }
        // With a literal as second argument, an IRI that is both object and data property falls
        // through to the data property case.
        boolean literal = args.size() == 2 && args.get(1) instanceof OWLLiteral;
        if (args.size() == 2 && kind.contains(EntityType.OBJECT_PROPERTY) && !literal) {
            return DF.getSWRLObjectPropertyAtom(DF.getOWLObjectProperty(iri), individual(args.get(0)),
                    individual(args.get(1)));
        }
        if (args.size() == 2 && kind.contains(EntityType.DATA_PROPERTY)) {
            return DF.getSWRLDataPropertyAtom(DF.getOWLDataProperty(iri), individual(args.get(0)),
                    value(args.get(1)));
        }
        // Throws with suggestions when the IRI is not in the signature at all; only a known entity
        // of the wrong shape reaches the message below.
        known(predicate, iri);
        // For example, a class given two arguments gets "is not an object or data property", and
        // an object property given a literal gets "cannot take a value".
        String problem = args.size() == 1 ? "is not a class or a datatype"
                : args.size() != 2 ? "cannot take " + args.size() + " arguments"
                : kind.contains(EntityType.OBJECT_PROPERTY) ? "is an object property, so it cannot take a value"
                : "is not an object or data property";
        throw new Invalid("'" + written + "' " + problem, List.of());
    }

    /**
     * Arguments are only variables, literals or Names, so the final cast reaches only literals.
     */
    private SWRLIArgument individual(Object arg) throws Invalid {
        if (arg instanceof SWRLVariable variable) {
            return variable;
        }
        if (arg instanceof Name name) {
            return DF.getSWRLIndividualArgument(DF.getOWLNamedIndividual(known(name, expand(name))));
        }
        throw new Invalid("The value " + literal((OWLLiteral) arg) + " stands where an individual is expected",
                List.of());
    }

    private SWRLDArgument value(Object arg) throws Invalid {
        if (arg instanceof SWRLVariable variable) {
            return variable;
        }
        if (arg instanceof OWLLiteral literal) {
            return DF.getSWRLLiteralArgument(literal);
        }
        throw new Invalid("'" + ((Name) arg).written() + "' stands where a value or a variable is expected",
                List.of());
    }

    /** The IRI a name stands for; a bare name that no entity has is read in the default namespace. */
    private IRI expand(Name name) throws Invalid {
        if (name.iri() != null) {
            return name.iri();
        }
        String written = name.written();
        int colon = written.indexOf(':');
        String prefix = colon < 0 ? "" : written.substring(0, colon);
        String namespace = prefixes.get(prefix);
        if (colon >= 0 && namespace == null) {
            throw new Invalid("Unknown prefix '" + prefix + "'", List.of());
        }
        String local = written.substring(colon + 1);
        IRI inDefault = namespace == null ? null : IRI.create(namespace + local);
        Set<IRI> sameLocal = byLocalName.getOrDefault(local, Set.of());
        if (colon < 0 && (inDefault == null || !kinds.containsKey(inDefault)) && sameLocal.size() == 1) {
            return sameLocal.iterator().next();
        }
        return inDefault != null ? inDefault : IRI.create(local);
    }

    /**
     * Suggests up to three entities whose lower-cased local name lies within edit distance max(1,
     * length/3), nearest first and then by IRI text. "persn" (length 5, limit 1) matches "Person"
     * at distance 1, giving "Did you mean 'Person'?".
     */
    private IRI known(Name name, IRI iri) throws Invalid {
        if (kinds.containsKey(iri)) {
            return iri;
        }
        String local = localName(name.iri() != null ? name.iri().toString() : name.written());
        String wanted = local.toLowerCase(Locale.ROOT);
        int limit = Math.max(1, wanted.length() / 3);
        List<String> close = kinds.keySet().stream()
                .map(candidate -> Map.entry(candidate,
                        distance(wanted, localName(candidate.toString()).toLowerCase(Locale.ROOT))))
                .filter(scored -> scored.getValue() <= limit)
                .sorted(Map.Entry.<IRI, Integer>comparingByValue().thenComparing(e -> e.getKey().toString()))
                .limit(3)
                .map(scored -> "Did you mean '" + name(scored.getKey()) + "'?")
                .toList();
        throw new Invalid("Unknown class or property '" + name.written() + "'", close);
    }

    /**
     * Edit distance kept in one row: diagonal holds the previous row's value at j-1 before it is
     * overwritten. distance("cat", "cut") is 1.
     */
    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /**
     * Text after the last '#', '/' or ':'; a variable IRI ending in "var#p" yields "p".
     */
    private static String localName(String iri) {
        return iri.substring(Math.max(Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/')), iri.lastIndexOf(':')) + 1);
    }

    /**
     * Matches what argument() produces, so render() prints a number unquoted only when parsing it
     * gives back the same datatype.
     */
    private static IRI numberType(String number) {
        return (number.contains(".") ? OWL2Datatype.XSD_DECIMAL : OWL2Datatype.XSD_INTEGER).getIRI();
    }

    // ---- writing ----

    String render(SWRLRule rule) {
        // An empty body renders as " -> Head(...)", which atoms("->") reads back as an empty list.
        return atoms(rule.body()) + " -> " + atoms(rule.head());
    }

    private String atoms(Stream<SWRLAtom> atoms) {
        return atoms.map(this::atom).collect(Collectors.joining(" ^ "));
    }

    private String atom(SWRLAtom atom) {
        // Built-in atoms carry a bare IRI as predicate; class, property and datatype atoms carry
        // an entity, whose IRI is used.
        String predicate = atom instanceof SWRLSameIndividualAtom ? "sameAs"
                : atom instanceof SWRLDifferentIndividualsAtom ? "differentFrom"
                : atom.getPredicate() instanceof IRI builtIn ? name(builtIn)
                : atom.getPredicate() instanceof HasIRI named ? name(named.getIRI())
                : atom.getPredicate().toString();
        return predicate + "(" + atom.allArguments().map(this::argument).collect(Collectors.joining(", ")) + ")";
    }

    private String argument(SWRLArgument argument) {
        if (argument instanceof SWRLVariable variable) {
            // Only the local name is printed, and parse() places it back under VARIABLES.
            return "?" + localName(variable.getIRI().toString());
        }
        if (argument instanceof SWRLLiteralArgument literal) {
            return literal(literal.getLiteral());
        }
        SWRLIndividualArgument individual = (SWRLIndividualArgument) argument;
        // An anonymous individual has no IRI to shorten, so its toString() is printed.
        return individual.getIndividual().isNamed()
                ? name(individual.getIndividual().asOWLNamedIndividual().getIRI())
                : individual.getIndividual().toString();
    }

    /**
     * "18" typed xsd:integer prints as 18, but "18" typed xsd:int prints as "18"^^xsd:int, because
     * unquoted it would read back as xsd:integer.
     */
    private String literal(OWLLiteral literal) {
        String value = literal.getLiteral();
        IRI type = literal.getDatatype().getIRI();
        if (literal.isBoolean() && (value.equals("true") || value.equals("false"))
                || NUMBER.matcher(value).matches() && type.equals(numberType(value))) {
            return value;
        }
        // Backslashes are doubled before quotes are escaped, so the quote's own backslash is not
        // doubled again.
        String quoted = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (literal.hasLang()) {
            return quoted + "@" + literal.getLang();
        }
        return literal.getDatatype().isString() ? quoted : quoted + "^^" + name(type);
    }

    /** The shortest prefixed form whose prefix reads back to the IRI, else {@code <IRI>}. */
    private String name(IRI iri) {
        String text = iri.toString();
        return prefixes.entrySet().stream()
                .filter(p -> text.startsWith(p.getValue())
                        && LOCAL.matcher(text.substring(p.getValue().length())).matches()
                        // a bare name must not read back as a number or a boolean
                        && !(p.getKey().isEmpty() && (NUMBER.matcher(text.substring(p.getValue().length())).matches()
                                || text.substring(p.getValue().length()).matches("true|false"))))
                .max(Comparator.comparingInt(p -> p.getValue().length()))
                .map(p -> (p.getKey().isEmpty() ? "" : p.getKey() + ":") + text.substring(p.getValue().length()))
                .orElse("<" + text + ">");
    }
}
