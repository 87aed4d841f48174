package app.nvr;

/** Keys of the NVR pages' shared data. */
public class NvrConstants {
    /** The selected NVR's session (SessionState) in the host's data. */
    public static final String infoDataKey = "id_nvr_session";
}
