package app.runtime;

import com.evtetra.barm.R;

/** The layout ids that the activities use. */
public class LayoutIds {
    public static final int autocamera = R.layout.autocamera;
}
