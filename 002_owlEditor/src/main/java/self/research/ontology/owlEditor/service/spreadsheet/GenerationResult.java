package self.research.ontology.owlEditor.service.spreadsheet;

import java.util.List;

import self.research.ontology.owlEditor.service.OntologyMutationService;

/**
 * The outcome of generating OWL from a spreadsheet: the OWL axioms the rules produce, the mutation ops they
 * turn into, any errors/warnings found, and how many rows were processed.
 */
public record GenerationResult(
    List<GenerationResult.Axiom> axioms,
    List<OntologyMutationService.MutationOp> ops,
    List<GenerationResult.Issue> issues,
    int rowsProcessed) {

  /**
   * One generated axiom, with the rule and the {@code sheet}/{@code row} it came from.
   */
  public record Axiom(String type, String text, int rule, String sheet, int row) {}

  public boolean hasErrors() {
    // Only ERROR issues count; a result with warnings alone has no errors.
    return issues.stream().anyMatch(i -> i.severity() == Severity.ERROR);
  }

  public enum Severity { ERROR, WARNING }

  /**
   * row, line and column are boxed Integers, so an issue can leave them null.
   */
  public record Issue(Severity severity, int rule, String sheet, Integer row, String cell,
      String message, Integer line, Integer column) {}
}
