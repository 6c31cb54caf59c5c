/*
 * Runs one RecyclerView adapter in three modes, chosen by the constructor and kept in mode:
 * driver releases with download buttons, multiplayer lobby rooms, and overlay presets. The three
 * untyped fields hold different objects in each mode. getItemCount, onCreateViewHolder and
 * onBindViewHolder each branch on mode and cast those fields back. In room mode,
 * filterAndSearch reads the dialog's search box and chips, then filters and ranks the public rooms
 * and passes them to the dialog's roomAdapter through updateRooms, which refills the backing list
 * in place. Each cast assumes the matching constructor was used; otherwise it fails with
 * ClassCastException.
 */
package org.galsatia.yuzu_emu.features.fetcher

import android.animation.LayoutTransition
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import club.nordalix.mobile.R
import club.nordalix.mobile.databinding.ListItemPresetDesignBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import info.debatty.java.stringsimilarity.Cosine
import info.debatty.java.stringsimilarity.JaroWinkler
import info.debatty.java.stringsimilarity.interfaces.NormalizedStringSimilarity
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import org.galsatia.yuzu_emu.databinding.ItemLobbyRoomBinding
import org.galsatia.yuzu_emu.databinding.ItemReleaseBinding
import org.galsatia.yuzu_emu.dialogs.LobbyDialog
import org.galsatia.yuzu_emu.dialogs.LobbyBrowser
import org.galsatia.yuzu_emu.fragments.DriverFetcherFragment
import org.galsatia.yuzu_emu.model.DriverViewModel
import org.galsatia.yuzu_emu.network.NetPlayManager
import org.galsatia.yuzu_emu.overlay.OverlayColorConfigTransfer
import org.galsatia.yuzu_emu.overlay.OverlayPresetLibrary
import org.galsatia.yuzu_emu.overlay.bindOverlayPresetRow
import org.galsatia.yuzu_emu.utils.GpuDriverHelper

class ReleaseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The role depends on the mode: the release list in mode 0, the room-click callback in mode 1,
     * and the preset list in mode 2.
     */
    val releases: Any
    /**
     * Holds the activity in mode 0, the mutable room list used by getItemCount and updateRooms in
     * mode 1, and the preset-pick callback in mode 2.
     */
    val activity: Any
    /**
     * Holds the DriverViewModel used for install checks in mode 0, the LobbyDialog whose context
     * and controls the room code reads in mode 1, and a no-argument function in mode 2.
     */
    val driverViewModel: Any
    /**
     * Fixed at construction as 0 for releases, 1 for lobby rooms or 2 for presets; every override
     * branches on it.
     */
    private val mode: Int

    /**
     * Holds a back reference to the adapter, so binding code can reach driverViewModel through
     * holder.adapter.
     */
    class ReleaseViewHolder(
        val adapter: ReleaseAdapter,
        val binding: org.galsatia.yuzu_emu.databinding.ItemReleaseBinding
    ) : RecyclerView.ViewHolder(binding.rootView) {

        val client = okhttp3.OkHttpClient()

        /**
         * Built once per holder and used only when the user expands a release body to its full
         * Markdown text.
         */
        val markdownParser: org.commonmark.parser.Parser
        val htmlRenderer: org.commonmark.renderer.html.HtmlRenderer
        /**
         * True while the body shows the short preview; each tap on the body flips it.
         */
        var isPreview: Boolean = true

        init {
            val layout = binding.rootView
            markdownParser = org.commonmark.parser.Parser.builder().build()
            htmlRenderer = org.commonmark.renderer.html.HtmlRenderer.builder().build()
            // A transition already set on the root layout is reused as is; only a newly created
            // one gets CHANGING enabled and a 125 ms duration, so layout size changes such as the
            // downloads list opening are animated.
            var transition = layout.layoutTransition
            if (transition == null) {
                transition = LayoutTransition()
                transition.enableTransitionType(LayoutTransition.CHANGING)
                transition.setDuration(125)
            }
            layout.layoutTransition = transition
            // Transition grouping is turned off on the body's parent and on the downloads
            // container, so transitions do not treat those ViewGroups as single units.
            val textBody = binding.textBody
            (textBody.getParent() as ViewGroup).isTransitionGroup = false
            binding.containerDownloads.isTransitionGroup = false
        }
    }

    constructor(releases: List<DriverFetcherFragment.Release>, activity: FragmentActivity, driverViewModel: DriverViewModel) {
        this.mode = 0
        this.releases = releases
        this.activity = activity
        this.driverViewModel = driverViewModel
    }

    /**
     * The room list starts empty and is filled only by updateRooms; the lambda receives the tapped
     * room.
     */
    constructor(dialog: LobbyDialog, onRoomClick: (NetPlayManager.RoomInfo) -> Unit) {
        this.mode = 1
        this.driverViewModel = dialog
        this.releases = onRoomClick
        this.activity = java.util.ArrayList<NetPlayManager.RoomInfo>()
    }

    /**
     * Presets are bound in the given order, and onPick is called with the preset whose row is
     * tapped.
     */
    constructor(releases: List<OverlayPresetLibrary.Preset>, onPick: (OverlayPresetLibrary.Preset) -> Unit, driverViewModel: () -> Any?) {
        this.mode = 2
        this.releases = releases
        this.activity = onPick
        this.driverViewModel = driverViewModel
    }

    /**
     * Works only in mode 1, because it casts driverViewModel to LobbyDialog. Each call fetches the
     * public rooms fresh from NetPlayManager and sends the result to dialog.roomAdapter.
     */
    fun filterAndSearch() {
        val dialog = driverViewModel as LobbyDialog
        // With no query and neither chip checked, every public room is shown unfiltered and in its
        // original order.
        if (dialog.binding.searchText.text.toString().isEmpty() &&
            !dialog.binding.chipHideFull.isChecked &&
            !dialog.binding.chipHideEmpty.isChecked
        ) {
            dialog.roomAdapter.updateRooms(NetPlayManager.getPublicRooms())
            return
        }

        // A room is dropped when hide-full is on and members.size >= maxPlayers (for example 4 of
        // 4 players), or when hide-empty is on and it has no members. With both chips on, only
        // partly filled rooms remain.
        val filteredRooms = NetPlayManager.getPublicRooms().filter { room ->
            !(dialog.binding.chipHideFull.isChecked && room.members.size >= room.maxPlayers) &&
                !(dialog.binding.chipHideEmpty.isChecked && room.members.isEmpty())
        }

        // With a filter but no query, the filtered rooms keep their order and are not scored.
        if (dialog.binding.searchText.text.toString().isEmpty() &&
            (dialog.binding.chipHideFull.isChecked || dialog.binding.chipHideEmpty.isChecked)
        ) {
            dialog.roomAdapter.updateRooms(filteredRooms)
            return
        }

        // The query and the room names are both lowercased with the default locale, so matching
        // ignores case.
        val searchText = dialog.binding.searchText.text.toString().lowercase(Locale.getDefault())
        // Bigram cosine for longer queries, Jaro-Winkler for single characters
        val similarity: NormalizedStringSimilarity = if (searchText.length > 1) Cosine(2) else JaroWinkler()
        // Rooms scoring 0.03 or less are dropped, and the rest are sorted highest score first.
        // sortedByDescending is stable, so rooms with equal scores keep their getPublicRooms
        // order.
        val sortedList = filteredRooms.mapNotNull { room ->
            val score = similarity.similarity(room.name.lowercase(Locale.getDefault()), searchText)
            if (score > 0.03) LobbyBrowser.ScoreItem(score, room) else null
        }.sortedByDescending { it.score }.map { it.item }

        dialog.roomAdapter.updateRooms(sortedList)
    }

    /**
     * Mode 1 counts the room list held in activity; the other modes count the list passed to the
     * constructor.
     */
    override fun getItemCount(): Int = when (mode) {
        0 -> (releases as List<*>).size
        1 -> (activity as java.util.ArrayList<*>).size
        2 -> (releases as List<*>).size
        else -> (releases as List<*>).size
    }

    /**
     * Each branch casts holder to the type that onCreateViewHolder creates for the same mode, so
     * the two methods must stay in step.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                holder as ReleaseViewHolder
                val release = (releases as List<DriverFetcherFragment.Release>)[position]
                val adapter = holder.adapter

                val binding = holder.binding
                val textReleaseName = binding.textReleaseName
                val downloadsContainer = binding.containerDownloads
                val textBody = binding.textBody
                textReleaseName.text = release.title
                binding.badgeLatest.visibility = if (release.latest) View.VISIBLE else View.GONE
                // The collapsed preview is the first 150 characters of the raw body with every #
                // removed. removeSurrounding strips one space only when the text both starts and
                // ends with a space.
                var content = release.body.take(150)
                content = content.replace("#", "").removeSurrounding(" ", " ")
                // Literal backslash-escaped line breaks in the text become real newlines first,
                // then every newline becomes <br>, so Html.fromHtml keeps the line structure.
                val htmlContent = content.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\n", "<br>")
                textBody.text = android.text.Html.fromHtml(htmlContent, android.text.Html.FROM_HTML_MODE_COMPACT)
                holder.isPreview = true
                // A tap switches between the preview HTML and the whole body converted from
                // Markdown to HTML. The full render is redone on each switch to full view.
                textBody.setOnClickListener(org.galsatia.yuzu_emu.dialogs.ListClickListener(holder, kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = content }, release, 3))
                // Used by both the toggle button and the arrow. A visible container is hidden and
                // the arrow set to 0 degrees; a hidden one is shown and the arrow turned 180
                // degrees.
                val toggleDownloads = {
                    val expanded = downloadsContainer.visibility == View.VISIBLE
                    downloadsContainer.visibility = if (expanded) View.GONE else View.VISIBLE
                    binding.imageDownloadsArrow.rotation = if (expanded) 0f else 180f
                }
                binding.buttonToggleDownloads.setOnClickListener {
                    toggleDownloads()
                }
                binding.imageDownloadsArrow.setOnClickListener {
                    toggleDownloads()
                }
                // Holders are recycled, so buttons left from a previously bound release are
                // removed before this release's artifacts are added.
                downloadsContainer.removeAllViews()
                release.artifacts.forEach { artifact ->
                    val isInstalled = try {
                        val vm = adapter.driverViewModel as DriverViewModel
                        vm.driverData.any { File(it.first).name.equals(artifact.name, ignoreCase = true) } ||
                        GpuDriverHelper.isDriverZipInstalledByName(artifact.name)
                    } catch (e: Exception) { false }
                    val root = binding.rootView
                    // Each artifact gets one full-width button. An installed artifact shows the
                    // check icon and the installed label, and its button is disabled.
                    val button = MaterialButton(root.context, null).apply {
                        text = if (isInstalled) context.getString(R.string.installed_label, artifact.name) else artifact.name
                        setTextAppearance(R.style.TextAppearance_Material3_LabelLarge)
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                        setBackgroundColor(context.getColor(R.color.m3_button_background_color_selector))
                        setIconResource(if (isInstalled) R.drawable.ic_check else R.drawable.ic_import)
                        iconTint = ColorStateList.valueOf(MaterialColors.getColor(this, R.attr.colorPrimary))
                        elevation = 6f
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        isEnabled = !isInstalled
                        setOnClickListener {
                            val driverName = artifact.name
                            // The click checks installation by name again at click time. If the
                            // driver is installed, a toast is shown and the button switches to the
                            // installed state.
                            if (GpuDriverHelper.isDriverZipInstalledByName(driverName)) {
                                android.widget.Toast.makeText(context, context.getString(R.string.driver_already_installed), android.widget.Toast.LENGTH_SHORT).show()
                                isEnabled = false
                                text = context.getString(R.string.installed_label, driverName)
                                setIconResource(R.drawable.ic_check)
                                return@setOnClickListener
                            }
                            val dialogBinding = org.galsatia.yuzu_emu.databinding.DialogProgressBinding.inflate(android.view.LayoutInflater.from(context)).apply {
                                progressBar.isIndeterminate = true
                                title.text = context.getString(R.string.installing_driver)
                                status.text = context.getString(R.string.downloading)
                            }
                            // The user cannot cancel the progress dialog; it is closed by the
                            // coroutine launched on the main dispatcher.
                            val progressDialog = MaterialAlertDialogBuilder(context).setView(dialogBinding.root).setCancelable(false).create()
                            progressDialog.show()
                            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                                isEnabled = !kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { GpuDriverHelper.downloadDriver(artifact.url, driverName) }
                                progressDialog.dismiss()
                            }
                        }
                    }
                    downloadsContainer.addView(button)
                }
            }
            1 -> {
                // Rows read rooms from the list held in activity, so updateRooms must have filled
                // that list before binding.
                holder as LobbyBrowser.LobbyRoomAdapter.RoomViewHolder
                val roomInfo = (activity as java.util.ArrayList<*>)[position] as NetPlayManager.RoomInfo
                val gameName = roomInfo.preferredGameName
                val binding = holder.binding
                val roomName = binding.roomName
                val ownerName = binding.roomOwner
                roomName.text = roomInfo.name
                ownerName.text = roomInfo.owner
                val playerCount = binding.playerCount
                val adapter = holder.adapter
                // members.size and maxPlayers are formatted into multiplayer_player_count using
                // the LobbyDialog's context.
                playerCount.text = (adapter.driverViewModel as LobbyDialog).context.getString(
                    R.string.multiplayer_player_count,
                    roomInfo.members.size,
                    roomInfo.maxPlayers
                )
                val lockIcon = binding.lockIcon
                lockIcon.visibility = if (roomInfo.hasPassword) View.VISIBLE else View.GONE
                val gameNameView = binding.gameName
                val dialog = adapter.driverViewModel as LobbyDialog
                // The game name is shown only when it is non-empty and preferredGameId is
                // non-zero; otherwise the no-game-info string is shown.
                if (gameName.isEmpty() || roomInfo.preferredGameId == 0L) {
                    gameNameView.text = dialog.context.getString(R.string.multiplayer_no_game_info)
                } else {
                    gameNameView.text = gameName
                }
                // Tapping the card passes this row's room to the callback stored in releases.
                holder.itemView.setOnClickListener {
                    (adapter.releases as (NetPlayManager.RoomInfo) -> Unit)(roomInfo)
                }
            }
            2 -> {
                holder as OverlayColorConfigTransfer.PresetPickAdapter.Holder
                val preset = (releases as List<OverlayPresetLibrary.Preset>)[position]
                val context = holder.binding.rootView.context

                // The preset named myoverlay shows the localized export-current label; every other
                // preset shows its own name.
                fun getDisplayName(): String = if (preset.name == "myoverlay") context.getString(R.string.overlay_export_current) else preset.name

                // The row receives the preset's body, face and overrides, plus a click lambda that
                // calls the pick callback stored in activity with this preset.
                holder.binding.bindOverlayPresetRow(
                    getDisplayName(),
                    preset.body,
                    preset.face,
                    preset.overrides,
                    { (activity as (OverlayPresetLibrary.Preset) -> Unit)(preset) },
                    null
                )
            }
        }
    }

    /**
     * viewType is never read, so each mode has exactly one row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (mode) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_release, parent, false)
                // Children are looked up one at a time, and missingId is set to each ID just
                // before its lookup. When a lookup returns null, the thrown exception therefore
                // names the first missing view.
                var missingId = R.id.badge_latest
                val badgeLatest = ViewBindings.findChildViewById(view, R.id.badge_latest) as TextView?
                if (badgeLatest != null) {
                    missingId = R.id.button_toggle_downloads
                    val buttonToggleDownloads = ViewBindings.findChildViewById(view, R.id.button_toggle_downloads) as TextView?
                    if (buttonToggleDownloads != null) {
                        missingId = R.id.container_downloads
                        val containerDownloads = ViewBindings.findChildViewById(view, R.id.container_downloads) as LinearLayout?
                        if (containerDownloads != null) {
                            missingId = R.id.image_downloads_arrow
                            val imageDownloadsArrow = ViewBindings.findChildViewById(view, R.id.image_downloads_arrow) as ImageView?
                            if (imageDownloadsArrow != null) {
                                missingId = R.id.text_body
                                val textBody = ViewBindings.findChildViewById(view, R.id.text_body) as TextView?
                                if (textBody != null) {
                                    missingId = R.id.text_release_name
                                    val textReleaseName = ViewBindings.findChildViewById(view, R.id.text_release_name) as TextView?
                                    if (textReleaseName != null) {
                                        val binding = ItemReleaseBinding(
                                            view as ConstraintLayout,
                                            badgeLatest,
                                            buttonToggleDownloads,
                                            containerDownloads,
                                            imageDownloadsArrow,
                                            textBody,
                                            textReleaseName
                                        )
                                        return ReleaseViewHolder(this, binding)
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only when one of the required children is missing from the inflated
                // item_release view.
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lobby_room, parent, false)
                var missingId = R.id.game_info
                // game_info must exist but is not passed to the binding; the other five views are.
                if ((ViewBindings.findChildViewById(view, R.id.game_info) as LinearLayout?) != null) {
                    missingId = R.id.game_name
                    val gameName = ViewBindings.findChildViewById(view, R.id.game_name) as MaterialTextView?
                    if (gameName != null) {
                        missingId = R.id.lock_icon
                        val lockIcon = ViewBindings.findChildViewById(view, R.id.lock_icon) as ImageView?
                        if (lockIcon != null) {
                            missingId = R.id.player_count
                            val playerCount = ViewBindings.findChildViewById(view, R.id.player_count) as MaterialTextView?
                            if (playerCount != null) {
                                missingId = R.id.room_name
                                val roomName = ViewBindings.findChildViewById(view, R.id.room_name) as MaterialTextView?
                                if (roomName != null) {
                                    missingId = R.id.room_owner
                                    val roomOwner = ViewBindings.findChildViewById(view, R.id.room_owner) as MaterialTextView?
                                    if (roomOwner != null) {
                                        val binding = ItemLobbyRoomBinding(
                                            view as MaterialCardView,
                                            gameName,
                                            lockIcon,
                                            playerCount,
                                            roomName,
                                            roomOwner
                                        )
                                        return LobbyBrowser.LobbyRoomAdapter.RoomViewHolder(this, binding)
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            // Mode 2 and any other mode inflate the preset row with ListItemPresetDesignBinding.inflate
            // and wrap the result in the preset holder.
            2 -> {
                val inflater = android.view.LayoutInflater.from(parent.context)
                return OverlayColorConfigTransfer.PresetPickAdapter.Holder(ListItemPresetDesignBinding.inflate(inflater, parent, false))
            }
            else -> {
                val inflater = android.view.LayoutInflater.from(parent.context)
                return OverlayColorConfigTransfer.PresetPickAdapter.Holder(ListItemPresetDesignBinding.inflate(inflater, parent, false))
            }
        }
    }

    /**
     * Works only in mode 1, where activity is the room ArrayList. Its contents are replaced in
     * place, so getItemCount and onBindViewHolder see the new rooms.
     */
    fun updateRooms(newRooms: List<NetPlayManager.RoomInfo>) {
        val roomList = activity as java.util.ArrayList<NetPlayManager.RoomInfo>
        roomList.clear()
        roomList.addAll(newRooms)
        // No per-item changes are computed, so the whole list is rebound.
        this.notifyDataSetChanged()
    }
}
