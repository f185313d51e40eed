/*
 * Builds the deviceInfo answer: the install identity kept in the no-backup directory, the device
 * family (TV, tablet or phone) and the OS identity of ClientNodeInfo.
 */
package app.device

import android.os.Build
import java.io.File
import vn.lanriza.softether.util.ClientNodeInfo
import vn.lanriza.softether.util.InstallIdentity

object DeviceInfoBuilder {
    fun build(dir: File, isTv: Boolean, sw: Int): Map<String, Any?> {
        val node = ClientNodeInfo.INSTANCE
        return mapOf(
            "version" to 1L,
            "installId" to InstallIdentity.INSTANCE.installId(dir),
            "deviceFamily" to node.deviceFamily(isTv, sw),
            "osProductId" to node.osProductId(Build.VERSION.RELEASE, Build.ID),
            "osVersion" to node.productVersionNumber(Build.VERSION.RELEASE),
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
        )
    }
}
