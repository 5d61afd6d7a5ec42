/*
 * Callback invoked with no arguments once an animation has finished.
 */
package de.evlavik.android.interfaces;

//GUI

public interface AnimationCompleteCallback {

    void animationComplete();
}
