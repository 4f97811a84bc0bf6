/*
 * CRUD-only Spring Data MongoDB access to cached top-level class documents keyed by String id.
 */
package self.research.ontology.owlEditor.repository;

import org.springframework.data.mongodb.repository.MongoRepository;

import self.research.ontology.owlEditor.document.TopLevelClassCacheDoc;

public interface TopLevelClassCacheRepository extends MongoRepository<TopLevelClassCacheDoc, String> {
}
