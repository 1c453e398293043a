// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.types.Type: only the type the block entity builder takes (null here).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
