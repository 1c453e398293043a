// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat, holding only the members this mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position and colour. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** The particles' format. */
    public static final VertexFormat f_85813_ = new VertexFormat("particle");

    private DefaultVertexFormat() {}
}
