/* Stand-in for the renderer's native library (librflib.so): empty, so that
 * System.loadLibrary("rflib") succeeds; the renderer is stubs/dk/progressivemedia/android/PMGraphics. */
