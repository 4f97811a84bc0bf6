package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import self.research.ontology.owlEditor.service.spreadsheet.rule.EntityKind;

/**
 * Read-only view of the ontology that names are resolved against.
 */
public interface OntologyLookup {

    /** Root namespace for entities declared without an explicit IRI. */
    String defaultNamespace();

    /** Namespace prefix declarations, name to namespace. */
    Map<String, String> prefixes();

    /** The entity at {@code iri}, if any. */
    Optional<KnownEntity> byIri(String iri);

    /** Entities whose label matches {@code label}. */
    List<KnownEntity> byLabel(String label);

    /**
     * Entities matched by short-form name; none by default.
     */
    default List<KnownEntity> byShortName(String name) {
        // Lookups that don't override this never match by short form, so name resolution must fall
        // back to IRI or label.
        return List.of();
    }

    /** An ontology entity with its kinds and data range. */
    record KnownEntity(String iri, Set<EntityKind> kinds, String dataRange) {
    }
}
