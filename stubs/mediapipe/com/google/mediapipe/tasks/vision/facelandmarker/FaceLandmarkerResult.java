// Stand-in for MediaPipe Tasks (not served by any registry here): only what DetectorCara calls.
// It has no model and finds no face; see stubs/ in README.md.
package com.google.mediapipe.tasks.vision.facelandmarker;

import java.util.List;
import java.util.Optional;

public class FaceLandmarkerResult {
    /** A face point, as fractions of the image's width and height. */
    public static class Landmark {
        private final float x, y, z;
        public Landmark(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
        public float x() { return x; }
        public float y() { return y; }
        public float z() { return z; }
    }

    /** A named blendshape score. */
    public static class Category {
        private final String name;
        private final float score;
        public Category(String name, float score) { this.name = name; this.score = score; }
        public String categoryName() { return name; }
        public float score() { return score; }
    }

    private final long timestampMs;
    private final List<List<Landmark>> faceLandmarks;
    private final Optional<List<List<Category>>> faceBlendshapes;
    private final Optional<List<float[]>> matrixes;

    public FaceLandmarkerResult(long timestampMs, List<List<Landmark>> faceLandmarks,
                                Optional<List<List<Category>>> faceBlendshapes, Optional<List<float[]>> matrixes) {
        this.timestampMs = timestampMs;
        this.faceLandmarks = faceLandmarks;
        this.faceBlendshapes = faceBlendshapes;
        this.matrixes = matrixes;
    }

    public long timestampMs() { return timestampMs; }
    public List<List<Landmark>> faceLandmarks() { return faceLandmarks; }
    public Optional<List<List<Category>>> faceBlendshapes() { return faceBlendshapes; }
    public Optional<List<float[]>> facialTransformationMatrixes() { return matrixes; }
}
