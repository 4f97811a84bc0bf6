package self.research.ontology.owlEditor.service.infer;

import org.eclipse.rdf4j.repository.Repository;

/**
 * Creates a writable, temporary RDF4J store for a materialised inference snapshot.
 */
public interface SnapshotStoreFactory {

  /**
   * A store for a snapshot expected to hold about {@code expectedTriples} triples.
   *
   * @return an initialised, writable repository
   */
  Repository create(long expectedTriples);
}
