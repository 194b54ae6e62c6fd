package com.dormetix.media;

import android.app.Activity;
import android.widget.VideoView;

/**
 * The video surface JXMediaView lays under Unity's view: a plain VideoView made for the Unity
 * activity.
 */
public class JXVideoView extends VideoView {

    /**
     * Only an Activity is accepted, so the view cannot be inflated from XML.
     */
    public JXVideoView(Activity activity) {
        super(activity);
    }
}
