/*
 * Plain result holder for memoji matching, split into three nested groups: per-feature float
 * embeddings with their lengths, per-feature resource byte arrays with colour arrays and
 * confidences, and two facial factor values. Java code here never assigns any field.
 * MemojiMatch.memojiMatchDetect hands a fresh instance to nativeDetect and returns it only when
 * that call yields 0, so all content comes from that call.
 */
package com.bytedance.labcv.effectsdk;

public class BefMemojiMatchInfo {
    /**
     * All three groups start null and stay null unless the detect call sets them, so each getter
     * may return null and callers must check before reading the nested arrays.
     */
    private MemojiMatchEmbedding embedding = null;
    private MemojiMatchResource resource = null;
    private MemojiMatchFacialFactor facialFactor = null;

    public MemojiMatchEmbedding getMemojiMatchEmbedding() {
        return embedding;
    }

    public MemojiMatchResource getMemojiMatchResource() {
        return resource;
    }

    public MemojiMatchFacialFactor getMemojiMatchFacialFactor() {
        return facialFactor;
    }
    
    /**
     * Each float array has a matching length_* int, but nothing in this class ties that int to the
     * array's own length, so read both values when using a vector.
     */
    public static class MemojiMatchEmbedding {
        private float[] skin_color = null;
        private float[] hair = null;
        private float[] mouth = null;
        private float[] brow = null;
        private float[] eye = null;
        private int length_skin_color;
        private int length_hair;
        private int length_mouth;
        private int length_brow;
        private int length_eye;

        public int getLength_skin_color() {
            return length_skin_color;
        }
        public int getLength_hair() {
            return length_hair;
        }
        public int getLength_mouth() {
            return length_mouth;
        }
        public int getLength_brow() {
            return length_brow;
        }
        public int getLength_eye() {
            return length_eye;
        }
        public float[] getSkin_color() {
            return skin_color;
        }
        public float[] getHair() {
            return hair;
        }
        public float[] getMouth() {
            return mouth;
        }
        public float[] getBrow() {
            return brow;
        }
        public float[] getEye() {
            return eye;
        }
    }

    /**
     * The two fields are package-private and have no getters, so from Java only code in this
     * package can read them.
     */
    public static class MemojiMatchFacialFactor {
        float eyeSize;
        float noseSize;
    }

    /**
     * Holds one byte array per facial feature plus int arrays for mouth and hair colour, with the
     * confidence_* floats alongside them and no accessor for those floats in this class.
     */
    public static class MemojiMatchResource {
        private byte[] gender = null;
        private byte[] faceshape = null;
        private byte[] nose = null;
        private byte[] skin_color = null;
        private byte[] hair = null;
        private byte[] brow = null;
        private byte[] eye = null;
        private byte[] mouth = null;
        private byte[] glasses = null;
        private byte[] beard = null;
        private int[] mouth_color = null;
        private int[] hair_color = null;
        private float confidence_gender;
        private float confidence_faceshape;
        private float confidence_nose;
        private float confidence_mouth;
        private float confidence_eye;
        private float confidence_brow;
        private float confidence_glasses;
        private float confidence_beard;
        private float confidence_hair;

        public byte[] getGender() {
            return gender;
        }

        public byte[] getFaceshape() {
            return faceshape;
        }

        public byte[] getNose() {
            return nose;
        }

        public byte[] getSkin_color() {
            return skin_color;
        }

        public byte[] getHair() {
            return hair;
        }

        public byte[] getBrow() {
            return brow;
        }

        public byte[] getEye() {
            return eye;
        }

        public byte[] getMouth() {
            return mouth;
        }

        public byte[] getGlasses() {
            return glasses;
        }

        public byte[] getBeard() {
            return beard;
        }

        public int[] getMouth_color() {
            return mouth_color;
        }

        public int[] getHair_color() {
            return hair_color;
        }
    }
}
