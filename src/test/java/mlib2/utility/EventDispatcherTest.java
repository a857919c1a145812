/*
 * Checks how the dispatcher treats its listener list while an event is going out: a listener added
 * by a handler is first called on the next event, and one that removes itself does not stop the
 * listeners after it from being called. notifyEvent delivers a code with arg -1, and dispatchEvent
 * passes code, arg and data.
 */
package mlib2.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventDispatcherTest {
    @Test
    public void aListenerAddedDuringDispatchWaitsForTheNextEvent() {
        final EventDispatcher dispatcher = new EventDispatcher();
        final StringBuffer calls = new StringBuffer();
        final EventListener late = new EventListener() {
            public void handleEvent(int code, int arg, Object data) {
                calls.append("late" + code + ",");
            }
        };
        EventListener first = new EventListener() {
            public void handleEvent(int code, int arg, Object data) {
                calls.append("first" + code + ":" + arg + ",");
                dispatcher.addListener(late);
            }
        };
        dispatcher.addListener(first);
        // The second add does not count as a second registration: event 1 calls first once, and a
        // single remove later leaves it out of event 2.
        dispatcher.addListener(first);
        dispatcher.notifyEvent(1);
        assertEquals("first1:-1,", calls.toString());
        dispatcher.removeListener(first);
        dispatcher.dispatchEvent(2, 5, null);
        assertEquals("first1:-1,late2,", calls.toString());
    }

    @Test
    public void aListenerRemovedDuringDispatchLeavesTheOthersCalled() {
        final EventDispatcher dispatcher = new EventDispatcher();
        final StringBuffer calls = new StringBuffer();
        dispatcher.addListener(new EventListener() {
            public void handleEvent(int code, int arg, Object data) {
                calls.append("once" + code + ",");
                dispatcher.removeListener(this);
            }
        });
        dispatcher.addListener(new EventListener() {
            public void handleEvent(int code, int arg, Object data) {
                calls.append("stays" + code + ",");
            }
        });
        // Event 1 still reaches the second listener after the first removes itself.
        dispatcher.notifyEvent(1);
        dispatcher.dispatchEvent(2, 0, null);
        assertEquals("once1,stays1,stays2,", calls.toString());
    }
}
