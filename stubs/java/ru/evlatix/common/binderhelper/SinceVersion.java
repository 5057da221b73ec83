// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: marks the service version from which an SDK method exists.
package ru.evlatix.common.binderhelper;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SinceVersion {
    int value();
}
