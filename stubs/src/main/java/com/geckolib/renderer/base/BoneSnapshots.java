// Stand-in for GeckoLib's BoneSnapshots (not served here): no model is loaded here, so no bone is ever present.
package com.geckolib.renderer.base;

import java.util.function.Consumer;

public class BoneSnapshots {
    public interface BoneSnapshot {
        float getRotX();

        float getRotY();

        float getRotZ();

        void setRotX(float rotX);

        void setRotY(float rotY);

        void setRotZ(float rotZ);

        void skipRender(boolean skip);
    }

    public void ifPresent(String boneName, Consumer<BoneSnapshot> action) {
    }
}
