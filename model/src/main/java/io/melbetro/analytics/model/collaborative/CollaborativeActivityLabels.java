/*
 * Holds the labels of a declaration: a title and a list of counted entries that starts empty, so
 * it is non-null unless a setter or constructor replaces it.
 */
package io.melbetro.analytics.model.collaborative;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class CollaborativeActivityLabels implements Serializable {
  private static final long serialVersionUID = 7325884139162040785L;

  private String            title;

  private List<String>      counted          = new ArrayList<>();

}
