// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition, holding only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final List<S> stateList = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combos) {
            Map<Property<?>, Comparable<?>> frozen = java.util.Collections.unmodifiableMap(values);
            S state = factory.create(owner, frozen);
            ((StateHolder<O, S>) state).definition = this;
            states.put(frozen, state);
            stateList.add(state);
        }
    }

    /** The first state: every property at its first value. */
    public S m_61090_() {
        return stateList.get(0);
    }

    S stateWith(StateHolder<O, S> from, Property<?> property, Comparable<?> value) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(from.m_61148_());
        values.put(property, value);
        // Gives null for a property the block lacks or a value not allowed; the game's setValue
        // throws IllegalArgumentException for both.
        return states.get(values);
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> p : added) {
                // Only duplicate names are refused; the game also rejects names outside lowercase
                // letters, digits and underscores, and properties with fewer than two values.
                if (properties.containsKey(p.m_61708_())) throw new IllegalArgumentException(owner + " has duplicate property: " + p.m_61708_());
                properties.put(p.m_61708_(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
