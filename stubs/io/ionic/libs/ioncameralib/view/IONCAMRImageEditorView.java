// Stand-in for the Ionic camera library's image editor view (not served here).
package io.ionic.libs.ioncameralib.view;

import android.content.Context;
import android.view.View;

public class IONCAMRImageEditorView extends View {
    public IONCAMRImageEditorView(Context context) {
        super(context);
    }
}
