package coil.util

/**
 * Project helpers the shrunk build left under the name coil.util._Collections.
 */
object _Collections {
    /** Finds the view with the given id in a row layout, or null when the layout lacks it. */
    @JvmStatic
    fun findChildViewById(root: android.view.View, id: Int): android.view.View? = root.findViewById(id)
}
