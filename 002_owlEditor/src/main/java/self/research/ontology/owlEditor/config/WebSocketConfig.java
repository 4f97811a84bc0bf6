package self.research.ontology.owlEditor.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket at {@code /ws}: a simple broker on {@code /topic} and {@code /queue}, per-user
 * delivery under {@code /user}, application destinations under {@code /app}. Every inbound frame goes
 * through {@link WebSocketAuthChannelInterceptor}.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    public static final String ENDPOINT = "/ws";

    private final WebSocketAuthChannelInterceptor authInterceptor;
    private final String[] allowedOrigins;

    /** @param allowedOrigins origin patterns allowed to open the socket; the caller is
     *                       authenticated by the token in {@code CONNECT}, not by cookies */
    public WebSocketConfig(WebSocketAuthChannelInterceptor authInterceptor,
                           @Value("${ontocode.websocket.allowed-origins:*}") String[] allowedOrigins) {
        this.authInterceptor = authInterceptor;
        this.allowedOrigins = allowedOrigins;
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(ENDPOINT).setAllowedOriginPatterns(allowedOrigins);
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker(StompDestinations.TOPIC, StompDestinations.QUEUE);
        registry.setApplicationDestinationPrefixes(StompDestinations.APP);
        registry.setUserDestinationPrefix(StompDestinations.USER);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(authInterceptor);
    }
}
