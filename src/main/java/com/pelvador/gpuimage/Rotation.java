package com.pelvador.gpuimage;

/**
 * Pairs each rotation with its angle in degrees, which asInt gives back.
 */
public enum Rotation {
    ROTATION_90(90), ROTATION_180(180);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int asInt() {
        return degrees;
    }
}
