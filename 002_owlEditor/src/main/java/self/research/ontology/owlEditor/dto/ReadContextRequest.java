package self.research.ontology.owlEditor.dto;

import java.util.List;

import self.research.ontology.owlEditor.service.AssistantContextToolService;

/**
 * Body payload for reading assistant context: the targets to read and
 * an optional kind hint.
 */
public record ReadContextRequest(List<AssistantContextToolService.Target> targets, String kind) {
}
