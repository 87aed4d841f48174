package app.camera.ui;

/** Told which row of the NVR camera list was tapped. */
public interface ItemSelectListener {
    void onItemSelected(int position);
}
