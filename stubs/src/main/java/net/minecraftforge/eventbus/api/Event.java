// Stand-in for Forge's net.minecraftforge.eventbus.api.Event, holding only the members this mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
