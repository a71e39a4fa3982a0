// Stand-in for the SDK's GL beauty filter (not rebuilt): takes its level, draws nothing.
package com.pelvador.push.renderer.filter;

public class VHBeautyFilter extends VHImageFilter {

    public void setBeautyLevel(int level) {
    }
}
