package self.research.ontology.owlEditor.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;

import java.security.Principal;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.repository.AssistantEditGroupRepository;
import self.research.ontology.owlEditor.service.AccessDenial;
import self.research.ontology.owlEditor.service.JobAccess;
import self.research.ontology.owlEditor.service.ProjectAccessService;
import self.research.ontology.owlEditor.service.ProjectAuthorization;
import self.research.ontology.owlEditor.service.RuleRunStore;

/**
 * Authenticates STOMP {@code CONNECT} frames and authorizes {@code SUBSCRIBE} and {@code SEND} frames
 * per destination.
 *
 * <ul>
 *   <li>{@code CONNECT} with {@code Authorization: Bearer <JWT>} is verified by {@link JwtVerifier} when
 *       a secret is configured, and the identity is stamped into the session; without a token it is
 *       refused only when a JWT is required outside desktop mode;</li>
 *   <li>a project-scoped topic ({@code /topic/{kind}/{projectId}}) is allowed when
 *       {@link ProjectAuthorization#noAccessTo} reports no denial;</li>
 *   <li>a per-job topic ({@code /topic/reasoning/{jobId}}, {@code /topic/dlquery/{jobId}}) is allowed
 *       through {@link JobAccess#check};</li>
 *   <li>a per-run topic ({@code /topic/run/{runId}}) and a per-group topic
 *       ({@code /topic/assistant/consistency-check/{groupId}}) go to that run's / group's owner;</li>
 *   <li>a per-user share topic ({@code /topic/shares/{email}}) goes to that user only;</li>
 *   <li>{@code SEND} to a broker destination is always refused; {@code SEND} to a destination that
 *       names a project is gated on access to that project.</li>
 * </ul>
 *
 * A topic no authorizer recognises is {@code UNKNOWN} and is admitted only when no JWT is required.
 * In desktop mode every non-pattern subscription is admitted.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class WebSocketAuthChannelInterceptor implements ChannelInterceptor {

    @Value("${ontocode.editor.require-jwt:false}")
    private boolean requireJwt;

    /** {@code true} when this is the desktop image; {@link #desktop()} also asks
     *  {@link ProjectAuthorization#isDesktopMode()}. */
    @Value("${ontocode.desktop.mode:false}")
    private boolean desktopMode;

    private boolean desktop() {
        // Either flag is enough for desktop mode.
        return desktopMode || authorization.isDesktopMode();
    }

    /** Session attribute set to {@code TRUE} once {@link #connect} has verified the caller's token. */
    public static final String VERIFIED_ATTRIBUTE = "wsVerified";

    /**
     * connect writes the subject under this same key as a literal "email".
     */
    public static final String EMAIL_ATTRIBUTE = "email";

    /** Identity bound to a verified STOMP session. */
    public record WsPrincipal(String name) implements Principal {
        @Override
        public String getName() {
            return name;
        }
    }

    /** Outcome of gating one {@code SUBSCRIBE} destination. */
    private enum Decision {
        /** Allowed by the authorizer for this topic. */
        ALLOW,
        /** Refused. */
        DENY,
        /** No authorizer was found for the topic; {@link #allowSubscribe} admits it only when
         *  {@link #requireJwt} is off. */
        UNKNOWN
    }

    /**
     * Shared across sessions; it is used only to read trees, which ObjectMapper supports
     * concurrently.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JwtVerifier jwtVerifier;
    private final ProjectAuthorization authorization;
    private final JobAccess jobAccess;
    private final ProjectAccessService projectAccess;
    private final RuleRunStore runStore;
    private final AssistantEditGroupRepository editGroups;

    /**
     * The project-scoped {@code /topic} families ({@code {kind}} in {@code /topic/{kind}/{projectId}}),
     * delimited by {@code |} so only a whole family name matches. {@code run} and {@code assistant}
     * carry a run/group id rather than a project id, so they are handled separately in {@link #decide}.
     */
    private static final String PROJECT_TOPICS =
            "|ontology|presence|locks|graph|import|queue|cursor|";

    /** The per-job {@code /topic} families ({@code {kind}} in {@code /topic/{kind}/{jobId}}), authorized
     *  through {@link JobAccess}. {@code /topic/dlquery/stats} is handled separately in {@link #decide}. */
    private static final String JOB_TOPICS = "|reasoning|dlquery|";

    /**
     * Authenticates {@code CONNECT}, drops a refused {@code SUBSCRIBE} and throws on a refused
     * {@code SEND}.
     */
    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        // A missing or immutable accessor cannot take the session user that CONNECT sets, so the
        // frame is re-wrapped into a fresh mutable accessor.
        boolean rebuild = accessor == null || !accessor.isMutable();
        if (rebuild) accessor = StompHeaderAccessor.wrap(message);
        StompCommand command = accessor.getCommand();

        if (StompCommand.CONNECT.equals(command)) {
            connect(accessor);
            // A re-wrapped accessor's changes are not in the original message, so CONNECT builds a
            // new message from its headers to carry the principal forward. SUBSCRIBE and SEND
            // change no headers and pass the original message on.
            return rebuild ? MessageBuilder.createMessage(message.getPayload(), accessor.getMessageHeaders()) : message;
        }
        if (StompCommand.SUBSCRIBE.equals(command)) {
            String destination = accessor.getDestination();
            if (!allowSubscribe(destination, accessor)) {
                log.warn("[WS-Auth] Refused SUBSCRIBE to {} for session {}", destination, accessor.getSessionId());
                // Returning null drops the frame, so a refused SUBSCRIBE gets no error frame and
                // no subscription.
                return null;
            }
        } else if (StompCommand.SEND.equals(command)) {
            // Refuse the SEND with an error rather than dropping it silently, so the client sees it fail.
            refuseIfDenied(sendDenial(accessor));
        }
        return message;
    }

    /** Bind the connection's identity, or fail closed. A STOMP {@code CONNECT} carrying
     *  {@code Authorization: Bearer} has it <em>verified</em> when a secret is configured; one with no
     *  token is allowed unless {@code requireJwt} is on outside desktop mode; a <em>presented</em> token
     *  must verify. */
    private void connect(StompHeaderAccessor accessor) {
        String authHeader = accessor.getFirstNativeHeader("Authorization");
        if (!JwtVerifier.isBearer(authHeader)) {
            // No token presented: refused only when a JWT is required and this is not the desktop image.
            if (requireJwt && !desktop()) throw new MessageDeliveryException("Authentication required");
            return;
        }
        if (!jwtVerifier.configured()) {
            // No secret configured: decode the token best-effort without verifying it.
            legacyAttributes(accessor, authHeader.substring("Bearer ".length()));
            return;
        }
        Claims claims;
        try {
            claims = jwtVerifier.verify(authHeader);
        } catch (RuntimeException e) {
            log.debug("[WS-Auth] Rejected CONNECT with an invalid token: {}", e.getMessage());
            throw new MessageDeliveryException("Invalid or expired token");
        }
        String subject = claims.getSubject();
        String userId  = text(claims.get("userId"));
        String plan    = text(claims.get("plan"));
        Map<String, Object> attrs = accessor.getSessionAttributes();
        if (attrs != null) {
            // A token without a plan claim is recorded as "FREE".
            attrs.put("plan", plan != null ? plan : "FREE");
            if (userId != null) attrs.put("userId", userId);
            attrs.put("username", subject);
            attrs.put("email", subject);
            attrs.put(VERIFIED_ATTRIBUTE, Boolean.TRUE);
        }
        // The principal is named by userId when present, otherwise by the subject. ownerKey makes
        // the same choice for run ownership.
        accessor.setUser(new WsPrincipal(userId != null ? userId : subject));
    }

    private static String text(Object value) {
        if (value == null) return null;
        // Trimming and mapping blank to null make a blank userId claim fall back to the subject.
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    /** Best-effort JWT decode for the unconfigured-secret case only; the session is not marked verified. */
    private void legacyAttributes(StompHeaderAccessor accessor, String token) {
        // A token without exactly three dot-separated parts is ignored, and the session keeps no
        // attributes.
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) return;
        try {
            JsonNode claims = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
            Map<String, Object> attrs = accessor.getSessionAttributes();
            if (attrs != null) {
                attrs.put("plan", claims.has("plan") ? claims.get("plan").asText() : "FREE");
                if (claims.hasNonNull("userId")) attrs.put("userId", claims.get("userId").asText());
                // No VERIFIED_ATTRIBUTE is set here, so callerOf still treats this session as
                // anonymous.
                attrs.put("username", claims.has("sub") ? claims.get("sub").asText() : "anonymous");
            }
        } catch (Exception e) {
            log.debug("[WS-Auth] Could not decode JWT from CONNECT: {}", e.getMessage());
        }
    }

    /** True only when {@link #connect} verified a real identity for this STOMP <em>session</em>. Kept on
     *  the session, not the frame, since a {@code SUBSCRIBE} does not re-present a token. */
    private static boolean verified(StompHeaderAccessor accessor) {
        Map<String, Object> attrs = accessor.getSessionAttributes();
        // A session without attributes counts as unverified.
        return attrs != null && Boolean.TRUE.equals(attrs.get(VERIFIED_ATTRIBUTE));
    }

    /** The caller behind a live STOMP session, from the identity {@link #connect} stamped into it.
     *  An unverified session is an <em>anonymous</em> caller, never a {@code null} one. */
    private static CallerIdentity callerOf(StompHeaderAccessor accessor) {
        // Both fields null is the anonymous caller the authorizers test against.
        return verified(accessor)
                ? CallerIdentity.ofSession(accessor.getSessionAttributes())
                : new CallerIdentity(null, null);
    }

    // -- SUBSCRIBE authorization --

    /** Decide whether this {@code SUBSCRIBE} is admitted, by destination and caller.
     *
     *  <p>Pattern destinations are always refused and desktop mode admits everything else. An unverified
     *  session is admitted only when no JWT is required; a verified one goes through {@link #decide}. */
    private boolean allowSubscribe(String destination, StompHeaderAccessor accessor) {
        // Pattern destinations are never subscribable.
        if (StompDestinations.isPattern(destination)) return false;
        // Checked before the verified check, so desktop mode admits unverified sessions too.
        if (desktop()) return true;

        // An unverified session never reaches decide, so with requireJwt off it may subscribe to
        // any destination that is not a pattern, including per-user and per-run topics.
        if (!verified(accessor)) {
            // No verified identity: allowed only when no JWT is required.
            return !requireJwt;
        }
        Decision decision = decide(destination, callerOf(accessor));
        // ALLOW is always admitted; UNKNOWN only when no JWT is required.
        return decision == Decision.ALLOW || decision == Decision.UNKNOWN && !requireJwt;
    }

    /**
     * The full gate, kept free of any environment read.
     *
     * <p>Classify the destination, then have exactly one authorizer allow or refuse:
     * <ul>
     *   <li>{@code /topic/queue/stats} and {@code /topic/dlquery/stats} are allowed;</li>
     *   <li>{@code /topic/{kind}/{projectId}} on a {@link #PROJECT_TOPICS} family goes to
     *       {@link #projectTopic}; on a {@link #JOB_TOPICS} family to {@link JobAccess#check};
     *       {@code kind=run} to the run's owner; {@code kind=assistant} to the edit group's owner;
     *       {@code kind=shares} to the user with that email, case-insensitively;
     *       {@code kind=workspace} is allowed;</li>
     *   <li>{@code /user/queue/…} is allowed, any other {@code /user/…} and {@code /queue/…} are denied,
     *       a null or blank destination is denied, and everything else is {@code UNKNOWN}.</li>
     * </ul>
     */
    private Decision decide(String destination, CallerIdentity caller) {
        if (destination == null || destination.isBlank()) return Decision.DENY;

        // Per-user delivery: only the /user/queue/ prefix is admitted.
        if (destination.startsWith("/user/")) {
            // For example, "/user/queue/errors" is allowed and "/user/topic/x" is denied.
            return destination.startsWith("/user/queue/") ? Decision.ALLOW : Decision.DENY;
        }
        // Flat /queue/ destinations are refused; only /topic/* is gated further.
        if (destination.startsWith("/queue/")) return Decision.DENY;

        // /topic/{kind}/…
        String[] seg = destination.split("/");
        // Splitting the leading slash yields an empty seg[0]. For example, "/topic/ontology/p1"
        // gives ["", "topic", "ontology", "p1"] with length 4. Trailing empty parts are dropped,
        // so "/topic/ontology/" has length 3 and lands here as UNKNOWN.
        if (seg.length < 4 || !"topic".equals(seg[1]) || seg[2].isEmpty()) return Decision.UNKNOWN;

        String kind = seg[2];
        // An empty third segment is no id at all.
        String id = seg[3];
        // seg[3] can only be empty when more follows it, as in "/topic/ontology//x".
        if (id.isEmpty()) return Decision.DENY;

        // The shared statistics topics carry no project or job id.
        if (("queue".equals(kind) || "dlquery".equals(kind)) && "stats".equals(id) && seg.length == 4) {
            return Decision.ALLOW;
        }
        // The bars stop a partial name from matching. "ontolog" looks up "|ontolog|", which is not
        // in the list.
        if (PROJECT_TOPICS.contains("|" + kind + "|") && seg.length == 4) {
            return projectTopic(id, caller) ? Decision.ALLOW : Decision.DENY;
        }
        // Per-job families, authorized through JobAccess rather than project membership.
        if (JOB_TOPICS.contains("|" + kind + "|") && seg.length == 4) {
            JobAccess.Caller jobCaller = new JobAccess.Caller(ownerKey(caller), caller.email(), false);
            return jobAccess.check(jobCaller, null, id, null).allowed() ? Decision.ALLOW : Decision.DENY;
        }
        // /topic/run/{runId}: a per-run channel whose id is the run's.
        if ("run".equals(kind) && seg.length == 4) {
            return runTopic(id, caller) ? Decision.ALLOW : Decision.DENY;
        }
        // /topic/assistant/consistency-check/{groupId}: a per-group channel whose id is the edit group's.
        if ("assistant".equals(kind)) {
            // Any other shape under "assistant" is denied outright rather than left UNKNOWN.
            return seg.length == 5 && "consistency-check".equals(id) && editGroup(seg[4], caller)
                    ? Decision.ALLOW : Decision.DENY;
        }
        // /topic/shares/{email}: only the user with that email.
        if ("shares".equals(kind) && seg.length == 4) {
            // A caller with no email never matches, and the match ignores case.
            return caller.email() != null && caller.email().equalsIgnoreCase(id)
                    ? Decision.ALLOW : Decision.DENY;
        }
        // /topic/workspace/{userKey}: only the caller whose user id or email is the key.
        if ("workspace".equals(kind) && seg.length == 4) {
            // && binds tighter than ||. A null userId never equals the id, so such a caller can
            // match only by email.
            return id.equals(caller.userId()) || caller.email() != null && caller.email().equalsIgnoreCase(id)
                    ? Decision.ALLOW : Decision.DENY;
        }
        // No authorizer for this topic.
        return Decision.UNKNOWN;
    }

    /** The identity {@link JobAccess} compares against a job's owner: the {@code userId} where the
     *  caller has one, the email otherwise. */
    private static String ownerKey(CallerIdentity caller) {
        // This is the same key the principal is named by in connect. It is null for an anonymous
        // caller.
        return caller.userId() != null ? caller.userId() : caller.email();
    }

    /** The project-scoped families: allow when {@link ProjectAuthorization} reports no denial. */
    private boolean projectTopic(String projectId, CallerIdentity caller) {
        // Reached only from a verified session. With requireJwt off, an id no project has is still
        // admitted even though noAccessTo refused it.
        return authorization.noAccessTo(caller, projectId).isEmpty()
                // Otherwise a project id the store does not hold is allowed when no JWT is required.
                || (!requireJwt && !projectAccess.projectExists(projectId));
    }

    /** A run topic: allow only to its recorded owner, and only while they still have access to the
     *  run's project. An unknown run and a non-owner get the same refusal, so the channel cannot be
     *  probed. */
    private boolean runTopic(String runId, CallerIdentity caller) {
        Optional<RuleRunStore.Run> run = runStore.find(runId);
        // Owning the run is not enough; the owner must also still pass noAccessTo for the run's
        // project.
        return run.isPresent()
                && run.get().ownerId().equals(ownerKey(caller))
                && authorization.noAccessTo(caller, run.get().projectId()).isEmpty();
    }

    /** An edit-group topic: allow only to that group's owner, matched by email. */
    private boolean editGroup(String groupId, CallerIdentity caller) {
        // The owner's email is compared ignoring case, and a caller without an email is refused.
        return editGroups.findById(groupId)
                .filter(group -> caller.email() != null && caller.email().equalsIgnoreCase(group.getUserEmail()))
                // A group without a project has nothing further to authorize against.
                .filter(group -> group.getProjectId() == null
                        || authorization.noAccessTo(caller, group.getProjectId()).isEmpty())
                .isPresent();
    }

    // -- SEND authorization --

    /**
     * A {@code SEND} to a broker destination is always refused. Otherwise, when the destination names
     * a project, it is gated on {@link ProjectAuthorization#noAccessTo} for that project; an anonymous
     * caller is not gated when no JWT is required.
     */
    private Optional<AccessDenial> sendDenial(StompHeaderAccessor accessor) {
        String destination = accessor.getDestination();
        // Broker destinations are refused before any identity is looked at, so even a verified
        // caller cannot publish to them.
        if (StompDestinations.isBrokerDestination(destination)) {
            return Optional.of(AccessDenial.forbidden("Clients cannot publish to " + destination));
        }

        CallerIdentity caller = callerOf(accessor);
        // An anonymous caller with no JWT required has nothing to be held to.
        if (!requireJwt && !caller.signedIn()) return Optional.empty();

        Optional<String> projectId = StompDestinations.projectIdOf(destination);
        // A destination that names no project is not gated at all.
        if (projectId.isEmpty()) return Optional.empty();
        return authorization.noAccessTo(caller, projectId.get());
    }

    private static void refuseIfDenied(Optional<AccessDenial> denial) {
        // Throwing, rather than returning null, makes the client see the SEND fail.
        if (denial.isPresent()) throw new MessageDeliveryException(denial.get().message());
    }
}
