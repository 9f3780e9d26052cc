package shortcut;

/** Listener and observer types a plugin registers on its Activity binding. */
public final class ShortcutSupport {
    public interface Listener {
    }

    public interface Observer {
    }
}
