/*
 * Runtime annotation for activities, listing their route patterns plus an optional description,
 * "(none)" by default.
 */
package io.jalvato.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DeepLink {
    String[] value();

    String desc() default "(none)";
}
