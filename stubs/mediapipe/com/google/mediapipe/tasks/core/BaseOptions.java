// Stand-in for MediaPipe Tasks (not served by any registry here): only what DetectorCara calls.
// It has no model and finds no face; see stubs/ in README.md.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    public final String modelAssetPath;
    public final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) { modelAssetPath = path; return this; }
        public Builder setDelegate(Delegate d) { delegate = d; return this; }
        public BaseOptions build() { return new BaseOptions(modelAssetPath, delegate); }
    }
}
