package app;

import app.location3.LocationScreen;
import com.zenrirex.app.modular.ModuleActivity;

/**
 * The host activity of the siddur screens: BaseScreenFragment casts its activity to this type and
 * to LocationScreen. It stands in the module host chain; MainActivity extends it and supplies the LocationScreen members: the host's
 * AbstractLocationFragment (getLocation), progress and busy states, and the display of failed
 * server calls.
 */
public abstract class AppActivity extends ModuleActivity implements LocationScreen {
}
