// Stand-in for the Bluetooth LE curtain motor the app drives: a peripheral with its own state that
// answers every frame the app writes, following the app's protocol (remote/Contact, ble/).
//
// Frames both ways: [0x9a tag][0x55 head value][type][len][content x len][XOR of head value, type,
// len and content]. The app's receipts end in 49 or -50 instead of the XOR; they are only recorded.
// The app splits what it receives on 0x9a, so no byte of a frame may be 0x9a. Bytes stay below
// 0x80 (and so does the XOR) except where the state needs more: the low byte of the length in mm
// (3000 sends 0xB8; a length whose low byte is 0x9a, such as 666, breaks a frame), position 0xFF
// while a limit is unset, season level bytes with an open level of 8 or 9, and season times the
// app sends as -1. Any of these can make an XOR checksum 0x9a by chance.
//
// Use: CurtainMotor().comeIntoRange(); the app finds, connects and talks to it through the FastBle
// stand-in; leaveRange() drops its link. Runs on the main looper.
package standin

import android.os.Handler
import android.os.Looper
import com.example.feng.ktcurtainscontroller.remote.Contact

class CurtainMotor(
    override var name: String = "Curtain-1",
    /** Upper-case hex, as BluetoothAdapter.getRemoteDevice needs. */
    override val mac: String = "11:22:33:44:55:66",
    var password: Int = 1234
) : Peripheral {

    /** One timer: position in %, weekday bits (bit 0 Sunday .. bit 6 Saturday). */
    class Timing(var on: Boolean, var position: Int, var weekdays: Int, var hour: Int, var minute: Int)

    /** One season rule; level: high nibble open level, low nibble close level. */
    class Season(
        var on: Boolean = false,
        var lightState: Int = 0,
        var level: Int = 0x11,
        var startHour: Int = 0,
        var startMinute: Int = 0,
        var endHour: Int = 0,
        var endMinute: Int = 0
    )

    /** A frame the app wrote; [end] is its checksum, or 49 / -50 for a receipt. */
    class Frame(val type: Byte, val content: ByteArray, val end: Byte, val isReceipt: Boolean) {
        override fun toString() =
            "Frame(type=${hex(type)}, content=${content.joinToString(" ") { hex(it) }}${if (isReceipt) ", receipt" else ""})"
    }

    override val serviceUuid: String = Contact.RX_SERVICE_UUID
    override var rssi: Int = -60

    // ---- the motor's state ----
    /** Raw positions of the limits; null while unset. Top is open (100 %), bottom closed (0 %). */
    var topLimit: Int? = 1000
    var bottomLimit: Int? = 0
    var rawPosition: Int = 0
    var speed: Int = DEFAULT_SPEED
    var direction: Int = DEFAULT_DIRECTION
    var operationSwitch: Int = DEFAULT_SWITCH
    var deviceType: Int = DEFAULT_TYPE
    /** Curtain length in mm. */
    var length: Int = DEFAULT_LENGTH
    var diameter: Int = DEFAULT_DIAMETER
    /** Battery in %. At 0 the motor refuses to move and reports a fault. */
    var battery: Int = 80
    var hasLightDevice: Boolean = true
    /** Illuminance level 1..9. */
    var illuminance: Int = 5
    /** At most 4. */
    val timers = ArrayList<Timing>()
    var summer = Season()
    var winter = Season()
    /** Weekday, hour, minute, second of the last SendTime; null until then. */
    var clock: IntArray? = null

    /** 0 stopped, 1 opening, 2 closing. */
    var motion: Int = STOPPED
        private set
    /** The limit being set (TOP or BOTTOM); null outside limit mode. */
    var limitMode: Int? = null
        private set
    /** Every valid frame and receipt the app wrote, in order. */
    val received = ArrayList<Frame>()

    val isConnected: Boolean get() = central != null
    /** Position in % (0 closed, 100 open), or 0xFF while a limit is unset. */
    val positionPercent: Int
        get() {
            val top = topLimit
            val bottom = bottomLimit
            if (top == null || bottom == null || top == bottom) return 0xFF
            return ((rawPosition - bottom) * 100 / (top - bottom)).coerceIn(0, 100)
        }

    private var central: Central? = null
    private var authenticated = false
    private val inbox = ArrayList<Byte>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var moveTarget: Int? = null
    private val ticker = Runnable { tick() }
    private val limitTimeOut = Runnable {
        send(frame(Contact.command_Head_Type_LimitOrReset, byteArrayOf(Contact.command_Notify_Content_Limit_Set_TimeOut)))
        leaveLimitMode()
    }

    fun comeIntoRange() = Air.enter(this)

    fun leaveRange() = Air.leave(this)

    // ---- Peripheral ----

    /** A connected motor does not advertise. */
    override val isAdvertising: Boolean get() = central == null

    override fun hasCharacteristic(serviceUuid: String, characteristicUuid: String) =
        serviceUuid.equals(Contact.RX_SERVICE_UUID, ignoreCase = true) &&
            (characteristicUuid.equals(Contact.TX_CHAR_UUID, ignoreCase = true) ||
                characteristicUuid.equals(Contact.RX_CHAR_UUID, ignoreCase = true))

    override fun connected(central: Central) {
        this.central = central
        authenticated = false
        inbox.clear()
    }

    override fun disconnected() {
        central = null
        authenticated = false
        inbox.clear()
        Air.advertise(this)
    }

    /** Packets are gathered until a whole frame (by its length byte) is there. */
    override fun written(characteristicUuid: String, packet: ByteArray) {
        if (!characteristicUuid.equals(Contact.TX_CHAR_UUID, ignoreCase = true)) return
        inbox.addAll(packet.toList())
        while (true) {
            while (inbox.isNotEmpty() && inbox[0] != TAG) inbox.removeAt(0)
            if (inbox.size < 4) return
            val size = 5 + (inbox[3].toInt() and 0xFF)
            if (inbox.size < size) return
            val frame = inbox.subList(0, size).toByteArray()
            inbox.subList(0, size).clear()
            receive(frame)
        }
    }

    private fun receive(frame: ByteArray) {
        if (frame[1] != Contact.command_Head_Value) return
        val type = frame[2]
        val content = frame.copyOfRange(4, frame.size - 1)
        val end = frame.last()
        if (checksum(type, content) == end) {
            received.add(Frame(type, content, end, false))
            if (authenticated || type == Contact.command_Head_Type_PassWord) answer(type, content)
        } else if (end == Contact.command_Foot_Verification_Succese || end == Contact.command_Foot_Verification_Failure) {
            received.add(Frame(type, content, end, true))
        }
    }

    // ---- answers ----

    private fun answer(type: Byte, c: ByteArray) {
        when (type) {
            Contact.command_Head_Type_PassWord -> {
                val ok = c.size == 2 && uInt16(c[0], c[1]) == (password and 0xFFFF)
                if (ok) authenticated = true
                send(status(type, ok))
            }
            Contact.command_Head_Type_PassWord_Change -> {
                if (c.size == 2) password = uInt16(c[0], c[1])
                send(status(type, c.size == 2))
            }
            Contact.command_Head_Type_Setting_findAll -> {
                if (c.size == 1 && c[0] == Contact.command_Send_content_Type_Setting_findAll) {
                    send(findNormalFrame(), findTimingFrame(), findSeasonFrame())
                } else {
                    send(status(type, false))
                }
            }
            Contact.command_Head_Type_Setting_Frequently -> setFrequently(c)
            Contact.command_Head_Type_Control -> control(c)
            Contact.command_Head_Type_Control_percent -> moveToPercent(c)
            Contact.command_Head_Type_LimitOrReset -> limitOrReset(c)
            Contact.command_Notify_Head_Type_NewName -> {
                val ok = c.isNotEmpty() && c.size <= 16
                if (ok) name = String(c, Charsets.UTF_8)
                send(status(type, ok))
            }
            Contact.command_Head_Type_Timing -> timing(c)
            Contact.command_Head_Type_Season -> season(c)
            Contact.command_Head_Type_electric ->
                // Only the last of the five bytes (battery %) is read by the app.
                send(frame(Contact.command_Notify_Head_Type_electric, byteArrayOf(0, 0, 0, 0, battery.toByte())))
            Contact.command_Head_current_Illuminance ->
                send(frame(Contact.command_Notify_current_Illuminance, byteArrayOf(bit(hasLightDevice).toByte(), illuminance.toByte())))
            Contact.command_Head_Type_SendTime -> {
                if (c.size == 4) clock = intArrayOf(c[0].toInt(), c[1].toInt(), c[2].toInt(), c[3].toInt())
                send(status(type, c.size == 4))
            }
        }
    }

    /** [flags: bit1 direction, bit2 switch, bits 4..7 type][speed][0][length hi][length lo][diameter] */
    private fun setFrequently(c: ByteArray) {
        val type = Contact.command_Head_Type_Setting_Frequently
        if (c.size != 6) return send(status(type, false))
        val flags = c[0].toInt() and 0xFF
        val newType = flags shr 4
        val newSpeed = c[1].toInt()
        val newDiameter = c[5].toInt() and 0xFF
        if (newType !in Contact.deviceTypeList || newSpeed !in 0..40 || newDiameter !in DIAMETERS) {
            return send(status(type, false))
        }
        direction = (flags shr 1) and 1
        operationSwitch = (flags shr 2) and 1
        deviceType = newType
        speed = newSpeed
        length = uInt16(c[3], c[4])
        diameter = newDiameter
        send(status(type, true), speedFrame())
    }

    private fun control(c: ByteArray) {
        val type = Contact.command_Head_Type_Control
        if (c.size != 1 || !canMove(type)) return
        if (limitMode != null) restartLimitTimeOut()
        when (c[0]) {
            // In limit mode open and close jog freely (no target) until stop.
            Contact.command_Send_Content_Control_Open -> {
                send(status(type, true))
                startMoving(true, if (limitMode != null) null else topLimit)
            }
            Contact.command_Send_Content_Control_Close -> {
                send(status(type, true))
                startMoving(false, if (limitMode != null) null else bottomLimit)
            }
            Contact.command_Send_Content_Control_Stop -> {
                send(status(type, true))
                stopMoving()
            }
            else -> send(status(type, false))
        }
    }

    private fun moveToPercent(c: ByteArray) {
        val type = Contact.command_Head_Type_Control_percent
        val top = topLimit
        val bottom = bottomLimit
        val percent = if (c.size == 1) c[0].toInt() else -1
        if (top == null || bottom == null || percent !in 0..100) return send(status(type, false))
        if (!canMove(type)) return
        val target = bottom + percent * (top - bottom) / 100
        startMoving(target > rawPosition, target)
    }

    /** False (after a failure reply) without battery, or without both limits outside limit mode. */
    private fun canMove(type: Byte): Boolean {
        if (battery <= 0) {
            send(status(type, false), frame(Contact.command_Notify_Head_Type_Fault, byteArrayOf(1)))
            return false
        }
        if ((topLimit == null || bottomLimit == null) && limitMode == null) {
            send(status(type, false))
            return false
        }
        return true
    }

    /** [limit byte][1 shl mode (0 top, 1 bottom)][reset flag] */
    private fun limitOrReset(c: ByteArray) {
        val type = Contact.command_Head_Type_LimitOrReset
        if (c.size != 3) return send(status(type, false))
        if (c[2].toInt() == 1) {
            factoryReset()
            return send(frame(type, byteArrayOf(Contact.command_Notify_Content_Reset_Succese)))
        }
        when (c[0]) {
            Contact.command_Send_Content_initLimit -> {
                limitMode = if (c[1].toInt() == 1 shl BOTTOM) BOTTOM else TOP
                restartLimitTimeOut()
                send(frame(type, byteArrayOf(Contact.command_Notify_Content_Limit_Set_Login)))
            }
            Contact.command_Send_Content_saveLimit -> saveLimit()
            Contact.conmmand_Send_Content_exitLimit -> leaveLimitMode()
            else -> send(status(type, false))
        }
    }

    /** Stores the position as the limit being set; a save, accepted or not, ends limit mode. */
    private fun saveLimit() {
        val type = Contact.command_Head_Type_LimitOrReset
        val mode = limitMode ?: return send(frame(type, byteArrayOf(Contact.command_Notify_Content_Limit_Set_Failure)))
        val oldTop = topLimit
        val oldBottom = bottomLimit
        if (mode == TOP) topLimit = rawPosition else bottomLimit = rawPosition
        val top = topLimit
        val bottom = bottomLimit
        val ok = top == null || bottom == null || top > bottom
        if (!ok) {
            topLimit = oldTop
            bottomLimit = oldBottom
        }
        leaveLimitMode()
        val reply = if (ok) Contact.command_Notify_Content_Limit_Set_Succese else Contact.command_Notify_Content_Limit_Set_Failure
        send(frame(type, byteArrayOf(reply)))
        // A saved limit can make the position known: report it.
        if (ok) sendMove()
    }

    private fun restartLimitTimeOut() {
        handler.removeCallbacks(limitTimeOut)
        handler.postDelayed(limitTimeOut, LIMIT_TIME_OUT_MS)
    }

    private fun leaveLimitMode() {
        handler.removeCallbacks(limitTimeOut)
        limitMode = null
        stopMoving()
    }

    /** Keeps name, password and position. */
    private fun factoryReset() {
        leaveLimitMode()
        topLimit = null
        bottomLimit = null
        timers.clear()
        summer = Season()
        winter = Season()
        speed = DEFAULT_SPEED
        direction = DEFAULT_DIRECTION
        operationSwitch = DEFAULT_SWITCH
        deviceType = DEFAULT_TYPE
        length = DEFAULT_LENGTH
        diameter = DEFAULT_DIAMETER
    }

    /** [slot 1..4][op 0 set / 1 delete][on][position][weekday bits][hour][minute] */
    private fun timing(c: ByteArray) {
        val type = Contact.command_Head_Type_Timing
        if (c.size != 7) return send(status(type, false))
        val slot = c[0].toInt()
        val on = c[2].toInt() == 1
        val weekdays = c[4].toInt() and 0xFF
        val ok = when {
            c[1].toInt() == 1 -> (slot in 1..timers.size).also { if (it) timers.removeAt(slot - 1) }
            // Set without weekdays switches an existing timer on or off.
            weekdays == 0 -> (slot in 1..timers.size).also { if (it) timers[slot - 1].on = on }
            slot in 1..minOf(timers.size + 1, MAX_TIMERS) -> {
                val timing = Timing(on, c[3].toInt(), weekdays, c[5].toInt(), c[6].toInt())
                if (slot > timers.size) timers.add(timing) else timers[slot - 1] = timing
                true
            }
            else -> false
        }
        send(status(type, ok))
    }

    /** [0 summer / 1 winter][on][light state][level][start h][start m][end h][end m] */
    private fun season(c: ByteArray) {
        val type = Contact.command_Head_Type_Season
        if (c.size != 8 || c[0].toInt() !in 0..1) return send(status(type, false))
        val rule = Season(c[1].toInt() == 1, c[2].toInt(), c[3].toInt() and 0xFF, c[4].toInt(), c[5].toInt(), c[6].toInt(), c[7].toInt())
        if (c[0].toInt() == 0) summer = rule else winter = rule
        send(status(type, true), findSeasonFrame())
    }

    // ---- moving: 50 raw units every 100 ms, a Move notification per step and at the stop ----

    /** target null: no end (limit-mode jog). */
    private fun startMoving(opening: Boolean, target: Int?) {
        moveTarget = target
        motion = if (opening) OPENING else CLOSING
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, TICK_MS)
    }

    private fun tick() {
        val opening = motion == OPENING
        val next = rawPosition + if (opening) STEP else -STEP
        val target = moveTarget
        if (target != null && (if (opening) next >= target else next <= target)) {
            rawPosition = target
            motion = STOPPED
        } else {
            rawPosition = next
            handler.postDelayed(ticker, TICK_MS)
        }
        sendMove()
    }

    private fun stopMoving() {
        if (motion == STOPPED) return
        handler.removeCallbacks(ticker)
        motion = STOPPED
        sendMove()
    }

    private fun sendMove() =
        send(frame(Contact.command_Notify_Head_Type_Move, byteArrayOf(motion.toByte(), positionPercent.toByte())))

    // ---- frames the motor sends ----

    /** [flags: bit0 direction, bit1 switch, bit2 top set, bit3 bottom set, bit4 light][speed][position][length hi][length lo][diameter][type shl 4] */
    private fun findNormalFrame(): ByteArray {
        val flags = (direction and 1) or ((operationSwitch and 1) shl 1) or (bit(topLimit != null) shl 2) or
            (bit(bottomLimit != null) shl 3) or (bit(hasLightDevice) shl 4)
        return frame(
            Contact.command_Notify_Head_Type_Find_Normal,
            byteArrayOf(flags.toByte(), speed.toByte(), positionPercent.toByte(), (length shr 8).toByte(), length.toByte(),
                diameter.toByte(), (deviceType shl 4).toByte())
        )
    }

    /** 5 bytes per timer: [on][position][weekday bits][hour][minute] */
    private fun findTimingFrame(): ByteArray {
        val content = timers.flatMap {
            listOf(bit(it.on), it.position, it.weekdays, it.hour, it.minute).map(Int::toByte)
        }
        return frame(Contact.command_Notify_Head_Type_Find_Timing, content.toByteArray())
    }

    /** [0][summer x 7][1][winter x 7], each as [on][light state][level][start h][start m][end h][end m] */
    private fun findSeasonFrame(): ByteArray {
        fun bytes(tag: Int, s: Season) =
            listOf(tag, bit(s.on), s.lightState, s.level, s.startHour, s.startMinute, s.endHour, s.endMinute).map(Int::toByte)
        return frame(Contact.command_Notify_Head_Type_Find_Season, (bytes(0, summer) + bytes(1, winter)).toByteArray())
    }

    /** [flags: bit1 direction, bit2 switch, bit3 light][speed] */
    private fun speedFrame(): ByteArray {
        val flags = ((direction and 1) shl 1) or ((operationSwitch and 1) shl 2) or (bit(hasLightDevice) shl 3)
        return frame(Contact.command_Notify_Head_Type_Speed, byteArrayOf(flags.toByte(), speed.toByte()))
    }

    private fun status(type: Byte, ok: Boolean) =
        frame(type, byteArrayOf(if (ok) Contact.command_Notify_Content_Succese else Contact.command_Notify_Content_Failure))

    /** The frames of one answer go out together, in notification packets of 20 bytes. */
    private fun send(vararg frames: ByteArray) {
        val link = central ?: return
        val bytes = frames.fold(ByteArray(0)) { all, f -> all + f }
        for (start in bytes.indices step PACKET_SIZE) {
            link.sendNotification(Contact.RX_CHAR_UUID, bytes.copyOfRange(start, minOf(bytes.size, start + PACKET_SIZE)))
        }
    }

    companion object {
        const val STOPPED = 0
        const val OPENING = 1
        const val CLOSING = 2
        const val TOP = 0
        const val BOTTOM = 1

        const val DEFAULT_SPEED = 28
        const val DEFAULT_DIRECTION = 0
        const val DEFAULT_SWITCH = 1
        const val DEFAULT_TYPE = Contact.baiye_TYPE
        const val DEFAULT_LENGTH = 3000
        const val DEFAULT_DIAMETER = 29

        private const val MAX_TIMERS = 4
        private val DIAMETERS = listOf(13, 18, 29)
        private const val STEP = 50
        private const val TICK_MS = 100L
        private const val LIMIT_TIME_OUT_MS = 30_000L
        private const val PACKET_SIZE = 20
        private val TAG = Contact.command_Head_Tag[0]

        /** A frame as the curtain sends it: tag, head value, type, length, content, XOR. */
        fun frame(type: Byte, content: ByteArray): ByteArray =
            byteArrayOf(TAG, Contact.command_Head_Value, type, content.size.toByte()) + content + checksum(type, content)

        private fun checksum(type: Byte, content: ByteArray): Byte {
            var x = Contact.command_Head_Value.toInt() xor type.toInt() xor content.size
            for (b in content) x = x xor b.toInt()
            return x.toByte()
        }

        private fun uInt16(high: Byte, low: Byte) = ((high.toInt() and 0xFF) shl 8) or (low.toInt() and 0xFF)

        private fun bit(value: Boolean) = if (value) 1 else 0

        private fun hex(b: Byte) = String.format("%02x", b.toInt() and 0xFF)
    }
}
