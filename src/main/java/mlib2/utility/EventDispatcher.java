package mlib2.utility;

import java.util.Vector;

public final class EventDispatcher {
    private Vector listeners = new Vector();

    public EventDispatcher() {
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }

    public final void addListener(EventListener listener) {
        // Removing first keeps each listener once and moves it to the end.
        this.listeners.removeElement(listener);
        this.listeners.addElement(listener);
    }

    public final void removeListener(EventListener listener) {
        this.listeners.removeElement(listener);
    }

    public final void notifyEvent(int code) {
        // Size is read once, so listeners added during dispatch are not called this round.
        int count = this.listeners.size();
        for (int k = 0; k < count; k++) {
            ((EventListener) this.listeners.elementAt(k)).handleEvent(code, -1, null);
        }
    }

    public final void dispatchEvent(int code, int arg1, Object arg2) {
        int count = this.listeners.size();
        for (int k = 0; k < count; k++) {
            ((EventListener) this.listeners.elementAt(k)).handleEvent(code, arg1, arg2);
        }
    }
}
