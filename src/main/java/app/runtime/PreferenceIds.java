package app.runtime;

import com.evtetra.barm.R;

/** The preference screens that Settings shows. */
public class PreferenceIds {
    public static final int settings = R.xml.settings;
}
