/*
 * Checks on the running service that rule write access follows only a verified bearer token, and
 * that STOMP subscriptions deliver only topics of projects and workspaces the connected user may
 * see. The seed gives acc-team an owner and a workspace with vic as viewer, and gives acc-other a
 * different owner. A third test checks that startup built a unique index on undo_intents.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.jsonwebtoken.Jwts;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Member;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Role;

/** Rule write access by caller and the STOMP subscription gate, on the running service. */
class AccessJobsTest extends IntegrationTestBase {

    @Autowired
    SimpMessagingTemplate broker;
    @Autowired
    MongoTemplate mongo;

    /**
     * Runs before each test, so every test sees the same two projects and one workspace; projects,
     * workspaces, mvc, JWT_KEY and port come from IntegrationTestBase.
     */
    @BeforeEach
    void seed() {
        projects.save(ProjectDocument.builder().id("acc-team").name("Team").ownerEmail("owner@example.com")
                .workspaceId("ws-acc").build());
        projects.save(ProjectDocument.builder().id("acc-other").name("Other").ownerEmail("bob@example.com").build());
        workspaces.save(WorkspaceDocument.builder().id("ws-acc").workspaceId("ws-acc").ownerUserId("owner")
                .members(List.of(Member.builder().userId("vic").role(Role.VIEWER).build())).build());
    }

    @Test
    void rulesAccessFollowsTheVerifiedCaller() throws Exception {
        // With no Authorization header there is no verified caller, and the expected answer is
        // write access with no reason.
        mvc.perform(get("/api/ontology/acc-team/rules-access"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.canWriteRules").value(true))
                .andExpect(jsonPath("$.reason").doesNotExist());
        // A token signed with JWT_KEY verifies as vic, a viewer of ws-acc, so writing rules is
        // refused with a reason mentioning view-only.
        mvc.perform(get("/api/ontology/acc-team/rules-access")
                        .header("Authorization", bearer(JWT_KEY, "vic@example.com", "vic")))
                .andExpect(jsonPath("$.canWriteRules").value(false))
                .andExpect(jsonPath("$.reason").value(org.hamcrest.Matchers.containsString("view-only")));
        // The same claims signed with a fresh random HS256 key fail verification, and
        // JwtIdentityExtractor then ignores the token, so the answer matches the unauthenticated
        // case rather than vic's.
        mvc.perform(get("/api/ontology/acc-team/rules-access")
                        .header("Authorization", bearer(Jwts.SIG.HS256.key().build(), "vic@example.com", "vic")))
                .andExpect(jsonPath("$.canWriteRules").value(true))
                .andExpect(jsonPath("$.reason").doesNotExist());
    }

    @Test
    void stompSubscriptionsAreGatedByProjectAccess() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new StringMessageConverter());
        StompHeaders connect = new StompHeaders();
        // The email is upper-cased while the project stores it lower-case, so receiving team news
        // below expects the owner match to ignore case; userId owner matches the workspace owner.
        connect.add("Authorization", bearer(JWT_KEY, "OWNER@example.com", "owner"));
        StompSession session = client.connectAsync("ws://127.0.0.1:" + port + "/ws", new WebSocketHttpHeaders(),
                connect, new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
        BlockingQueue<String> own = subscribe(session, "/topic/ontology/acc-team");
        BlockingQueue<String> foreign = subscribe(session, "/topic/ontology/acc-other");
        // A wildcard destination is expected to deliver nothing, even though acc-team messages are
        // sent.
        BlockingQueue<String> pattern = subscribe(session, "/topic/ontology/*");
        BlockingQueue<String> ownWorkspace = subscribe(session, "/topic/workspace/owner");
        BlockingQueue<String> otherWorkspace = subscribe(session, "/topic/workspace/vic");
        // A receipt-less client cannot see a dropped SUBSCRIBE; a round trip shows the server read them.
        Thread.sleep(500);

        broker.convertAndSend("/topic/ontology/acc-team", "team news");
        broker.convertAndSend("/topic/ontology/acc-other", "other news");
        broker.convertAndSend("/topic/workspace/owner", "own workspace");
        broker.convertAndSend("/topic/workspace/vic", "vic's workspace");

        // The long polls wait for expected deliveries; the short polls for refused topics run
        // after earlier waits have already given the broker time to deliver.
        assertThat(own.poll(5, TimeUnit.SECONDS)).isEqualTo("team news");
        assertThat(foreign.poll(500, TimeUnit.MILLISECONDS)).isNull();
        assertThat(pattern.poll(100, TimeUnit.MILLISECONDS)).isNull();
        assertThat(ownWorkspace.poll(5, TimeUnit.SECONDS)).isEqualTo("own workspace");
        assertThat(otherWorkspace.poll(500, TimeUnit.MILLISECONDS)).isNull();
        session.disconnect();
    }

    @Test
    void startupCreatedTheUniqueIndexOfUndoIntents() {
        // Passes when at least one index on undo_intents is unique, whatever its fields.
        assertThat(mongo.indexOps("undo_intents").getIndexInfo()).anyMatch(index -> index.isUnique());
    }

    private static BlockingQueue<String> subscribe(StompSession session, String destination) {
        // Each destination gets its own queue, so a frame is credited to the subscription that
        // received it.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // String matches the StringMessageConverter set on the client, so payloads arrive
                // as text and the cast in handleFrame holds.
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add((String) payload);
            }
        });
        return received;
    }
}
