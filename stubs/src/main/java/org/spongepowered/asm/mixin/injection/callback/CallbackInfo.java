// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo, so that the mod's mixin compiles; nothing applies it here.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Empty here, unlike Mixin's class, which offers cancel() and isCancelled().
 */
public class CallbackInfo {
}
