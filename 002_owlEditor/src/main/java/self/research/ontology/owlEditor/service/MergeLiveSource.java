package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.formats.ManchesterSyntaxDocumentFormat;
import org.semanticweb.owlapi.formats.OWLXMLDocumentFormat;
import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.formats.TurtleDocumentFormat;
import org.semanticweb.owlapi.model.OWLDocumentFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Resolves a project's live state for the ontology merge as a temp file.
 * <p>
 * The priority is: authoritative open desktop model → dirty backend dataset
 * (exported as RDF/XML) → none.
 */
@Component
public class MergeLiveSource {

    private final StorageManager storageManager;
    private final SparqlDatasetService datasetService;

    /**
     * This bean is optional. When it is absent, only the dirty dataset path applies.
     */
    @Autowired(required = false)
    @Nullable
    private DesktopOwlApiMutationService desktopMutation;

    public MergeLiveSource(StorageManager storageManager, SparqlDatasetService datasetService) {
        this.storageManager = storageManager;
        this.datasetService = datasetService;
    }

    /**
     * The live project state, or empty when there is none.
     */
    public Optional<Path> export(String projectId) throws IOException {
        // An authoritative open desktop model is the most current state.
        if (desktopMutation != null && desktopMutation.isAuthoritative(projectId)) {
            Path temp = tempFile(projectId);
            boolean exported = false;
            try {
                // A desktop export that returns false gives an empty result and does not fall back
                // to the dataset.
                exported = desktopMutation.exportLiveModel(projectId, temp);
                return exported ? Optional.of(temp) : Optional.empty();
            } finally {
                if (!exported) {
                    Files.deleteIfExists(temp);
                }
            }
        }
        // A dirty marker means the dataset holds changes not yet in the file,
        // so the dataset is exported instead.
        if (Files.exists(storageManager.projectDir(projectId).resolve("ontology.dirty"))) {
            Path temp = tempFile(projectId);
            boolean exported = false;
            try {
                try (OutputStream out = Files.newOutputStream(temp)) {
                    datasetService.exportDatasetToStream(projectId, RDFFormat.RDFXML, out);
                }
                exported = true;
                // On success the caller owns the temp file and must delete it.
                return Optional.of(temp);
            } finally {
                if (!exported) {
                    Files.deleteIfExists(temp);
                }
            }
        }
        return Optional.empty();
    }

    /** The user's draft graph as an RDF/XML temp file. */
    public Path exportDraft(String projectId, String userId) throws IOException {
        Path temp = tempFile(projectId);
        boolean exported = false;
        try {
            // The whole draft graph is built as one string in memory before it is written.
            Files.writeString(temp, datasetService.exportNamedGraph(projectId,
                    datasetService.getDraftGraphUri(projectId, userId), RDFFormat.RDFXML));
            exported = true;
            return temp;
        } finally {
            if (!exported) {
                Files.deleteIfExists(temp);
            }
        }
    }

    /** The OWLAPI format matching the target file's extension. */
    public static OWLDocumentFormat formatFor(Path target) {
        // Root locale keeps the lower-casing independent of the server's default locale.
        String name = target.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".ttl") || name.endsWith(".turtle")) {
            return new TurtleDocumentFormat();
        }
        if (name.endsWith(".owx")) {
            return new OWLXMLDocumentFormat();
        }
        if (name.endsWith(".ofn")) {
            return new FunctionalSyntaxDocumentFormat();
        }
        if (name.endsWith(".omn")) {
            return new ManchesterSyntaxDocumentFormat();
        }
        // Any other extension, including .owl and .rdf, is written as RDF/XML.
        return new RDFXMLDocumentFormat();
    }

    private Path tempFile(String projectId) throws IOException {
        Path dir = storageManager.projectDir(projectId);
        Files.createDirectories(dir);
        // A random name keeps concurrent exports for one project from overwriting each other.
        return dir.resolve("merge-live-" + UUID.randomUUID() + ".owl");
    }
}
