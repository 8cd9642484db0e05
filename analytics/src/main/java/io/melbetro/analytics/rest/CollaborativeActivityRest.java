/*
 * Serves one read-only GET that turns the loaded collaborative activity definition into help
 * entries. On each call, getHelp reads the declarations from the service and keeps those whose
 * labels carry a title, using hasHelpGroup. It maps each kept one with toHelp and returns them in
 * the declarations' order, in a response that browsers must not store.
 */
package io.melbetro.analytics.rest;

import io.melbetro.analytics.api.service.CollaborativeActivityService;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDeclaration;
import io.melbetro.analytics.rest.model.CollaborativeActivityHelp;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes what counts as a collaborative activity, per declaration that has a
 * help group. Read only.
 *
 * <p>Declarations without a help group are left out.</p>
 */
@RestController
@RequestMapping("collaborative-activity")
@Tag(name = "/analytics/rest/collaborative-activity", description = "What counts as a collaborative activity")
public class CollaborativeActivityRest {

  /**
   * Injected by Spring; getHelp reads the definition through it on every call, so the answer
   * follows whatever the service holds at that moment.
   */
  @Autowired
  private CollaborativeActivityService collaborativeActivityService;

  @GetMapping
  @Secured("users")
  @Operation(
      summary = "Retrieve the collaborative activity definition for the help",
      method = "GET",
      description = "Per installed addon that declares a help group, the i18n keys of the group's title and of the actions that count as a collaborative activity. The answer is not cached by the browser: the definition changes with the installed addons.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled")
  })
  public ResponseEntity<List<CollaborativeActivityHelp>> getHelp() {
    // A definition with no titled declaration gives an empty list, which is still answered with
    // 200.
    List<CollaborativeActivityHelp> help = collaborativeActivityService.getDefinition()
                                                                       .getDeclarations()
                                                                       .stream()
                                                                       .filter(CollaborativeActivityRest::hasHelpGroup)
                                                                       .map(CollaborativeActivityRest::toHelp)
                                                                       .toList();
    // no-store stops any cache from keeping the answer, and private keeps it out of shared caches.
    return ResponseEntity.ok()
                         // the definition changes with the installed addons
                         .cacheControl(CacheControl.noStore().cachePrivate())
                         .body(help);
  }

  private static boolean hasHelpGroup(CollaborativeActivityDeclaration declaration) {
    // Only the title decides: a declaration with a title but no counted keys is still listed.
    return declaration.getLabels().getTitle() != null;
  }

  private static CollaborativeActivityHelp toHelp(CollaborativeActivityDeclaration declaration) {
    // Copies the modules and the two label values as they are, with no filtering or translation of
    // the i18n keys.
    return new CollaborativeActivityHelp(declaration.getModules(),
                                         declaration.getLabels().getTitle(),
                                         declaration.getLabels().getCounted());
  }

}
