/*
 * Mutable holder of settings for a new assistant session; Lombok generates its accessors, equals,
 * hashCode and toString.
 */
package self.research.ontology.owlEditor.dto;

import lombok.Data;

/**
 * Request body for creating an assistant session.
 */
@Data
public class AssistantSessionCreateRequest {
    private String projectId;
    private String documentPath;
    private String actionType;
    private String actionContext;
    private String provider;
    private String model;
    /**
     * Boxed, so an unset budget or attempt count stays null instead of zero, unlike draft, which
     * defaults to false.
     */
    private Integer tokenBudget;
    private Integer retrievalAttempts;
    private boolean draft;
}
