/*
 * Spring Data Mongo repository for assistant edit groups, keyed by string id, with only the
 * inherited CRUD methods.
 */
package self.research.ontology.owlEditor.repository;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

import self.research.ontology.owlEditor.document.AssistantEditGroupDocument;

@Repository
public interface AssistantEditGroupRepository extends MongoRepository<AssistantEditGroupDocument, String> {
}
