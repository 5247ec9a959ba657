package org.checkerframework.checker.regex.qual;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.qualframework.poly.qual.Wildcard;

/**
 * Indicates that the annotated {@code CharSequence} is a valid regular expression.
 *
 * Multiple annotations of this type may be applied to the same element.
 */
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(MultiRegex.class)
@SubtypeOf({org.checkerframework.checker.regex.classic.qual.UnknownRegex.class})
public @interface Regex {
  /** The number of groups expected of the string. */
  int value() default 0;
  /** The qualifier hierarchy this is qualified upon. */
  String param() default "_primary";
  /** The wildcard annotation that this is substituted for. */
  Wildcard wildcard() default Wildcard.NONE;
}
