/*
 * Stand-in for the net-play room server: the public rooms are kept in files/netplay_rooms.json
 * (a JSON array of {name, owner, ip, port, maxPlayers, password, gameName, gameId, members}), and
 * joining adds the user to the room there. No network play happens.
 */
package org.galsatia.yuzu_emu.network

import java.io.File
import org.galsatia.yuzu_emu.YuzuApplication
import org.json.JSONArray
import org.json.JSONObject

object NetPlayManager {
    const val JOIN_OK = 0
    const val JOIN_WRONG_PASSWORD = 1
    const val JOIN_ROOM_FULL = 2
    const val JOIN_NOT_FOUND = 3

    data class RoomInfo(
        val name: String,
        val owner: String,
        val ip: String,
        val port: Int,
        val maxPlayers: Int,
        val password: String,
        val preferredGameName: String,
        val preferredGameId: Long,
        val members: List<String>
    ) {
        val hasPassword: Boolean get() = password.isNotEmpty()
    }

    val roomsFile: File get() = File(YuzuApplication.appContext.filesDir, "netplay_rooms.json")

    fun getPublicRooms(): List<RoomInfo> {
        if (!roomsFile.exists()) return emptyList()
        val array = JSONArray(roomsFile.readText())
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val members = o.optJSONArray("members") ?: JSONArray()
            RoomInfo(
                o.getString("name"), o.optString("owner"), o.getString("ip"), o.getInt("port"),
                o.optInt("maxPlayers", 4), o.optString("password"), o.optString("gameName"),
                o.optLong("gameId"), (0 until members.length()).map { members.getString(it) }
            )
        }
    }

    @Synchronized
    fun netPlayJoinRoom(ip: String, port: Int, username: String, password: String?): Int {
        val rooms = getPublicRooms().toMutableList()
        val index = rooms.indexOfFirst { it.ip == ip && it.port == port }
        if (index < 0) return JOIN_NOT_FOUND
        val room = rooms[index]
        if (room.hasPassword && room.password != password) return JOIN_WRONG_PASSWORD
        if (room.members.size >= room.maxPlayers) return JOIN_ROOM_FULL
        rooms[index] = room.copy(members = room.members + username)
        roomsFile.writeText(JSONArray(rooms.map {
            JSONObject().put("name", it.name).put("owner", it.owner).put("ip", it.ip).put("port", it.port)
                .put("maxPlayers", it.maxPlayers).put("password", it.password).put("gameName", it.preferredGameName)
                .put("gameId", it.preferredGameId).put("members", JSONArray(it.members))
        }).toString())
        return JOIN_OK
    }
}
