package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Creates the annotated component only in the editions whose flag is true. The running edition is the property
 * {@code nexus.edition}: {@code cloud}, {@code community} or {@code pro}; unset, it is {@code community}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Conditional(ConditionalOnEdition.OnEditionCondition.class)
public @interface ConditionalOnEdition
{
  boolean cloud() default false;

  boolean community() default false;

  boolean pro() default false;

  /**
   * Matches when the flag named by the running edition is true.
   */
  class OnEditionCondition
      implements Condition
  {
    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
      // Lowercased with the root locale, so "PRO" matches the pro flag and the default locale
      // cannot alter the letters.
      String edition = context.getEnvironment().getProperty("nexus.edition", "community").toLowerCase(Locale.ROOT);
      // Attribute names are the flag names, so any other edition value finds no flag and the
      // component is not created.
      Map<String, Object> flags = metadata.getAnnotationAttributes(ConditionalOnEdition.class.getName());
      // flags is null when the annotation is absent, which never matches.
      return flags != null && Boolean.TRUE.equals(flags.get(edition));
    }
  }
}
