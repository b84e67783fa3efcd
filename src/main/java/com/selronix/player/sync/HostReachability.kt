/*
 * Resolves the host name and reports whether the host answers within 2000 ms.
 */
package com.selronix.player.sync

import java.net.InetAddress

internal suspend fun isHostReachable(host: String): Boolean = InetAddress.getByName(host).isReachable(2000)
