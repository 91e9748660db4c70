package app.runtime;

import com.evtetra.barm.R;

/** The view ids that the activities look up. */
public class ViewIds {
    public static final int surface_camera = R.id.surface_camera;
}
