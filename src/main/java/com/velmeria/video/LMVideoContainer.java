package com.velmeria.video;

/**
 * Base of the video containers (the capturer and the displayers) that LMVideoMgr pauses and resumes together.
 */
public abstract class LMVideoContainer {

    /**
     * Called by LMVideoMgr on the main thread for each container registered in the session.
     */
    public abstract void pause();

    public abstract void resume();

    /** Whether the container shows a surface on top of the others; such containers are resumed last. */
    public boolean getDisplayOnTop() {
        return false;
    }
}
