/*
 * Holds the operation names and detail-map builders for private draft changes, plus a wrapper that
 * groups a change's history writes under one described record. describe runs the work directly
 * when tracking is off, no tracking service is given, a DraftRecordScope is already open, or
 * prefix history is suppressed. Otherwise it collects the child change-set ids in a fresh scope
 * and passes them to recordDescribed. run adapts a Runnable to describe. The builders return
 * LinkedHashMaps, so detail keys keep their insertion order.
 */
package self.research.ontology.owlEditor.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Builds the payloads under which a PRIVATE draft change is remembered.
 *
 * <p>These small builders keep every draft-capable ontology mutation using the same
 * operation names and detail keys.
 */
public final class DraftRecords {

    public static final String UPDATE_ONTOLOGY_IRI = "updateOntologyIri";
    public static final String ADD_ANNOTATION = "addOntologyAnnotation";
    public static final String UPDATE_ANNOTATION = "updateOntologyAnnotation";
    public static final String DELETE_ANNOTATION = "deleteOntologyAnnotation";
    public static final String ADD_IMPORT = "addOntologyImport";
    public static final String DELETE_IMPORT = "deleteOntologyImport";
    public static final String ADD_PREFIX = "addPrefix";
    public static final String UPDATE_PREFIX = "updatePrefix";
    public static final String DELETE_PREFIX = "deletePrefix";
    public static final String ADD_GCI = "addGCI";
    public static final String UPDATE_GCI = "updateGCI";
    public static final String DELETE_GCI = "deleteGCI";
    public static final String ADD_AXIOM_ANNOTATION = "addAxiomAnnotation";
    public static final String DELETE_AXIOM_ANNOTATION = "deleteAxiomAnnotation";
    public static final String DELETE_CITATION = "deleteCitation";

    private DraftRecords() {
    }

    /**
     * Runs a draft-capable write. In a tracked draft outside any enclosing scope, the
     * child change-sets are collected and recorded as one described change-set;
     * otherwise the work simply runs.
     */
    public static <T> T describe(DraftTrackingService trackingService, boolean trackMode,
                                 String projectId, String userId, String username,
                                 String operationType, Map<String, Object> data,
                                 Callable<T> work) throws Exception {
        // An active scope means an enclosing collector already gathers these writes, so they land
        // in the outer record instead of also getting a described record of their own.
        if (!trackMode || trackingService == null || DraftRecordScope.active()
                || PrefixRollbackActions.historySuppressed()) {
            return work.call();
        }
        // collect restores any previous scope even when the work throws; the exception then
        // propagates and nothing is recorded.
        DraftRecordScope.Outcome<T> outcome = DraftRecordScope.collect(work);
        // changed() is false only when a history write was observed but none produced a change-set
        // id, so a no-op edit is not recorded. Work that never reached history still gets a
        // described record, with an empty id list.
        if (outcome.changed()) {
            trackingService.recordDescribed(projectId, userId, username,
                    operationType, data, outcome.changeSetIds());
        }
        return outcome.value();
    }

    /** Variant for operations with no returned value. */
    public static void run(DraftTrackingService trackingService, boolean trackMode,
                           String projectId, String userId, String username,
                           String operationType, Map<String, Object> data,
                           Runnable work) {
        // Checked exceptions from describe are wrapped in IllegalStateException so this variant
        // needs no throws clause; runtime exceptions are rethrown unwrapped.
        try {
            describe(trackingService, trackMode, projectId, userId, username,
                    operationType, data, () -> {
                        work.run();
                        return null;
                    });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both "iri" and "value" hold the new IRI; the old and new version IRIs are stored alongside.
     */
    public static Map<String, Object> ontologyIri(String oldIri, String newIri,
                                                  String oldVersionIri, String newVersionIri) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("iri", newIri);
        data.put("label", "Ontology IRI");
        data.put("oldValue", oldIri);
        data.put("value", newIri);
        data.put("oldVersionIri", oldVersionIri);
        data.put("versionIri", newVersionIri);
        return data;
    }

    /** Builds changed or added ontology annotation details. */
    public static Map<String, Object> annotation(String propertyIri, String oldPropertyIri,
                                                 String oldValue, String value,
                                                 String language, String datatype) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("label", "Ontology annotation");
        data.put("property", propertyIri);
        // oldProperty is written only when a non-blank previous property differs from the new one;
        // an unchanged or blank previous property leaves the key out.
        if (oldPropertyIri != null && !oldPropertyIri.isBlank()
                && !oldPropertyIri.equals(propertyIri)) {
            data.put("oldProperty", oldPropertyIri);
        }
        data.put("oldValue", oldValue);
        data.put("value", value);
        // Blank or null language and datatype are stored as null, so both keys are always present.
        data.put("language", language != null && !language.isBlank() ? language : null);
        data.put("datatype", datatype != null && !datatype.isBlank() ? datatype : null);
        return data;
    }

    /** Builds ontology-import details with a stable content label. */
    public static Map<String, Object> ontologyImport(String importIri) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("label", "Ontology import");
        data.put("value", importIri);
        return data;
    }

    /**
     * Any name other than "prefixAdded" or "prefixDeleted" maps to UPDATE_PREFIX; a null name
     * makes the string switch throw NullPointerException.
     */
    public static String prefixOperation(String historyOperation) {
        return switch (historyOperation) {
            case "prefixAdded" -> ADD_PREFIX;
            case "prefixDeleted" -> DELETE_PREFIX;
            default -> UPDATE_PREFIX;
        };
    }

    public static Map<String, Object> prefix(String prefix, String oldPrefix,
                                             String oldNamespace, String newNamespace) {
        Map<String, Object> data = new LinkedHashMap<>();
        // The label is the prefix plus a colon, e.g. "ex" becomes "ex:"; oldPrefix follows the
        // same rule as oldProperty above.
        data.put("label", prefix + ":");
        data.put("prefix", prefix);
        if (oldPrefix != null && !oldPrefix.isBlank() && !oldPrefix.equals(prefix)) {
            data.put("oldPrefix", oldPrefix);
        }
        data.put("oldValue", oldNamespace);
        data.put("value", newNamespace);
        return data;
    }

    /** Builds a shared General Class Axiom label with an old-to-new display pair. */
    public static Map<String, Object> gci(String oldText, String newText) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("label", "General class axiom");
        data.put("oldValue", oldText);
        data.put("value", newText);
        return data;
    }

    /** Renders a General Class Axiom as "sub SubClassOf super", treating null sides as empty. */
    public static String gciText(String subClass, String superClass) {
        // Example: " A " and null become "A SubClassOf ", with the trimmed sub side and an empty
        // super side.
        return (subClass == null ? "" : subClass.trim())
                + " SubClassOf "
                + (superClass == null ? "" : superClass.trim());
    }

    /** Builds the details of a change to one entity axiom. */
    public static Map<String, Object> entityAxiom(String entityIri, String axiomType,
                                                  String expression) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("iri", entityIri);
        data.put("axiomType", axiomType);
        data.put("value", expression);
        return data;
    }

    /**
     * The section is stored under "axiomType" and the related IRI under "target", reusing the key
     * names of entityAxiom.
     */
    public static Map<String, Object> axiomAnnotation(String entityIri, String relatedIri,
                                                      String section, String propertyIri,
                                                      String value, String language) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("iri", entityIri);
        data.put("target", relatedIri);
        data.put("axiomType", section);
        data.put("property", propertyIri);
        data.put("value", value);
        data.put("language", language != null && !language.isBlank() ? language : null);
        return data;
    }

    /**
     * The citation IRI is stored as both "iri" and "value".
     */
    public static Map<String, Object> citation(String citationIri) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("iri", citationIri);
        data.put("label", "Citation");
        data.put("value", citationIri);
        return data;
    }
}
