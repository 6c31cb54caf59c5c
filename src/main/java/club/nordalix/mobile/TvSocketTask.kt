/*
 * Thread body that opens the stream socket to a TV. Id 1 runs TvSocketOpener's connectToTv
 * with the activity, the TV and its address.
 */
package club.nordalix.mobile

class TvSocketTask(
    val activity: GameActivity,
    val tv: TvBusca.Tv,
    val ip: String,
    val classId: Int
) : Runnable {

    override fun run() {
        TvSocketOpener.connect(activity, tv, ip)
    }
}
