/*
 * Builds an immutable merged view from a list of declarations, computing every derived collection
 * once in the constructor. Each input list is copied first. The declarations are then walked in
 * order: operations and legacy operations go into one server set, excluded types into another, and
 * browser operations into an operation-to-module map. Skipped files, ignored keys and skipped
 * browser operations are stored unchanged.
 */
package io.melbetro.analytics.model.collaborative;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;

/**
 * Merged view of all declarations. Server operations and excluded activity
 * types are unions over all declarations; browser operations map each
 * operation to the module of the first declaration that defines it.
 */
@Getter
@ToString
public class CollaborativeActivityDefinition implements Serializable {
  private static final long                                serialVersionUID         = 4868120503251976433L;

  private final List<CollaborativeActivityDeclaration>   declarations;

  private final Set<String>                              serverOperations;

  private final Set<String>                              excludedActivityTypes;

  private final Map<String, String>                      browserOperations;

  private final List<String>                             skippedFiles;

  private final List<String>                             ignoredKeys;

  private final List<String>                             skippedBrowserOperations;

  public CollaborativeActivityDefinition(List<CollaborativeActivityDeclaration> declarations,
                                         List<String> skippedFiles,
                                         List<String> ignoredKeys,
                                         List<String> skippedBrowserOperations) {
    // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's lists never
    // reach this object. It throws NullPointerException on a null list or a null element.
    this.declarations = List.copyOf(declarations);
    this.skippedFiles = List.copyOf(skippedFiles);
    this.ignoredKeys = List.copyOf(ignoredKeys);
    this.skippedBrowserOperations = List.copyOf(skippedBrowserOperations);

    // Insertion-ordered sets drop duplicates but keep first-seen order, so an operation named in
    // two declarations appears once.
    Set<String> ops = new LinkedHashSet<>();
    Set<String> excluded = new LinkedHashSet<>();
    Map<String, String> browser = new LinkedHashMap<>();
    for (CollaborativeActivityDeclaration decl : this.declarations) {
      ops.addAll(decl.getOperations());
      ops.addAll(decl.getLegacyOperations());
      excluded.addAll(decl.getExcludedActivityTypes());
      // putIfAbsent keeps the first mapping. If declaration A maps save to m1 and a later B maps
      // save to m2, the map holds save to m1.
      decl.getBrowserOperations()
          .forEach(operation -> browser.putIfAbsent(operation.getOperation(), operation.getModule()));
    }
    this.serverOperations = Collections.unmodifiableSet(ops);
    this.excludedActivityTypes = Collections.unmodifiableSet(excluded);
    this.browserOperations = Collections.unmodifiableMap(browser);
  }

  public static CollaborativeActivityDefinition empty() {
    return new CollaborativeActivityDefinition(List.of(), List.of(), List.of(), List.of());
  }
}
