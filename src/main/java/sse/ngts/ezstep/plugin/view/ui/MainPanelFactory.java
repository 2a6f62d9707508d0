/*
 * Maps a platform number to a main panel: 0 gives the BMP variant, 1 to 4 give the ATP variant,
 * and anything else gives plain MainPanel.
 */
package sse.ngts.ezstep.plugin.view.ui;

import sse.ngts.ezstep.plugin.view.ui.def.ATPMainPanel;
import sse.ngts.ezstep.plugin.view.ui.def.BMPMainPanel;
import sse.ngts.ezstep.plugin.view.ui.def.MainPanel;

public class MainPanelFactory {

    /**
     * 
     * @param platform 0 for BMP, 1 to 4 for ATP
     * @return
     */
    public static AbstractMainPanel createMainPanel(int platform) {
        switch (platform) {
        case 0:
            return new BMPMainPanel();

        case 1:
        case 2:
        case 3:
        case 4:
            return new ATPMainPanel();

        // Any other value, such as -1 or 5, falls through to the plain MainPanel.
        default:
            return new MainPanel();
        }
    }
}
