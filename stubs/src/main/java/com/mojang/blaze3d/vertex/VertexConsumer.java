// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer, holding only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** Starts a vertex at the position, moved by the matrix. */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    VertexConsumer m_85950_(float r, float g, float b, float a);

    /** Ends the vertex. */
    void m_5752_();
}
