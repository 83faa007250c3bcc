package viewcompat

import android.view.View

/** The software-keyboard controller of API 30 and up, bound to the view it serves. */
class ViewControllerApi30(val kind: Int, var view: View)
