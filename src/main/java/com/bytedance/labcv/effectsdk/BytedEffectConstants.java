package com.bytedance.labcv.effectsdk;

/**
 * Values handed to native code: a pixel format by its value, a rotation by its id.
 */
public class BytedEffectConstants {

    public enum PixlFormat {
        RGBA8888(0),
        RGB888(1);

        /**
         * This value, not ordinal(), is what is handed on. Keep the numbers if entries are
         * reordered.
         */
        private final int value;

        PixlFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Clockwise turns of the image, in quarter turns.
     */
    public enum Rotation {
        CLOCKWISE_ROTATE_0(0),
        CLOCKWISE_ROTATE_90(1),
        CLOCKWISE_ROTATE_180(2),
        CLOCKWISE_ROTATE_270(3);

        /**
         * The id counts quarter turns: 270 degrees is 3.
         */
        public final int id;

        Rotation(int id) {
            this.id = id;
        }
    }
}
