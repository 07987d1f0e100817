/*
 * Holds one process-wide lifecycle state in a static field, starting at APP_STARTED; each setter
 * overwrites it, so only the latest transition is remembered and every query compares against it.
 */
package io.jalvato.statistics;

public class StateContainer {
    enum State{
        APP_STARTED,
        DEEP_LINK_CLICKED,
        BACKGROUND,
        FRONT,
    };

    static State state = State.APP_STARTED;

    static void background(){
        state = State.BACKGROUND;
    }

    static boolean isInBackground(){
        return state == State.BACKGROUND ;
    }

    static void foreground(){
        state = State.FRONT;
    }

    public static void deepLinkClicked(){
        state = State.DEEP_LINK_CLICKED;
    }

    public static boolean isDeepLinkClicked(){ return state == State.DEEP_LINK_CLICKED; }

    static boolean isAppStarted(){
        return state == State.APP_STARTED;
    }

    public static void reset(){
        state = State.APP_STARTED;
    }

}
