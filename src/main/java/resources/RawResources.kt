package resources

import com.selronix.player.R

/** Raw resources under the names the code uses. */
object RawResources {
    /** PEM bundle of the trust roots the app also accepts when the system lacks them. */
    val trustRoots: Int get() = R.raw.trust_roots
}
