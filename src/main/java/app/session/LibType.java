package app.session;

/** Which library a screen was opened for: none, the camera view or the setup wizard. */
public enum LibType {
    Lib_None, Lib_Camera, Lib_Wizard
}
