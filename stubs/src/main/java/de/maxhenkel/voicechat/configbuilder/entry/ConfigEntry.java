// Stand-in for Simple Voice Chat's config entry: a typed value that saves the file it belongs to.
package de.maxhenkel.voicechat.configbuilder.entry;

public class ConfigEntry<T> {
    private final String key;
    private final Runnable saver;
    private T value;

    public ConfigEntry(String key, T value, Runnable saver) {
        this.key = key;
        this.value = value;
        this.saver = saver;
    }

    public String getKey() {
        return key;
    }

    public T get() {
        return value;
    }

    public ConfigEntry<T> set(T value) {
        this.value = value;
        return this;
    }

    public void save() {
        saver.run();
    }
}
