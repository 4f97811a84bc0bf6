package self.research.ontology.owlEditor.controller;

import jakarta.servlet.http.HttpServletRequest;

import self.research.ontology.owlEditor.config.JwtClaimUtils;

/**
 * Decides who a spreadsheet import runs as. A bearer token wins: its user id, or else its email,
 * is the actor, and its email, or else that actor, the display name. The user and name given in
 * the request are used only when the token names no one.
 */
final class SpreadsheetImportCaller {

  /** Who an import runs as: the {@code userId} it attributes to, and its {@code username}. */
  record Caller(String userId, String username) {}

  private SpreadsheetImportCaller() {}

  static Caller resolve(HttpServletRequest request, String userId, String username) {
    String auth = request == null ? null : request.getHeader("Authorization");
    String email = JwtClaimUtils.extractEmail(auth);
    String[] planAndUser = JwtClaimUtils.extractPlanAndUserId(auth);
    // Index 1 is the token's user id. Without one, the email is used, so a token carrying only an
    // email acts as that email.
    String tokenUser = planAndUser != null && planAndUser[1] != null ? planAndUser[1] : email;
    if (tokenUser == null) {
      // The request's own values are used as given, even when null.
      return new Caller(userId, username);
    }
    // Without an email, the display name falls back to the actor id.
    return new Caller(tokenUser, email != null ? email : tokenUser);
  }
}
