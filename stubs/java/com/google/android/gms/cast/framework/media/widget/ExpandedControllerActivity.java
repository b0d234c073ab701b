// Stand-in for the Google Cast framework's expanded controller screen, which the app extends.
package com.google.android.gms.cast.framework.media.widget;

import androidx.fragment.app.FragmentActivity;

public class ExpandedControllerActivity extends FragmentActivity {
}
