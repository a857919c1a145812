package mlib2.utility;

/**
 * Receives what an EventDispatcher sends.
 */
public interface EventListener {
    void handleEvent(int code, int arg, Object data);
}
