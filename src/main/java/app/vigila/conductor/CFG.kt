package app.vigila.conductor

// Parámetros fijos del detector.
object CFG {
    const val calibMs = 5000.0
    /**
     * closeR stays below openR, leaving a band between the two ratios.
     */
    const val closeR = 0.55
    const val longBlinkMs = 400.0
    const val microMs = 1000.0
    const val noFaceMs = 5000.0     // tiempo máx. sin rostro
    const val nodDeg = 20.0
    const val nodMs = 1200.0
    const val openR = 0.7
    const val perclosWin = 60000.0  // ventana de evaluación del perclós (1 min)
    const val yawDeg = 35.0
    const val yawMs = 3000.0
    const val yawnMs = 1500.0
    const val yawnRise = 0.35
}
