package org.galsatia.yuzu_emu.overlay

import club.nordalix.mobile.databinding.ListItemPresetDesignBinding

/**
 * Binds one preset row: its name, a click and an optional long click, and a thumbnail of its
 * colours from OverlayPresetThumbnailCache, shown when the row still shows the same preset.
 */
fun ListItemPresetDesignBinding.bindOverlayPresetRow(
    name: String,
    body: Int,
    face: String,
    overrides: Map<String, Int>,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?
) {
    presetName.text = name
    rootView.setOnClickListener { onClick() }
    if (onLongClick != null) rootView.setOnLongClickListener { onLongClick(); true }
    else rootView.setOnLongClickListener(null)
    val key = OverlayPresetLibrary.contentSignature(body, face, overrides)
    val sig = OverlayPresetThumbnailCache.signature(body, key, overrides)
    presetPreview.boundSignature = sig
    OverlayPresetThumbnailCache.enqueueRender(rootView.context, sig, body, key, overrides) { bitmap ->
        if (presetPreview.boundSignature == sig) presetPreview.setBitmap(bitmap)
    }
}
