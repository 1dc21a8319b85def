// Stand-in for Forge's screen events.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ScreenEvent {
    private ScreenEvent() {
    }

    public static final class Init {
        private Init() {
        }

        public record Post(Screen getScreen) {
            public static final EventBus<Post> BUS = new EventBus<>();

            /**
             * Forge's event can also remove listeners; this stub only adds them.
             */
            public void addListener(GuiEventListener listener) {
                getScreen.addListener(listener);
            }
        }
    }
}
