// Stand-in for Fabric's screen helpers: a screen's widget list, which can be added to.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new java.util.AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return screen.renderables().get(index);
            }

            @Override
            public int size() {
                return screen.renderables().size();
            }

            // Only add is overridden, so set and remove throw UnsupportedOperationException, where
            // Fabric's list also replaces and removes widgets on the screen.
            @Override
            public void add(int index, AbstractWidget widget) {
                screen.addListener(widget);
            }
        };
    }
}
