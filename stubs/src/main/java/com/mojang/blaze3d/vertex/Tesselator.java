// Stand-in for Mojang's com.mojang.blaze3d.vertex.Tesselator, holding only the members this mod calls: nothing is drawn.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private final BufferBuilder builder = new BufferBuilder();

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public BufferBuilder m_85915_() {
        return builder;
    }

    /** Ends the builder's batch and draws it. */
    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}
