/*
 * Bundles thirteen GameActivity-bound tasks into one Runnable class. Each instance keeps only the
 * activity and an id, and run() picks the static to call on whatever thread executes it.
 */
package club.nordalix.mobile

// Runs the GameActivity task selected by classId.
class GameActivityLambda12(
    val activity: GameActivity,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.`$r8$lambda$MdbJDU3Xs13Lb2GG8YO3s6kwij0`(activity)
            1 -> GameActivity.`$r8$lambda$5bAQwPfo_pbItPPwl__DpLFu5FE`(activity)
            2 -> GameActivity.`$r8$lambda$OlUGAlAe1eNCdkvQ_mM_cCaFWqA`(activity)
            3 -> GameActivity.`$r8$lambda$MSQo2Ax9UoXNLCXUkj4hyjfxmTo`(activity)
            4 -> GameActivity.`$r8$lambda$tPWM0N4pnhKM5TFtDyiZQ31rdnI`(activity)
            5 -> GameActivity.`$r8$lambda$q2FR0cNHhhVg4Yn22PO0CUGunKo`(activity)
            6 -> GameActivity.`$r8$lambda$PCzbMl5huC6vr4ojhNXwCRGyHks`(activity)
            7 -> GameActivity.`$r8$lambda$Oq0WrXImJZq2qJepfCmSUggDHqk`(activity)
            8 -> GameActivity.`$r8$lambda$Yo7HuE_6QZrjggJfwDMlcbWTJtg`(activity)
            9 -> GameActivity.`$r8$lambda$_1_vbWNI4X5q1WAEzC_75wCf7CM`(activity)
            10 -> GameActivity.`$r8$lambda$efVtv0jGITiAaJx3472_WYFmack`(activity)
            // Id 11 calls into PadBridge. Any id not matched above falls to the else branch and
            // saves SRAM through GameActivityAutoSram1's companion; GameActivityAutoSram1 posts id
            // 12 for exactly this.
            11 -> GameActivity.PadBridge.`$r8$lambda$XqDkmUaxHA1AOgKAIJaTzI7NmCA`(activity)
            else -> GameActivityAutoSram1.`$r8$lambda$xzWLbjw6UPeG6j9NiXZaS0HrTpc`(activity)
        }
    }
}
