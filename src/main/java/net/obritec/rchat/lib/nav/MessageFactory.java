/*
 * Builds BoardMessage instances with the ids NEXT, BACK or FINISH, or any given id. When animation
 * is requested, it stores an animated flag and the enter and exit animation values in the
 * message's extra. The default animation values are static, shared across the process, and stay
 * zero until their setters are called. They are read when a message is built, so changing a
 * default does not alter messages already created.
 */
package net.obritec.rchat.lib.nav;

public class MessageFactory {

    private static final String FINISH = "FINISH";
    private static final String BACK = "BACK";
    private static final String NEXT = "NEXT";
    /**
     * Keys under which getMessage stores the animation values in a message's extra.
     */
    private static final String EXIT_ANIMATION = "_EXIT_ANIMATION";
    private static final String ENTER_ANIMATION = "_ENTER_ANIMATION";
    private static final String ANIMATED = "_ANIMATED";

    /**
     * Static defaults used by the three shortcut builders; each is zero until set.
     */
    private static int defaultNextEnterAnimation;
    private static int defaultNextExitAnimation;

    private static int defaultBackEnterAnimation;
    private static int defaultBackExitAnimation;

    private static int defaultFinishEnterAnimation;
    private static int defaultFinishExitAnimation;

    public static BoardMessage getNextMessage(boolean animated) {
        return getMessage(NEXT, animated, defaultNextEnterAnimation, defaultNextExitAnimation);
    }

    public static BoardMessage getBackMessage(boolean animated) {
        return getMessage(BACK, animated, defaultBackEnterAnimation, defaultBackExitAnimation);
    }

    public static BoardMessage getFinishMessage(boolean animated) {
        return getMessage(FINISH, animated, defaultFinishEnterAnimation, defaultFinishExitAnimation);
    }

    /**
     * When animated is false, the extra is left untouched, so readers find no ANIMATED key at all.
     * For example, getNextMessage(true) with no defaults set yields id NEXT with ANIMATED true,
     * ENTER_ANIMATION 0 and EXIT_ANIMATION 0.
     */
    public static BoardMessage getMessage(String id, boolean animated, int enterAnim, int exitAnim) {
        BoardMessage m = new BoardMessage(id);
        if (animated) {
            m.getExtra().putBoolean(ANIMATED, true);
            m.getExtra().putInt(ENTER_ANIMATION, enterAnim);
            m.getExtra().putInt(EXIT_ANIMATION, exitAnim);
        }
        return m;
    }

    public static int getDefaultNextEnterAnimation() {
        return defaultNextEnterAnimation;
    }

    /**
     * Only messages built after this call pick up the new value.
     */
    public static void setDefaultNextEnterAnimation(int defaultNextEnterAnimation) {
        MessageFactory.defaultNextEnterAnimation = defaultNextEnterAnimation;
    }

    public static int getDefaultNextExitAnimation() {
        return defaultNextExitAnimation;
    }

    public static void setDefaultNextExitAnimation(int defaultNextExitAnimation) {
        MessageFactory.defaultNextExitAnimation = defaultNextExitAnimation;
    }

    public static int getDefaultBackEnterAnimation() {
        return defaultBackEnterAnimation;
    }

    public static void setDefaultBackEnterAnimation(int defaultBackEnterAnimation) {
        MessageFactory.defaultBackEnterAnimation = defaultBackEnterAnimation;
    }

    public static int getDefaultBackExitAnimation() {
        return defaultBackExitAnimation;
    }

    public static void setDefaultBackExitAnimation(int defaultBackExitAnimation) {
        MessageFactory.defaultBackExitAnimation = defaultBackExitAnimation;
    }

    public static int getDefaultFinishEnterAnimation() {
        return defaultFinishEnterAnimation;
    }

    public static void setDefaultFinishEnterAnimation(int defaultFinishEnterAnimation) {
        MessageFactory.defaultFinishEnterAnimation = defaultFinishEnterAnimation;
    }

    public static int getDefaultFinishExitAnimation() {
        return defaultFinishExitAnimation;
    }

    public static void setDefaultFinishExitAnimation(int defaultFinishExitAnimation) {
        MessageFactory.defaultFinishExitAnimation = defaultFinishExitAnimation;
    }
}
