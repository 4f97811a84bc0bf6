/*
 * Parses one rule's text by recursive descent over the complete token list that RuleLexer produces
 * up front. The parser and its helpers share one cursor, index. rule() reads the entity keyword
 * and its subject, then loops over sections. clause() reads comma-separated items. value() turns
 * one token into a RuleAst value and pulls in a cell reference's directive list. endOfItem()
 * checks what may follow each item. Errors are RuleParseExceptions placed at the offending token's
 * line and column.
 */
package self.research.ontology.owlEditor.service.spreadsheet.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleLexer.Token;
import self.research.ontology.owlEditor.service.spreadsheet.rule.RuleLexer.Type;

/**
 * Reads Manchester syntax into a {@link RuleAst}. Knows what a rule *is*, never what it means, so
 * it needs no sheet and no workbook.
 */
public final class RuleParser {

    /**
     * Words of the class-expression sub-language. They lex as plain names, and are rejected with a
     * clear message wherever they appear rather than half-parsed.
     */
    private static final Set<String> EXPRESSION_WORDS = Set.of("some", "only",
            "and", "or", "not", "min", "max", "exactly", "value", "that", "inverse", "self");

    /**
     * The list always ends with one EOF token, and no method consumes EOF, so peek() never reads
     * past the end.
     */
    private final List<Token> tokens;
    /**
     * Position of the next unconsumed token, advanced only by explicit increments and by accept().
     */
    private int index;

    private RuleParser(String text) {
        // The whole rule is tokenized here, so a lexing error surfaces before any parsing starts.
        this.tokens = new RuleLexer(text).tokenize();
    }

    /** Parses one rule. Throws {@link RuleParseException} carrying token-level line and column. */
    public static RuleAst.TransformationRule parse(String text) {
        return new RuleParser(text).rule();
    }

    private RuleAst.TransformationRule rule() {
        Token head = peek();
        // An empty or all-whitespace rule yields only the EOF token, which gets its own message.
        if (head.type() == Type.EOF) {
            throw error("The rule is empty. Start it with Class:, Individual:, ObjectProperty:, "
                    + "DataProperty:, AnnotationProperty: or Datatype:", head);
        }
        if (head.type() != Type.ENTITY_KEYWORD) {
            throw error("A rule must start with Class:, Individual:, ObjectProperty:, "
                    + "DataProperty:, AnnotationProperty: or Datatype:", head);
        }
        // Consumes the entity keyword; the subject value starts at the next token.
        index++;
        // Cannot be null, because the lexer emits ENTITY_KEYWORD only for heads that
        // EntityKind.fromKeyword recognised.
        EntityKind kind = EntityKind.fromKeyword(head.text());
        RuleAst.Value subject = value("the " + head.text() + " name");
        if (subject instanceof RuleAst.Literal literal) {
            throw new RuleParseException("An entity name cannot be a \"literal\"; use a name or "
                    + "cell reference", literal.line(), literal.column());
        }
        // Rejects trailing tokens after the subject; for example, "Class: A B" fails at B.
        endOfItem();

        List<RuleAst.Clause> clauses = new ArrayList<>();
        while (peek().type() != Type.EOF) {
            Token keyword = peek();
            if (keyword.type() == Type.ENTITY_KEYWORD) {
                throw error("Only one entity per rule; put '" + keyword.text()
                        + ":' in a separate rule", keyword);
            }
            if (keyword.type() != Type.CLAUSE_KEYWORD) {
                throw error("Expected a section such as Types:, Facts: or Annotations: but "
                        + "found '" + keyword.text() + "'", keyword);
            }
            index++;
            ClauseKind clauseKind = ClauseKind.fromKeyword(keyword.text());
            // Enforces the per-entity clause sets; for example, Facts: inside a Class: rule fails
            // here, since CLASS allows only SubClassOf, EquivalentTo, DisjointWith and
            // Annotations.
            if (!kind.allows(clauseKind)) {
                throw error("'" + keyword.text() + ":' cannot be used in a " + head.text()
                        + ": rule", keyword);
            }
            clauses.add(clause(kind, clauseKind, keyword));
        }
        return new RuleAst.TransformationRule(kind, subject, List.copyOf(clauses));
    }

    private RuleAst.Clause clause(EntityKind entity, ClauseKind kind, Token keyword) {
        List<RuleAst.Item> items = new ArrayList<>();
        // A do-while, so every section needs at least one item; "Types:" at the end of input fails
        // in value() with "but the rule ended".
        do {
            // Facts: and Annotations: items are property-value pairs; every other section takes
            // single values with a null property.
            if (kind.pairs()) {
                RuleAst.Value property = value("a property after '" + kind.keyword() + ":'");
                if (property instanceof RuleAst.Literal literal) {
                    throw new RuleParseException("A property name cannot be a \"literal\"",
                            literal.line(), literal.column());
                }
                // Unlike the property, the paired value may be a literal, as in Annotations:
                // rdfs:label "Cat".
                RuleAst.Value val = value("a value for the property");
                items.add(new RuleAst.Item(property, val));
            } else {
                RuleAst.Value val = value("a value after '" + kind.keyword() + ":'");
                // Characteristics items are checked against the entity's own word set instead of
                // the literal check.
                if (kind == ClauseKind.CHARACTERISTICS) {
                    checkCharacteristic(entity, val);
                } else if (val instanceof RuleAst.Literal literal) {
                    throw new RuleParseException("'" + kind.keyword()
                            + ":' expects a name or cell reference, not a \"literal\"",
                            literal.line(), literal.column());
                }
                items.add(new RuleAst.Item(null, val));
            }
            // Each item must be followed by a comma, a section keyword or the end; the while then
            // consumes the comma.
            endOfItem();
        } while (accept(Type.COMMA));
        return new RuleAst.Clause(kind, List.copyOf(items), keyword.line(), keyword.column());
    }

    private void checkCharacteristic(EntityKind entity, RuleAst.Value val) {
        // Only an unprefixed, unquoted name from the allowed set passes, so 'Functional' in quotes
        // or a cell reference is rejected.
        if (val instanceof RuleAst.Name name && name.form() == RuleAst.NameForm.PLAIN
                && entity.allowedCharacteristics().contains(name.text())) {
            return;
        }
        throw new RuleParseException("Characteristics for " + entity.keyword() + " must be one "
                + "of " + String.join(", ", entity.allowedCharacteristics().stream().sorted().toList()),
                val.line(), val.column());
    }

    /** After an item only a separator or a section boundary is valid. */
    private void endOfItem() {
        Token t = peek();
        switch (t.type()) {
            case COMMA, CLAUSE_KEYWORD, ENTITY_KEYWORD, EOF -> {
            }
            case NAME -> {
                // Lower-casing with the root locale catches "Some" or "AND" as expression words
                // too.
                if (EXPRESSION_WORDS.contains(t.text().toLowerCase(Locale.ROOT))) {
                    throw error("Class expressions ('" + t.text() + "') are not supported yet; "
                            + "use a simple name", t);
                }
                throw error("Unexpected '" + t.text() + "'. Separate items with commas", t);
            }
            case LPAREN -> throw error("Unexpected '('. Directives must follow a cell reference "
                    + "directly, e.g. @B*(xsd:decimal)", t);
            default -> throw error("Unexpected '" + t.text() + "'. Separate items with commas", t);
        }
    }

    private RuleAst.Value value(String expected) {
        Token t = peek();
        switch (t.type()) {
            case NAME -> {
                index++;
                if (EXPRESSION_WORDS.contains(t.text().toLowerCase(Locale.ROOT))) {
                    throw error("Class expressions ('" + t.text() + "') are not supported yet; "
                            + "use a simple name", t);
                }
                // Any colon marks the name as prefixed, so rdfs:label is PREFIXED while Person is
                // PLAIN.
                RuleAst.NameForm form = t.text().contains(":")
                        ? RuleAst.NameForm.PREFIXED : RuleAst.NameForm.PLAIN;
                return new RuleAst.Name(t.text(), form, t.line(), t.column());
            }
            case CELL_REF -> {
                index++;
                List<RuleAst.Directive> directives =
                        peek().type() == Type.LPAREN ? directives() : List.of();
                return new RuleAst.CellReference(t.sheet(), t.col(), t.row(), directives, t.text(),
                        t.line(), t.column());
            }
            // A bracket where a value should start would open a class expression, which is refused
            // rather than parsed.
            case LPAREN -> throw error("Class expressions in brackets are not supported yet; "
                    + "use a simple name", t);
            case IRI -> {
                index++;
                return new RuleAst.Name(t.text(), RuleAst.NameForm.FULL_IRI, t.line(), t.column());
            }
            case QUOTED_NAME -> {
                index++;
                return new RuleAst.Name(t.text(), RuleAst.NameForm.QUOTED, t.line(), t.column());
            }
            case STRING -> {
                index++;
                return new RuleAst.Literal(t.text(), t.datatype(), t.language(), t.line(),
                        t.column());
            }
            // The EOF token has empty text, so the message says the rule ended instead of quoting
            // nothing.
            default -> throw error("Expected " + expected + " (a name, cell reference like @A* or "
                    + "\"text\")" + (t.type() == Type.EOF ? " but the rule ended"
                            : " but found '" + t.text() + "'"), t);
        }
    }

    /** {@code (a, b=c, d(x, y), [en])} following a cell reference. */
    private List<RuleAst.Directive> directives() {
        // The opening bracket is kept so a missing ')' is reported where the list began.
        Token open = peek();
        index++;
        List<RuleAst.Directive> directives = new ArrayList<>();
        while (!accept(Type.RPAREN)) {
            Token t = peek();
            if (t.type() == Type.EOF) {
                throw error("Missing ')' to close the directives", open);
            }
            // Leading, trailing and doubled commas are skipped; for example, (a,,b) yields two
            // directives.
            if (accept(Type.COMMA)) {
                continue;                     // an empty slot between commas carries no directive
            }
            // A bracketed language tag becomes a directive named "lang" with the tag as its one
            // argument; for example, [en] gives lang(en).
            if (t.type() == Type.LANG) {      // a bare language tag such as [en]
                index++;
                directives.add(new RuleAst.Directive("lang", List.of(t.text()), t.line(),
                        t.column()));
                continue;
            }
            if (t.type() != Type.NAME) {
                throw error("Expected a directive such as xsd:decimal, rdfs:label or [en] but "
                        + "found '" + t.text() + "'", t);
            }
            index++;
            List<String> args = new ArrayList<>();
            // b=c takes exactly one argument, d(x, y) takes the bracketed list, and a bare name
            // gets an empty list.
            if (accept(Type.EQUALS)) {
                args.add(argument());
            } else if (accept(Type.LPAREN)) {
                while (!accept(Type.RPAREN)) {
                    if (peek().type() == Type.EOF) {
                        throw error("Missing ')' after the arguments of " + t.text(), t);
                    }
                    // Commas between arguments are consumed here, so only non-comma tokens become
                    // arguments.
                    if (!accept(Type.COMMA)) {
                        args.add(argument());
                    }
                }
            }
            directives.add(new RuleAst.Directive(t.text(), List.copyOf(args), t.line(), t.column()));
        }
        return List.copyOf(directives);
    }

    /**
     * Returns the token text alone, so a string argument drops any datatype or language tag it
     * carried.
     */
    private String argument() {
        Token t = peek();
        if (t.type() != Type.STRING && t.type() != Type.NAME && t.type() != Type.IRI
                && t.type() != Type.QUOTED_NAME) {
            throw error("Expected a value such as \"text\"", t);
        }
        index++;
        return t.text();
    }

    private Token peek() {
        return tokens.get(index);
    }

    /**
     * Consumes the token only on a match, so a failed accept leaves the cursor where it was.
     */
    private boolean accept(Type type) {
        if (peek().type() == type) {
            index++;
            return true;
        }
        return false;
    }

    /**
     * Returns rather than throws, so call sites write throw error(...) and the compiler sees each
     * branch end.
     */
    private static RuleParseException error(String message, Token at) {
        return new RuleParseException(message, at.line(), at.column());
    }
}
