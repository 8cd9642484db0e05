/*
 * Stands in for the host platform's identity service: answers a username with the id of the
 * user's identity, from the users the host was started with.
 */
package org.exoplatform.services.identity;

import java.util.Map;

public class UserIdentityLookup {

  private final Map<String, Long> identityIds;

  public UserIdentityLookup(Map<String, Long> identityIds) {
    this.identityIds = Map.copyOf(identityIds);
  }

  /**
   * Null when the user has no identity.
   */
  public Long getIdentityId(String username) {
    return identityIds.get(username);
  }
}
