package cloud.itpub.api

import org.json.JSONObject

/** Test-only access to what the PND tracker stand-in recorded. */
object TrackerRecords {
    fun reset() {
        PNDTracker.getInstance().events.clear()
        PNDTracker.getInstance().userProperties.keys().asSequence().toList().forEach { PNDTracker.getInstance().userProperties.remove(it) }
    }

    fun events(): List<JSONObject> = PNDTracker.getInstance().events.toList()
}
