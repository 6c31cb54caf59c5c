package org.galsatia.yuzu_emu.model

/** A row of the game properties list. */
interface GameProperty {
    val titleId: Int
    val descriptionId: Int
    val iconId: Int
}

/** Opens a further list when tapped. */
data class SubmenuProperty(
    override val titleId: Int,
    override val descriptionId: Int,
    override val iconId: Int,
    val action: () -> Unit
) : GameProperty

/** Offers install and export buttons; a null action hides its button. */
data class InstallableProperty(
    override val titleId: Int,
    override val descriptionId: Int,
    override val iconId: Int,
    val install: (() -> Unit)?,
    val export: (() -> Unit)?
) : GameProperty
