// Stand-in for MediaPipe Tasks (not served by any registry here): only what DetectorCara calls.
// It has no model and finds no face; see stubs/ in README.md.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.BitmapImageBuilder.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;
import java.util.Optional;

public class FaceLandmarker implements AutoCloseable {
    public interface ResultListener<R, I> { void run(R result, I input); }
    public interface ErrorListener { void onError(RuntimeException e); }

    private final FaceLandmarkerOptions options;

    private FaceLandmarker(FaceLandmarkerOptions options) { this.options = options; }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker(options);
    }

    /** Without a model no face is ever found: every image gets an empty result at its time. */
    public void detectAsync(MPImage image, long timestampMs) {
        FaceLandmarkerResult r = new FaceLandmarkerResult(timestampMs, Collections.emptyList(),
                Optional.empty(), Optional.empty());
        if (options.resultListener != null) options.resultListener.run(r, image);
    }

    @Override public void close() {}

    public static class FaceLandmarkerOptions {
        final ResultListener<FaceLandmarkerResult, MPImage> resultListener;

        private FaceLandmarkerOptions(Builder b) { resultListener = b.resultListener; }

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private ResultListener<FaceLandmarkerResult, MPImage> resultListener;

            public Builder setBaseOptions(BaseOptions o) { return this; }
            public Builder setRunningMode(RunningMode m) { return this; }
            public Builder setNumFaces(int n) { return this; }
            public Builder setOutputFaceBlendshapes(boolean b) { return this; }
            public Builder setOutputFacialTransformationMatrixes(boolean b) { return this; }
            public Builder setResultListener(ResultListener<FaceLandmarkerResult, MPImage> l) { resultListener = l; return this; }
            public Builder setErrorListener(ErrorListener l) { return this; }
            public FaceLandmarkerOptions build() { return new FaceLandmarkerOptions(this); }
        }
    }
}
