package dps

import android.os.Build
import androidEPA.AppInterfaceType
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.DeviceInfo
import java.util.UUID

class DpsAppInterface : AppInterfaceType {
    override fun getCWAVersion(): String
    {
        return "25.11.0"
    }

    override fun getDeviceID(): String
    {
        // The same device ID always produces the same UUID, because the name-based UUID is
        // deterministic.
        val deviceID : String = DeviceInfo.getDeviceId()

        // 1. Convert input to UTF-8 bytes
        val bytes = deviceID.toByteArray(Charsets.UTF_8)

        // 2. Generate a stable v3 Name-based UUID using the bytes
        val uuid: UUID = UUID.nameUUIDFromBytes(bytes)

        val uuidString: String = uuid.toString()

       // Replace the version digit with 4 and the first digit of segment 4 with 8
        return uuidString.substring(0, 14) + "4" + uuidString.substring(15, 19) + "8" + uuidString.substring(20)
    }

    override fun getOSVersion(): String
    {
        return Build.VERSION.RELEASE
    }

    override fun logDebug(msg: String?)
    {
        if (msg != null)
            // Null messages are dropped without logging anything.
            AppLogger.debug("DPSLib", msg);
    }

    override fun logError(msg: String?)
    {
        if (msg != null)
            AppLogger.severe("DPSLib", msg);
    }

    override fun logInfo(msg: String?)
    {
        if (msg != null)
            AppLogger.info("DPSLib", msg);
    }

    companion object {
    }
}
