// Stand-in for the SDK's GL image filter (not rebuilt): a plain pass-through filter object.
package com.pelvador.push.renderer.filter;

public class VHImageFilter {
}
