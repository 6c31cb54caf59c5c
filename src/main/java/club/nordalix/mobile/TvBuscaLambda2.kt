/*
 * Thread body that opens the stream socket to a TV. Id 1 runs GameActivityTvLigar3's connectToTv
 * with the activity, the TV and its address.
 */
package club.nordalix.mobile

class TvBuscaLambda2(
    val activity: GameActivity,
    val tv: TvBusca.Tv,
    val ip: String,
    val classId: Int
) : Runnable {

    override fun run() {
        GameActivityTvLigar3.connect(activity, tv, ip)
    }
}
