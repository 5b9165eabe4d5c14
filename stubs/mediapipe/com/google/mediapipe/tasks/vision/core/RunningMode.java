// Stand-in for MediaPipe Tasks (not served by any registry here): only what DetectorCara calls.
// It has no model and finds no face; see stubs/ in README.md.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
