// Stand-in for MediaPipe Tasks (not served by any registry here): only what DetectorCara calls.
// It has no model and finds no face; see stubs/ in README.md.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    /** An image handed to a task. */
    public static class MPImage {}

    public BitmapImageBuilder(Bitmap bitmap) {}

    public MPImage build() { return new MPImage(); }
}
