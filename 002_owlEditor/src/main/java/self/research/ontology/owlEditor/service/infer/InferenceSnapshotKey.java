package self.research.ontology.owlEditor.service.infer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Identity of one materialized ontology snapshot. Every input that can change the result is a field.
 */
public record InferenceSnapshotKey(
        String projectId,
        String scope,
        String ownerId,
        String ontologyRevision,
        String importsIdentity,
        String rulesFingerprint,
        String engineVersions,
        String reasoningConfig,
        String profileVersion,
        String limits) {

    public static final String PUBLIC = "public";
    public static final String DRAFT = "draft";

    public static InferenceSnapshotKey of(final String projectId, final boolean draft, final String ownerId,
            final String revision, final String importsIdentity, final String rulesFingerprint, final String ruleEngine) {
        return new InferenceSnapshotKey(projectId, draft ? DRAFT : PUBLIC, draft ? ownerId : "",
                revision, importsIdentity, rulesFingerprint == null ? "" : rulesFingerprint,
                InferenceProfile.REASONER_VERSION + "|" + ruleEngine, InferenceProfile.REASONING_CONFIG,
                InferenceProfile.VERSION, InferenceProfile.limitsFingerprint());
    }

    /** The same key with the given rules fingerprint. */
    public InferenceSnapshotKey withRulesFingerprint(final String fingerprint) {
        return new InferenceSnapshotKey(projectId, scope, ownerId, ontologyRevision, importsIdentity,
                fingerprint, engineVersions, reasoningConfig, profileVersion, limits);
    }

    /** The fingerprint-independent identity used before capture knows the rule set. */
    public InferenceSnapshotKey lookupKey() {
        return withRulesFingerprint("");
    }

    /** Short hex identifier derived from a SHA-256 of all fields. */
    public String snapshotId() {
        final String canonical = String.join("\u0001", projectId, scope, ownerId, ontologyRevision,
                importsIdentity, rulesFingerprint, engineVersions, reasoningConfig, profileVersion, limits);
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 12);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
