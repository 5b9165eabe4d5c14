// Stand-in for MediaPipe Tasks (not served by any registry here): only what DetectorCara calls.
// It has no model and finds no face; see stubs/ in README.md.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public Builder setModelAssetPath(String path) { return this; }
        public Builder setDelegate(Delegate d) { return this; }
        public BaseOptions build() { return new BaseOptions(); }
    }
}
