/*
 * Checks project access rules and the per-project write lock against stored project, share and
 * workspace documents. The seed gives one project an owner by email, one share, and a workspace
 * with an owner plus an editor, a draft editor and a viewer. The tests then ask the access and
 * ownership services who may read, own, publish or only draft. The lock test holds a key on one
 * thread and shows that a second thread waits until it is released.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import self.research.ontology.owlEditor.IntegrationTestBase;
import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.document.ProjectShare;
import self.research.ontology.owlEditor.document.WorkspaceDocument;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Member;
import self.research.ontology.owlEditor.document.WorkspaceDocument.Role;
import self.research.ontology.owlEditor.repository.ProjectRepository;
import self.research.ontology.owlEditor.repository.ProjectShareRepository;
import self.research.ontology.owlEditor.repository.WorkspaceRepository;

/** Who may use a project, and the per-project write lock. */
class AccessRulesTest extends IntegrationTestBase {

    @Autowired
    ProjectAccessService access;
    @Autowired
    WorkspaceOwnershipService ownership;
    @Autowired
    ProjectWriteLockRegistry locks;
    @Autowired
    ProjectRepository projects;
    @Autowired
    ProjectShareRepository shares;
    @Autowired
    WorkspaceRepository workspaces;

    /**
     * The owner email is mixed case and the shared email is lowercase, so the lookups below show
     * that emails match regardless of case.
     */
    @BeforeEach
    void seed() {
        projects.save(ProjectDocument.builder().id("rules-p").ownerEmail("Ann@Example.com").workspaceId("ws-r").build());
        shares.save(ProjectShare.builder().id("rules-share").projectId("rules-p")
                .sharedWithEmails(List.of("sam@example.com")).build());
        workspaces.save(WorkspaceDocument.builder().id("ws-r").workspaceId("ws-r").ownerUserId("wso")
                .members(List.of(Member.builder().userId("ed").role(Role.EDITOR).build(),
                        Member.builder().userId("dr").role(Role.DRAFT_EDITOR).build(),
                        Member.builder().userId("vi").email("vi@example.com").role(Role.VIEWER).build()))
                .build());
    }

    @Test
    void ownerSharesAndWorkspaceMembersHaveAccess() {
        assertThat(access.isProjectOwner("rules-p", "ann@example.com")).isTrue();
        assertThat(access.hasProjectAccess("rules-p", "SAM@example.com")).isTrue();
        assertThat(access.isProjectOwner("rules-p", "sam@example.com")).isFalse();
        // The viewer is found by user id with no email, and again by email alone.
        assertThat(access.hasProjectAccess("rules-p", "vi", null)).isTrue();
        assertThat(access.hasProjectAccess("rules-p", "VI@example.com")).isTrue();
        // Workspace ownership counts as project ownership, but editor membership does not.
        assertThat(access.isOwner("rules-p", "wso", null)).isTrue();
        assertThat(access.isOwner("rules-p", "ed", null)).isFalse();
        assertThat(access.hasProjectAccess("rules-p", "stranger", "stranger@example.com")).isFalse();
        // An unknown project yields false rather than an exception.
        assertThat(access.hasProjectAccess("no-such-project", "ann@example.com")).isFalse();
        assertThat(access.projectExists("no-such-project")).isFalse();
    }

    @Test
    void workspaceRolesDecidePublishingAndReadOnly() {
        assertThat(ownership.canPublishToProject("ed", "rules-p")).isTrue();
        // The project owner may publish by email alone, while the draft editor may not publish but
        // is still recognised as a draft editor.
        assertThat(ownership.canPublishToProject("ann@example.com", "rules-p")).isTrue();
        assertThat(ownership.canPublishToProject("dr", "rules-p")).isFalse();
        assertThat(ownership.isDraftEditorInProject("dr", "rules-p")).isTrue();
        assertThat(ownership.isViewerInProject("vi", "rules-p")).isTrue();
        assertThat(ownership.isViewerInProject("vi", "no-such-project")).isFalse();
    }

    @Test
    void writeLockIsReentrantExcludesOthersAndPassesExceptionsThrough() throws Exception {
        // A nested call on the same key and thread returns the inner value instead of blocking, so
        // the lock is reentrant.
        assertThat(locks.runExclusive("lock-p", () -> locks.runExclusive("lock-p", () -> "inner"))).isEqualTo("inner");
        // A checked exception from the body reaches the caller unwrapped.
        assertThatThrownBy(() -> locks.exclusive("lock-p", () -> {
            throw new IOException("disk gone");
        })).isInstanceOf(IOException.class).hasMessage("disk gone");

        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Holds the lock until release is counted down, returning true if that happens within five
        // seconds.
        CompletableFuture<Object> holder = CompletableFuture.supplyAsync(() -> {
            try {
                return locks.runExclusive("lock-p", () -> {
                    held.countDown();
                    return release.await(5, TimeUnit.SECONDS);
                });
            } catch (Exception e) {
                // Supplier bodies cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
        // Waits until the holder is inside the lock before starting the waiter.
        held.await(5, TimeUnit.SECONDS);
        CompletableFuture<String> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                return locks.runExclusive("lock-p", () -> "after");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // After 200 ms with the lock still held, a waiter that has not finished shows it is
        // blocked on the same key.
        Thread.sleep(200);
        assertThat(waiter).isNotDone();
        // Releasing lets the holder return true and the waiter then take the lock and return
        // "after".
        release.countDown();
        assertThat(waiter.get(5, TimeUnit.SECONDS)).isEqualTo("after");
        assertThat(holder.get(5, TimeUnit.SECONDS)).isEqualTo(true);
    }
}
