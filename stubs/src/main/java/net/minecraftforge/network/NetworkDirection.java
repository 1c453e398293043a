// Stand-in for Forge's net.minecraftforge.network.NetworkDirection, holding only the members this mod calls.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    /** The side that receives a packet going this way. */
    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
