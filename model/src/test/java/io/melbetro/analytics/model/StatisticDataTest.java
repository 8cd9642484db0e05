/*
 * Tests that StatisticData.getKeyword returns a stored parameter as a string: a keyword as given
 * and a long as its decimal text. It returns null for a list parameter, for an absent name, and
 * before anything is added.
 */
package io.melbetro.analytics.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class StatisticDataTest {

  @Test
  void getKeywordReadsAParameterAsAStringAndNothingElse() {
    StatisticData data = new StatisticData();
    assertNull(data.getKeyword("statisticOrigin"), "no map yet");

    data.addKeyword("statisticOrigin", "websocket");
    data.addLong("count", 12);
    data.addKeywords("tags", List.of("a", "b"));

    assertEquals("websocket", data.getKeyword("statisticOrigin"));
    assertEquals("12", data.getKeyword("count"), "a typed parameter is read back as its string");
    assertNull(data.getKeyword("tags"), "a list parameter is not a keyword");
    assertNull(data.getKeyword("absent"));
  }
}
