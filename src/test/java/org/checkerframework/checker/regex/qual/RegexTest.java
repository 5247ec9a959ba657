/*
 * Checks that Regex can be repeated on a type use and is readable by reflection at run time, with
 * both values returned in declaration order.
 */
package org.checkerframework.checker.regex.qual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RegexTest {

  @Regex(1) @Regex(2) String pattern = "(a)(b)";

  @Test
  void isRepeatableAndKeptAtRunTime() throws NoSuchFieldException {
    Regex[] regexes = RegexTest.class.getDeclaredField("pattern").getAnnotatedType()
        .getAnnotationsByType(Regex.class);
    assertEquals(2, regexes.length);
    assertEquals(1, regexes[0].value());
    assertEquals(2, regexes[1].value());
  }
}
