/*
 * Exercises the cards of the home settings list in MainActivity under Robolectric. Most tests open
 * HomeSettingsFragment, tap a card by position, act on the dialog or fragment it shows, and then
 * check files in app storage, native config or netplay state. Lists are measured and laid out into
 * a tall area before every lookup so holders for all rows exist. Steps that finish asynchronously,
 * such as joining a room, fetching a driver or importing a config, are followed by a loop that
 * idles the main looper for up to five seconds until a dialog closes or a worker thread ends. A
 * local ContentProvider supplies a display name that differs from the picked Uri.
 */
package org.galsatia.yuzu_emu.fragments

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.MainActivity
import club.nordalix.mobile.R
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.galsatia.yuzu_emu.adapters.FirmwareAvatarAdapter
import org.galsatia.yuzu_emu.dialogs.LobbyDialog
import org.galsatia.yuzu_emu.network.NetPlayManager
import org.galsatia.yuzu_emu.utils.GpuDriverHelper
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeSettingsFragmentTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly set-up
     * MainActivity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Idles first so pending adapter updates apply. measure(0, 0) passes UNSPECIFIED specs, and
     * the layout height of 20000 lets every row bind.
     */
    private fun laidOut(rv: RecyclerView) = rv.also {
        ShadowLooper.idleMainLooper(); it.measure(0, 0); it.layout(0, 0, 1080, 20000)
    }

    private fun home(): RecyclerView {
        HomeSettingsFragment.open(activity)
        ShadowLooper.idleMainLooper()
        // single() fails if opening the fragment left zero or several instances attached.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<HomeSettingsFragment>().single()
        return laidOut(fragment.requireView() as RecyclerView)
    }

    private fun row(rv: RecyclerView, position: Int) = laidOut(rv).findViewHolderForAdapterPosition(position)!!.itemView

    /** Taps a home card and returns the list of the dialog it opens. */
    private fun openCard(position: Int): RecyclerView {
        row(home(), position).performClick()
        return latestList()
    }

    private fun latestList(): RecyclerView {
        ShadowLooper.idleMainLooper()
        return laidOut(find(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    /**
     * A leaf view that is not a RecyclerView makes the ViewGroup cast throw, and runCatching turns
     * that into null so the search moves on. firstNotNullOf throws if no RecyclerView exists
     * anywhere.
     */
    private fun find(v: View): RecyclerView = v as? RecyclerView
        ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { runCatching { find(v.getChildAt(it)) }.getOrNull() }

    @Test
    fun showsHomeCardsAndCompletesSetupPage() {
        val rv = home()
        // Seven cards are expected, with the setup card at position 2.
        assertEquals(7, rv.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.setup), row(rv, 2).findViewById<TextView>(R.id.option_title)!!.text)
        row(rv, 2).performClick()
        val page = row(latestList(), 0)
        // The button on the setup page uses the string resource id as its view id.
        val button = page.findViewById<View>(R.string.setup_create_folders)!!
        button.performClick()
        // After creating the folders, which include avatars under filesDir, the button is
        // disabled.
        assertFalse(button.isEnabled)
        assertTrue(File(activity.filesDir, "avatars").isDirectory)
    }

    @Test
    fun enablingOneUpdateTurnsOffTheOther() {
        // Two update files. The disabled list names only v1.2, so v1.0 starts switched on.
        val addons = File(activity.filesDir, "addons").apply { mkdirs() }
        File(addons, "update_v1.0.nsp").writeText("a")
        File(addons, "update_v1.2.nsp").writeText("b")
        File(addons, "add-ons.disabled").writeText("update_v1.2")
        // Row 0 of card 3's list opens the add-on list built from the addons folder.
        row(openCard(3), 0).performClick()
        val list = latestList()
        val first = row(list, 0).findViewById<CompoundButton>(R.id.addon_switch)!!
        val second = row(list, 1).findViewById<CompoundButton>(R.id.addon_switch)!!
        assertTrue(first.isChecked)
        assertEquals("v1.2", row(list, 1).findViewById<TextView>(R.id.version)!!.text)
        // Switching on v1.2 must switch off v1.0, so after the dialog closes the disabled list
        // holds only update_v1.0.
        second.performClick()
        ShadowDialog.getLatestDialog().dismiss()
        ShadowLooper.idleMainLooper()
        assertEquals("update_v1.0", File(addons, "add-ons.disabled").readText())
    }

    @Test
    fun selectsAnAvatar() {
        val avatars = File(activity.filesDir, "avatars").apply { mkdirs() }
        // A single 4 by 4 PNG gives the avatar list exactly one entry.
        File(avatars, "a.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val list = openCard(6)
        row(list, 0).performClick()
        assertEquals(0, (list.adapter as FirmwareAvatarAdapter).selectedPosition)
        assertTrue(row(list, 0).isSelected)
        // Selecting the avatar writes profile_avatar.png, and a non-null decode shows it is a
        // readable image.
        assertTrue(BitmapFactory.decodeFile(File(activity.filesDir, "profile_avatar.png").path) != null)
    }

    @Test
    fun filtersLobbyRoomsAndJoinsOne() {
        // Three rooms: one with a free slot and a member, one full at 1 of 1, and one empty.
        NetPlayManager.roomsFile.writeText("""[
            {"name":"Kart Night","ip":"10.0.0.1","port":1,"maxPlayers":4,"members":["ana"]},
            {"name":"Full House","ip":"10.0.0.2","port":2,"maxPlayers":1,"members":["bo"]},
            {"name":"Quiet Room","ip":"10.0.0.3","port":3,"maxPlayers":4,"members":[]}]""")
        row(home(), 1).performClick()
        val dialog = ShadowDialog.getLatestDialog() as LobbyDialog
        val rooms = laidOut(dialog.binding.roomList)
        assertEquals(3, rooms.adapter!!.itemCount)
        // Hiding full and empty rooms leaves only Kart Night. Clicking the chips again shows all
        // rooms before the search is tried.
        dialog.binding.chipHideFull.performClick()
        dialog.binding.chipHideEmpty.performClick()
        assertEquals(1, rooms.adapter!!.itemCount)
        dialog.binding.chipHideFull.performClick()
        dialog.binding.chipHideEmpty.performClick()
        // The lower-case query "quiet" matching "Quiet Room" shows the search ignores case.
        dialog.binding.searchText.setText("quiet")
        assertEquals(1, rooms.adapter!!.itemCount)
        assertEquals("Quiet Room", row(rooms, 0).findViewById<TextView>(R.id.room_name)!!.text)
        row(rooms, 0).performClick()
        // Joining completes after the click returns, so the loop sleeps and idles until the dialog
        // closes or five seconds pass.
        val deadline = System.currentTimeMillis() + 5000
        while (dialog.isShowing && System.currentTimeMillis() < deadline) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertFalse(dialog.isShowing)
        // Index 2 is Quiet Room, which must now list one member.
        assertEquals(1, NetPlayManager.getPublicRooms()[2].members.size)
    }

    private fun writeReleases(): File {
        // The artifact URL is a file: URI to a local zip, and the returned path is where the
        // installed driver is expected to appear.
        val zip = File(activity.cacheDir, "turnip.zip").apply { writeText("zip") }
        GpuDriverHelper.releasesFile.writeText("""[
            {"title":"Turnip 25","body":"New","artifacts":[{"name":"turnip.zip","url":"${zip.toURI()}"}]},
            {"title":"Turnip 24","body":"Old","artifacts":[]}]""")
        return File(GpuDriverHelper.driverStoragePath, "turnip.zip")
    }

    @Test
    fun listsDriverReleasesAndExpandsOne() {
        writeReleases()
        row(home(), 0).performClick()
        ShadowLooper.idleMainLooper()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<DriverFetcherFragment>().single()
        val releases = laidOut(fragment.requireView() as RecyclerView)
        assertEquals(2, releases.adapter!!.itemCount)
        val first = row(releases, 0)
        assertEquals("Turnip 25", first.findViewById<TextView>(R.id.text_release_name)!!.text)
        val downloads = first.findViewById<ViewGroup>(R.id.container_downloads)!!
        // Records the starting visibility so the check holds whatever the default is; the toggle
        // must flip it.
        val wasVisible = downloads.visibility == View.VISIBLE
        first.findViewById<View>(R.id.button_toggle_downloads)!!.performClick()
        assertEquals(!wasVisible, downloads.visibility == View.VISIBLE)
        assertEquals("turnip.zip", (downloads.getChildAt(0) as TextView).text)
    }

    private fun answerPrompt(button: Int): Boolean {
        var result: Boolean? = null
        // ensureDriver suspends, so it runs under runBlocking on its own thread while this thread
        // drives the looper and answers the prompt.
        val worker = thread { result = runBlocking { GpuDriverHelper.ensureDriver(activity, "turnip.zip") } }
        var answered = false
        val deadline = System.currentTimeMillis() + 5000
        while (worker.isAlive && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val prompt = ShadowDialog.getLatestDialog() as? AlertDialog
            // The answered flag limits the click to the first prompt shown, and later dialogs are
            // left alone.
            if (!answered && prompt != null && prompt.isShowing) { prompt.getButton(button).performClick(); answered = true }
            Thread.sleep(20)
        }
        // result!! throws if the worker has not finished within five seconds.
        return result!!
    }

    @Test
    fun answersMissingDriverPromptBothWays() {
        val installed = writeReleases()
        // Declining returns false and installs nothing; accepting downloads turnip.zip into driver
        // storage.
        assertFalse(answerPrompt(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(installed.exists())
        assertTrue(answerPrompt(DialogInterface.BUTTON_POSITIVE))
        assertTrue(installed.exists())
    }

    /** A documents provider's names as the system picker gives them: the Uri ends in a document id, the display name is the file's. */
    class PickedDocuments : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row with display name 0100.ini whatever Uri is asked, while the
         * Uri itself ends in a document id with no file name.
         */
        override fun query(uri: Uri, columns: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("0100.ini")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Picks 0100.ini holding the text (as document msf:1234) through the import button and answers the prompts with the buttons given. */
    private fun importConfig(button: View, text: String, vararg answers: Int) {
        // Registers the provider under the picked.documents authority and gives the picked Uri a
        // stream holding text.
        Robolectric.setupContentProvider(PickedDocuments::class.java, "picked.documents")
        val picked = Uri.parse("content://picked.documents/document/msf%3A1234")
        shadowOf(activity.contentResolver).registerInputStream(picked, text.byteInputStream())
        button.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Returns the picked Uri as the result of the ACTION_OPEN_DOCUMENT request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // For each answer, idles and then clicks that button on the newest dialog, in the order
        // given.
        answers.forEach { ShadowLooper.idleMainLooper(); (ShadowDialog.getLatestDialog() as AlertDialog).getButton(it).performClick() }
        val deadline = System.currentTimeMillis() + 5000
        // The do-while idles at least once even with no answers. With answers, it waits up to five
        // seconds for the last dialog to close.
        do { ShadowLooper.idleMainLooper(); Thread.sleep(20) } while (answers.isNotEmpty() && ShadowDialog.getLatestDialog().isShowing && System.currentTimeMillis() < deadline)
    }

    @Test
    fun importedConfigAsksToOverwriteAndFetchesItsDriver() {
        val driver = writeReleases()
        // An existing per-game config makes the import ask before overwriting it.
        val config = File(activity.filesDir, "config/custom/0100.ini").apply { parentFile!!.mkdirs(); writeText("old=1") }
        val button = row(openCard(3), 2).findViewById<View>(R.id.button_install)!!
        // Declining the overwrite prompt must leave the old contents in place.
        importConfig(button, "gpu_driver=turnip.zip\nresolution=2", DialogInterface.BUTTON_NEGATIVE)
        assertEquals("old=1", config.readText())
        // Two yeses: one for the overwrite and one for fetching the gpu_driver named in the
        // imported text.
        importConfig(button, "gpu_driver=turnip.zip\nresolution=2", DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE)
        assertTrue(driver.exists())
        // The per-game config is loaded under 0100, the display name without its extension, and is
        // unloaded again after the check.
        NativeConfig.initializePerGameConfig("0100")
        assertEquals("2", NativeConfig.getString("resolution", false))
        NativeConfig.unloadPerGameConfig()
        val imported = config.readText()
        // A value with backslashes is rejected with a toast, and the file keeps the previous
        // import unchanged.
        importConfig(button, "path=C:\\users\\me")
        assertEquals(activity.getString(R.string.settings_invalid_value), ShadowToast.getTextOfLatestToast())
        assertEquals(imported, config.readText())
    }
}
