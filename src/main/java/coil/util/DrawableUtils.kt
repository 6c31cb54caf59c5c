package coil.util

/**
 * Project helpers the shrunk build left under the name coil.util.DrawableUtils.
 */
object DrawableUtils {
}
