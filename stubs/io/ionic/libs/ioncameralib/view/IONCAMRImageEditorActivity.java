// Stand-in for the Ionic camera library's image editor activity (not served here): a is its editor view,
// made on first use.
package io.ionic.libs.ioncameralib.view;

import android.app.Activity;

public class IONCAMRImageEditorActivity extends Activity {
    public final EditorView a = new EditorView();

    public final class EditorView {
        private IONCAMRImageEditorView view;

        public Object getValue() {
            if (view == null) {
                view = new IONCAMRImageEditorView(IONCAMRImageEditorActivity.this);
            }
            return view;
        }
    }
}
