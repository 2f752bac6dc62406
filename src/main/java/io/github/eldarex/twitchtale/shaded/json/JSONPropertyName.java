/*
 * Runtime-retained annotation for methods, with one required string element, value, that
 * reflection can read.
 */
package io.github.eldarex.twitchtale.shaded.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface JSONPropertyName {

    String value();

}
