/*
 * Keeps an ordered list of EventListener objects and calls handleEvent on each one, in list order,
 * for every event sent through notifyEvent or dispatchEvent.
 */
package mlib2.utility;

import java.util.Vector;

public final class EventDispatcher {
    private Vector listeners = new Vector();

    public final void addListener(EventListener listener) {
        // Removing first keeps each listener in the list at most once, and adding one again moves
        // it to the end.
        this.listeners.removeElement(listener);
        this.listeners.addElement(listener);
    }

    public final void removeListener(EventListener listener) {
        this.listeners.removeElement(listener);
    }

    public final void notifyEvent(int code) {
        // The listeners are copied first, so listeners added or removed during dispatch take
        // effect from the next event.
        int count = this.listeners.size();
        EventListener[] current = new EventListener[count];
        this.listeners.copyInto(current);
        for (int k = 0; k < count; k++) {
            // Listeners get -1 and null for the two extra arguments.
            current[k].handleEvent(code, -1, null);
        }
    }

    public final void dispatchEvent(int code, int arg1, Object arg2) {
        int count = this.listeners.size();
        EventListener[] current = new EventListener[count];
        this.listeners.copyInto(current);
        for (int k = 0; k < count; k++) {
            current[k].handleEvent(code, arg1, arg2);
        }
    }
}
