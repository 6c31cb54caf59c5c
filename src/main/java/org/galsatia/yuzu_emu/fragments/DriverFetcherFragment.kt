/*
 * Shows the GPU driver releases stored in GpuDriverHelper's release file as a scrolling list. The
 * file is parsed once, when the view is created. readReleases turns its JSON into Release values,
 * each with its Artifacts, and ReleaseAdapter gets them together with the activity and the
 * activity-scoped DriverViewModel. A change to the file shows only after the view is created
 * again.
 */
package org.galsatia.yuzu_emu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.galsatia.yuzu_emu.features.fetcher.ReleaseAdapter
import org.galsatia.yuzu_emu.model.DriverViewModel
import org.galsatia.yuzu_emu.utils.GpuDriverHelper
import org.json.JSONArray

/** Lists the driver releases of the release file, each with its download buttons. */
class DriverFetcherFragment : Fragment() {
    data class Artifact(val name: String, val url: String)

    data class Release(val title: String, val body: String, val latest: Boolean, val artifacts: List<Artifact>)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        val driverViewModel = ViewModelProvider(requireActivity())[DriverViewModel::class.java]
        list.adapter = ReleaseAdapter(readReleases(GpuDriverHelper.releasesFile), requireActivity(), driverViewModel)
        return list
    }

    companion object {
        /**
         * Reads a JSON array of {title, body, latest, artifacts: [{name, url}]}; a missing file
         * gives no releases. Without a latest flag the first release is the latest.
         */
        fun readReleases(file: File): List<Release> {
            if (!file.exists()) return emptyList()
            // Invalid JSON, or an entry lacking title, or an artifact lacking name or url, makes
            // org.json throw JSONException, which this method lets through.
            val array = JSONArray(file.readText())
            return (0 until array.length()).map { i ->
                val item = array.getJSONObject(i)
                // An entry with no artifacts array gets an empty artifact list.
                val artifacts = item.optJSONArray("artifacts") ?: JSONArray()
                Release(
                    item.getString("title"),
                    item.optString("body"),
                    item.optBoolean("latest", i == 0),
                    (0 until artifacts.length()).map {
                        Artifact(artifacts.getJSONObject(it).getString("name"), artifacts.getJSONObject(it).getString("url"))
                    }
                )
            }
        }
    }
}
