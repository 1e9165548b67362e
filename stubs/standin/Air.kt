// Stand-in for the radio space around the phone: which Bluetooth LE peripherals are in range.
// The FastBle stand-in (com.clj.fastble.BleManager) scans and connects through it; tests and the
// launcher put peripherals such as CurtainMotor in range. Everything runs on the main looper.
package standin

/** A Bluetooth LE peripheral as the phone's stack sees it. */
interface Peripheral {
    val mac: String
    /** Name in the advertisement. */
    val name: String
    /** Service UUID in the advertisement. */
    val serviceUuid: String
    val rssi: Int
    /** False while the peripheral does not advertise (e.g. while it has a link). */
    val isAdvertising: Boolean

    fun hasCharacteristic(serviceUuid: String, characteristicUuid: String): Boolean

    /** A central opened a link; the peripheral notifies through [central]. */
    fun connected(central: Central)

    /** The link ended (closed by the central or lost). */
    fun disconnected()

    /** One packet (at most 20 bytes) written to a characteristic. */
    fun written(characteristicUuid: String, packet: ByteArray)
}

/** The phone's end of a link, as seen by a peripheral. */
interface Central {
    /** Sends one notification packet (at most 20 bytes) on a characteristic. */
    fun sendNotification(characteristicUuid: String, packet: ByteArray)
}

object Air {
    /** The phone's Bluetooth stack listens here. */
    interface Listener {
        fun onAdvertising(peripheral: Peripheral)
        fun onOutOfRange(peripheral: Peripheral)
    }

    @JvmStatic
    var listener: Listener? = null

    private val peripherals = ArrayList<Peripheral>()

    @JvmStatic
    fun inRange(): List<Peripheral> = ArrayList(peripherals)

    @JvmStatic
    fun find(mac: String): Peripheral? = peripherals.firstOrNull { it.mac.equals(mac, ignoreCase = true) }

    @JvmStatic
    fun enter(peripheral: Peripheral) {
        if (peripheral in peripherals) return
        peripherals.add(peripheral)
        advertise(peripheral)
    }

    @JvmStatic
    fun leave(peripheral: Peripheral) {
        if (peripherals.remove(peripheral)) listener?.onOutOfRange(peripheral)
    }

    /** A peripheral in range (re)starts advertising. */
    @JvmStatic
    fun advertise(peripheral: Peripheral) {
        if (peripheral in peripherals && peripheral.isAdvertising) listener?.onAdvertising(peripheral)
    }
}
