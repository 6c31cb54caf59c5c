/*
 * Shows the given bitmaps in square image views built in code. selectedPosition decides which view
 * gets the selected state and the highlight colour. Taps go through ListClickListener with the
 * adapter, the holder and the bitmap.
 */
package org.galsatia.yuzu_emu.adapters

import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.dialogs.ListClickListener

/** Shows the firmware avatars; the tapped one is marked and handed to onAvatarSelected. */
class FirmwareAvatarAdapter(private val avatars: List<Bitmap>, val onAvatarSelected: (Bitmap) -> Unit) :
    RecyclerView.Adapter<FirmwareAvatarAdapter.AvatarViewHolder>() {
    /**
     * -1 matches no position, so nothing is marked until a tap.
     */
    var selectedPosition = -1

    class AvatarViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun getItemCount(): Int = avatars.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        // This is 72 dp in pixels. At density 2.0 the side is 144 px and the padding is 144 / 12 =
        // 12 px on each edge.
        val size = (parent.resources.displayMetrics.density * 72).toInt()
        return AvatarViewHolder(ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(size, size)
            setPadding(size / 12, size / 12, size / 12, size / 12)
        })
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        val bitmap = avatars[position]
        holder.image.setImageBitmap(bitmap)
        // Selection and background are set on every bind, because a recycled view still carries
        // the previous row's state.
        holder.image.isSelected = position == selectedPosition
        holder.image.setBackgroundColor(
            if (position == selectedPosition) holder.image.context.getColor(R.color.avatar_selected) else Color.TRANSPARENT
        )
        holder.image.setOnClickListener(ListClickListener(this, holder, bitmap, 1))
    }
}
