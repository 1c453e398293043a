// Stand-in for Mixin's org.spongepowered.asm.mixin.Mixin annotation, so that the mod's mixin compiles; nothing applies it here.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value();
}
