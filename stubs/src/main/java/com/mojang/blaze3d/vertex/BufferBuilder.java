// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder, holding only the members this mod calls: it only counts the vertices it is given.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    @Nullable
    private VertexFormat.Mode mode;
    private int vertices;

    /** Begins a batch of vertices drawn in the mode. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (this.mode != null) throw new IllegalStateException("Already building!");
        this.mode = mode;
        this.vertices = 0;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        if (mode == null) throw new IllegalStateException("Not building!");
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        // Minecraft's builder writes this colour into the vertex; here it is dropped.
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    /** Ends the batch and hands it over to be drawn. */
    public RenderedBuffer m_231175_() {
        if (mode == null) throw new IllegalStateException("Not building!");
        RenderedBuffer buffer = new RenderedBuffer(mode, vertices);
        mode = null;
        vertices = 0;
        return buffer;
    }

    /** A finished batch: its mode and the number of vertices in it. */
    public record RenderedBuffer(VertexFormat.Mode mode, int vertexCount) {
    }
}
