/*
 * Both methods scale the frame by a single factor, which keeps its aspect ratio, and centre it in
 * screen. Fit uses the smaller ratio and fill the larger. Example: a 640x480 frame in a 1080x1920
 * screen has ratios 1.6875 and 4. Fit gives 1080x810 at y 555, and fill gives 2560x1920 at x -740.
 */
package com.pelvador.push.util;

/** 画面在容器中的适应(fit)与填充(fill)外框，居中 */
public class CGRectUtil {

    public static class CGRect {
        public float x;
        public float y;
        public float width;
        public float height;

        public CGRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /** 整个画面放进 screen，留边 */
    public static CGRect adjustFitScreenFrame(CGRect frame, CGRect screen) {
        return scale(frame, screen, Math.min(screen.width / frame.width, screen.height / frame.height));
    }

    /** 画面铺满 screen，超出部分居中裁掉(x、y 为负) */
    public static CGRect adjustFullScreenFrame(CGRect frame, CGRect screen) {
        return scale(frame, screen, Math.max(screen.width / frame.width, screen.height / frame.height));
    }

    private static CGRect scale(CGRect frame, CGRect screen, float s) {
        float w = frame.width * s, h = frame.height * s;
        // Offsets are added to screen.x and screen.y, so the result is in the same coordinates as
        // screen.
        return new CGRect(screen.x + (screen.width - w) / 2, screen.y + (screen.height - h) / 2, w, h);
    }
}
