package club.nordalix.mobile

/** Versão do app exibida na interface. */
object BuildConfigVersion {
    /**
     * Compile-time constant string holding the version name.
     */
    const val NAME: String = "0.3.30"
}
