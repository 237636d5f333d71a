/*
 * Events StudyPlayer reports: play requested, clip finished or failed, playback stopped.
 */
package com.britetia.util;

public interface StudyPlayerListener {
    public void onWillPlay();
    public void onComplete();
    public void onStopped();
}
