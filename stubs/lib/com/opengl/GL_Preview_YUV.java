// Stand-in for the GL YUV preview view (not rebuilt): a plain View that takes the preview
// settings and frames but draws nothing.
package com.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GL_Preview_YUV extends View {

    public GL_Preview_YUV(Context context) {
        super(context);
    }

    public GL_Preview_YUV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewW(int w) {
    }

    public void setPreviewH(int h) {
    }

    public void setIsFlip(boolean flip) {
    }

    public void setColorFormat(int format) {
    }

    public void setdata(byte[] data) {
    }

    public void setDrawMode(int drawMode) {
    }

    public void setRelease() {
    }
}
