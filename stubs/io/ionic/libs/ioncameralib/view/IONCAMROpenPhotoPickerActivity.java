// Stand-in for the Ionic camera library's photo picker activity (not served here): d keeps the picked URI.
package io.ionic.libs.ioncameralib.view;

import android.app.Activity;
import android.net.Uri;

public class IONCAMROpenPhotoPickerActivity extends Activity {
    public Uri picked;

    public void d(Uri uri) {
        picked = uri;
    }
}
