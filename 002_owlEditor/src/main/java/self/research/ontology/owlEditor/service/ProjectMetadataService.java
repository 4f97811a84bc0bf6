package self.research.ontology.owlEditor.service;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.model.ProjectStatus;
import self.research.ontology.owlEditor.repository.ProjectRepository;

/**
 * Reads and writes a project's record ({@link ProjectDocument}). A project without a record has no
 * owner, does not require drafts, has no status, and its summary is not kept.
 */
@Service
@Slf4j
public class ProjectMetadataService {

    private final ProjectRepository projects;
    private final MongoTemplate mongoTemplate;

    public ProjectMetadataService(ProjectRepository projects, MongoTemplate mongoTemplate) {
        this.projects = projects;
        this.mongoTemplate = mongoTemplate;
    }

    public Optional<String> getOwnerEmail(String projectId) {
        return find(projectId).map(ProjectDocument::getOwnerEmail).filter(email -> !email.isBlank());
    }

    /** Whether members other than the owner must write through drafts ("public editing off"). */
    public boolean isRequireDraftForMembers(String projectId) {
        return find(projectId).map(ProjectDocument::isRequireDraftForMembers).orElse(false);
    }

    public Optional<ProjectStatus> readStatus(String projectId) {
        return find(projectId).map(project -> new ProjectStatus(project.getStatus(), project.getFilename()));
    }

    /** Replaces the project's ontology summary ({@code metadata}) with {@code meta}. */
    public void writeMeta(String projectId, Map<String, Object> meta) {
        if (projectId == null) {
            return;
        }
        long matched = mongoTemplate.updateFirst(
                Query.query(Criteria.where("_id").is(projectId)),
                new Update().set("metadata", meta),
                ProjectDocument.class).getMatchedCount();
        if (matched == 0) {
            log.debug("[PROJECT] No record of project {}; its summary is not kept", projectId);
        }
    }

    private Optional<ProjectDocument> find(String projectId) {
        return projectId == null ? Optional.empty() : projects.findById(projectId);
    }
}
