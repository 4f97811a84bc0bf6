package self.research.ontology.owlEditor.config;

import java.util.Optional;

/**
 * The STOMP destination layout, shared by {@link WebSocketConfig} and
 * {@link WebSocketAuthChannelInterceptor}.
 *
 * <ul>
 *   <li>the simple broker serves {@code /topic/…} and {@code /queue/…}; {@code /user/…} is the
 *       per-user prefix in front of them;</li>
 *   <li>clients send to the application under {@code /app/{kind}/{projectId}[/…]}.</li>
 * </ul>
 */
public final class StompDestinations {

    public static final String TOPIC = "/topic";
    public static final String QUEUE = "/queue";
    public static final String USER = "/user";
    public static final String APP = "/app";

    private StompDestinations() {
    }

    /** True for an Ant-style pattern ({@code *}, {@code ?}, {@code {var}}), which the simple broker
     *  would match against many destinations. */
    public static boolean isPattern(String destination) {
        if (destination == null) {
            return false;
        }
        for (char c : destination.toCharArray()) {
            if (c == '*' || c == '?' || c == '{' || c == '}') {
                return true;
            }
        }
        return false;
    }

    /** True when the destination is served by the broker (or the per-user prefix), not by the
     *  application. */
    public static boolean isBrokerDestination(String destination) {
        if (destination == null) {
            return false;
        }
        return under(destination, TOPIC) || under(destination, QUEUE) || under(destination, USER);
    }

    /** The project an application destination {@code /app/{kind}/{projectId}[/…]} names, or empty. */
    public static Optional<String> projectIdOf(String destination) {
        if (destination == null || !destination.startsWith(APP + "/")) {
            return Optional.empty();
        }
        String[] seg = destination.substring(APP.length() + 1).split("/");
        return seg.length >= 2 && !seg[0].isEmpty() && !seg[1].isBlank()
                ? Optional.of(seg[1])
                : Optional.empty();
    }

    private static boolean under(String destination, String prefix) {
        return destination.equals(prefix) || destination.startsWith(prefix + "/");
    }
}
