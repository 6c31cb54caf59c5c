package coil.decode

/**
 * Project helpers the shrunk build left under the name coil.decode.DecodeUtils.
 */
object DecodeUtils {
}
