package tv.milevex.youiengine;

/**
 * Marks a view that takes focus for its own input, so the engine view leaves focus with it.
 */
public interface IYIFocusHandler {
}
