// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader, holding only the members this mod calls: it draws nothing and counts what it was given.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private static int drawnVertices;

    private BufferUploader() {}

    /** Draws the batch with the current shader. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        drawnVertices += buffer.vertexCount();
    }

    /** The number of vertices handed over to be drawn so far. */
    public static int drawnVertices() {
        return drawnVertices;
    }
}
