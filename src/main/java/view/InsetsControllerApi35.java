/*
 * Inherits all of the API 30 bar handling but makes clearing legacy decor flags do nothing.
 */
package view;

import android.view.Window;

import app.holder.TaggedHolder;

/** API 35+: the appearance is the controller's alone; legacy decor flags are left untouched. */
public class InsetsControllerApi35 extends InsetsControllerApi30 {
    public InsetsControllerApi35(Window window, TaggedHolder keyboard) {
        super(window, keyboard);
    }

    @Override
    protected void clearLegacyFlag(int flag) {
    }
}
