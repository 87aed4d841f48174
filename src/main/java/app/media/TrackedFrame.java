/*
 * A plain mutable record of one frame: bounds, center point, a timestamp that defaults to creation
 * time, visibility and an untyped list of entries.
 */
package app.media;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackedFrame {
    public RectF bounds = new RectF();
    public PointF center = new PointF();
    public Date timestamp = new Date();
    public boolean visible = false;
    public List entries = new ArrayList();
}
