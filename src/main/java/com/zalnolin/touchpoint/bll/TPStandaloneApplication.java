package com.zalnolin.touchpoint.bll;

import com.zalnolin.touchpoint.TouchpointControl;

/**
 * The application of the standalone app: its target runs Touchpoint in standalone mode, so the
 * splash screen and its terms-of-service check run at start-up.
 */
public class TPStandaloneApplication extends TPApplication {

    @Override
    public void createTargetInstance() {
        BaseTargetInstance.setTargetInstance(new BaseTargetInstance() {
            @Override
            public void initTouchpointControl() {
                super.initTouchpointControl();
                TouchpointControl.touchpointControl().setTouchpointMode(TouchpointControl.TouchpointMode.standalone);
            }
        });
    }
}
