// Stand-in for GeckoLib's PlayState (not served here).
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE,
    STOP
}
