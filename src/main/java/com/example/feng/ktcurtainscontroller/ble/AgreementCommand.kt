/*
 * Builds framed BLE commands for a curtain device and writes them to a fixed service and
 * characteristic through BluetoothService.instance's bleUtils. Each specific sender packs its
 * fields into a content byte array and passes that array, together with a frame type, to
 * sendBleCommand. sendBleCommand wraps the content with the tag, head value, type, length and an
 * XOR checksum. Receipt frames from the NotHandshake senders put a fixed success or failure marker
 * in the last byte instead of the checksum. Each numbered-callback sender has a twin that rebuilds
 * the same frame for a single resend, and the two password senders also persist a BleSaveBean
 * through the DAO.
 */
package com.example.feng.ktcurtainscontroller.ble

import android.content.Context
import android.util.Log
import com.evnovio.kutil.ByteUtils
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.callback.BleWriteCallbackImpl
import com.example.feng.ktcurtainscontroller.callback.BleWriteCallbackImplNotOperation
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import java.util.Calendar
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import kotlin.experimental.xor

class AgreementCommand {

    /**
     * Every sender is a companion function, so callers use AgreementCommand.sendX without an
     * instance, and no mutable state is kept between calls.
     */
    companion object {

        val TAG = "AgreementCommand"

        /**
         * 发送蓝牙命令
         * @param bleDevice
         * @param headType 头类型
         * @param contentByteArrary 内容
         */
        fun sendBleCommand(bleDevice: BleDevice, headType: Byte, contentByteArrary: ByteArray) {
            // The frame on the wire is command_Head_Tag, the head value, headType, one length
            // byte, the content, then one XOR checksum byte. Example: with head value H, type 0x01
            // and content [0x05], the checksum is H^0x01^0x01^0x05, which is H^0x05, because the
            // type and the length byte cancel out.
            val headCommandBytes: ByteArray = byteArrayOf(Contact.command_Head_Value, headType)//帧头数值+类型
            // The length enters the checksum as size.toByte(), the same truncated byte that is
            // sent, so 256 content bytes are announced and checksummed as length 0.
            var xorChecksum: Byte = Contact.command_Head_Value.xor(headType).xor(contentByteArrary.size.toByte()) //校验位=帧头数值异或帧类型异或内容长度异或内容位的数据
            for (byte: Byte in contentByteArrary) xorChecksum = xorChecksum.xor(byte)
            val xorChecksumBytes: ByteArray = byteArrayOf(xorChecksum) //校验位
            val contentLengthBytes: ByteArray = byteArrayOf(contentByteArrary.size.toByte()) //内容长度
            val contentLengthByteAndContentArray: ByteArray = ByteUtils.sysByteMerge(arrayOf(contentLengthBytes, contentByteArrary))//内容长度字节数组和内容字节数组合并
            // command_Head_Tag leads the frame but is not part of the checksum.
            val bleCommandArray: Array<ByteArray> = arrayOf(Contact.command_Head_Tag, headCommandBytes, contentLengthByteAndContentArray, xorChecksumBytes)
            // If BluetoothService.instance or its bleUtils is null, the ?. chain skips the write
            // with no callback. The callback receives a lambda that rebuilds and resends the same
            // frame through sendBleCommandNotWriteImpl; when that lambda runs is decided by
            // BleWriteCallbackImpl.
            BluetoothService.instance?.bleUtils?.write(
                    bleDevice,
                    Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID,
                    ByteUtils.sysByteMerge(bleCommandArray),
                    BleWriteCallbackImpl(
                            { sendBleCommandNotWriteImpl(bleDevice, headType, contentByteArrary) },//失败了需要重试下
                            bleDevice
                    )
            )
        }

        /**
         * Builds the same frame as sendBleCommand, since XOR is order-independent and the swapped
         * operands give the same checksum. It writes with BleWriteCallbackImplNotOperation, which
         * is given no resend lambda, so a resend started by sendBleCommand does not chain further
         * from here.
         */
        fun sendBleCommandNotWriteImpl(bleDevice: BleDevice, headType: Byte, contentByteArrary: ByteArray) {
            val headCommandBytes: ByteArray = byteArrayOf(Contact.command_Head_Value, headType)//帧头数值+类型
            var xorChecksum: Byte = headType.xor(Contact.command_Head_Value).xor(contentByteArrary.size.toByte()) //校验位=帧头数值异或帧类型异或内容长度异或内容位的数据
            for (byte: Byte in contentByteArrary) xorChecksum = xorChecksum.xor(byte)
            val xorChecksumBytes: ByteArray = byteArrayOf(xorChecksum) //校验位
            val contentLengthBytes: ByteArray = byteArrayOf(contentByteArrary.size.toByte()) //内容长度
            val contentLengthByteAndContentArray: ByteArray = ByteUtils.sysByteMerge(arrayOf(contentLengthBytes, contentByteArrary))//内容长度字节数组和内容字节数组合并
            val bleCommandArray: Array<ByteArray> = arrayOf(Contact.command_Head_Tag, headCommandBytes, contentLengthByteAndContentArray, xorChecksumBytes)
            BluetoothService.instance?.bleUtils?.write(
                    bleDevice,
                    Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID,
                    ByteUtils.sysByteMerge(bleCommandArray),
                    BleWriteCallbackImplNotOperation()
            )
        }

        /**
         * 发送蓝牙回执命令
         * @param bleDevice
         * @param headType 头类型
         * @param contentByteArrary 内容
         */
        fun sendBleCommandNotHandshake(bleDevice: BleDevice, headType: Byte, contentByteArrary: ByteArray, isOK: Boolean) {
            // Receipt frame: the layout matches sendBleCommand, but the last byte is a fixed
            // success or failure marker chosen by isOK, so the content does not affect it.
            val headCommandBytes: ByteArray = byteArrayOf(Contact.command_Head_Value, headType)//帧头数值+类型
            val xorChecksumBytes: ByteArray = byteArrayOf(if (isOK) Contact.command_Foot_Verification_Succese else Contact.command_Foot_Verification_Failure) //校验位
            val contentLengthByteAndContentArray: ByteArray = ByteUtils.sysByteMerge(arrayOf(byteArrayOf(contentByteArrary.size.toByte()), contentByteArrary))//内容长度字节数组和内容字节数组合并
            val bleCommandArray: Array<ByteArray> = arrayOf(Contact.command_Head_Tag, headCommandBytes, contentLengthByteAndContentArray, xorChecksumBytes)
            // A resend goes through sendBleCommandNotHandshakeNoWriteImpl with the same isOK, so
            // the resent receipt carries the same marker.
            BluetoothService.instance?.bleUtils?.write(
                    bleDevice,
                    Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID,
                    ByteUtils.sysByteMerge(bleCommandArray),
                    BleWriteCallbackImpl(
                            { sendBleCommandNotHandshakeNoWriteImpl(bleDevice, headType, contentByteArrary, isOK) },
                            bleDevice
                    )
            )
        }

        /**
         * Builds the same receipt frame as sendBleCommandNotHandshake, written with a callback
         * that holds no resend lambda.
         */
        fun sendBleCommandNotHandshakeNoWriteImpl(bleDevice: BleDevice, headType: Byte, contentByteArrary: ByteArray, isOK: Boolean) {
            val headCommandBytes: ByteArray = byteArrayOf(Contact.command_Head_Value, headType)//帧头数值+类型
            val xorChecksumBytes: ByteArray = byteArrayOf(if (isOK) Contact.command_Foot_Verification_Succese else Contact.command_Foot_Verification_Failure) //校验位
            val contentLengthByteAndContentArray: ByteArray = ByteUtils.sysByteMerge(arrayOf(byteArrayOf(contentByteArrary.size.toByte()), contentByteArrary))//内容长度字节数组和内容字节数组合并
            val bleCommandArray: Array<ByteArray> = arrayOf(Contact.command_Head_Tag, headCommandBytes, contentLengthByteAndContentArray, xorChecksumBytes)
            BluetoothService.instance?.bleUtils?.write(
                    bleDevice,
                    Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID,
                    ByteUtils.sysByteMerge(bleCommandArray),
                    BleWriteCallbackImplNotOperation()
            )
        }

        fun sendFrequentlySetCommand(bleSetNormalBean: BleSetNormalBean) {
            // Packs flags into one byte: bit 1 is direction and bit 2 is operationSwitch, each
            // masked to its lowest bit, and bits 4 and up are deviceType; bits 0 and 3 stay 0.
            // Example: direction 1, operationSwitch 0 and deviceType 2 give 0b0010_0010 = 0x22.
            // deviceType is not masked, so values above 15 lose their high bits in toByte.
            val firstByte: Int = ((bleSetNormalBean.direction.and(1)).shl(1) or
                    (bleSetNormalBean.operationSwitch.and(1)).shl(2) or
                    (bleSetNormalBean.deviceType.shl(4)))
            // Six content bytes are sent: the flags, speed, a fixed 0, deviceLength high then low
            // byte, and diameter. Example: deviceLength 300 = 0x012C is sent as 0x01, 0x2C, while
            // speed and diameter keep only their low 8 bits.
            val sendBytes = byteArrayOf(
                    firstByte.toByte(),//驱动器类型、方向，操作模式
                    bleSetNormalBean.deviceSpeed.toByte(), //速度
                    0.toByte(),
                    (((bleSetNormalBean.deviceLength).and(0xff00)).shr(8)).toByte(),
                    (bleSetNormalBean.deviceLength).and(0x00ff).toByte(),
                    bleSetNormalBean.deviceDiameter.toByte()
            )
            sendBleCommand(bleSetNormalBean.bleDevice, Contact.command_Head_Type_Setting_Frequently, sendBytes)
        }

        /**
         * 发送密码
         */
        fun sendPasswordCommand(bleDevice: BleDevice, password: Int) {
            // Splits the low 16 bits of the password big-endian, so 1234 = 0x04D2 becomes 0x04,
            // 0xD2. Higher bits are dropped, so 70000 is sent as 4464, and the log prints the
            // rebuilt value beside the original, which makes such truncation visible.
            val content1 = password.and(0xff00) shr 8
            val content2 = password.and(0x00ff)
            Log.i("CommandPassword", "password: ${(content1 * 256) + content2} passwordString:$password")
            sendBleCommand(bleDevice, Contact.command_Head_Type_PassWord, byteArrayOf(content1.toByte(), content2.toByte()))
        }

        /**
         * 发送修改后的密码
         */
        fun sendChangedPasswordCommand(context: Context, bleDevice: BleDevice, newPassword: Int) {
            //先存储新密码，再发送修改密码命令
            BleDAOFactory.getBleBeanDAOInstance(context).insert(BleSaveBean( bleDevice.name,bleDevice.mac,newPassword))
            // The record is stored before the command is sent, whatever bleDevice.name is, and the
            // bytes are then split as in sendPasswordCommand.
            val content1 = newPassword.and(0xff00) shr 8
            val content2 = newPassword.and(0x00ff)
            Log.i("CommandPassword", "password: ${(content1 * 256) + content2} passwordString:$newPassword")
            // Uses the password-change frame type, not the plain password type.
            sendBleCommand(bleDevice, Contact.command_Head_Type_PassWord_Change, byteArrayOf(content1.toByte(), content2.toByte()))
        }

        fun sendControlCommand(device: BleDevice, content: Byte) {
            sendBleCommand(device, Contact.command_Head_Type_Control, byteArrayOf(content))
        }

        /**
         * 发送密码，并储存进数据库
         */
        fun sendPasswordCommand(appContext: Context, bleDevice: BleDevice, devicePassword: Int) {
            // The password is always sent first; only the storage step depends on the device
            // having a name.
            sendPasswordCommand(bleDevice, devicePassword)
            if (bleDevice.name == null) {
                Log.i("Command:", "数据库不进行存储,设备名称为null")
            } else {
                BleDAOFactory.getBleBeanDAOInstance(appContext).insert(BleSaveBean( bleDevice.name,bleDevice.mac,devicePassword))
            }
        }

        fun sendControlPercentCommand(device: BleDevice, movePosition: Int) {
            // Only the low 8 bits of movePosition are sent, so 100 goes as 0x64 while 300 would go
            // as 0x2C.
            sendBleCommand(device, Contact.command_Head_Type_Control_percent, byteArrayOf(movePosition.toByte()))
        }

        /**
         * @param limitState 上/下限位
         * @param mode 模式
         * @param device 要设置的设备
         * @param isReset 是否复位
         */
        fun sendLimitStateOrResetCommand(limitState: Byte, mode: Int, device: BleDevice, isReset: Boolean) {
            val resetState: Int
            val resetByte: Int
            val limitByte: Byte
            // Builds [limitByte, resetByte, resetState]. Without reset the content is [limitState,
            // 1 shl mode, 0], so mode 3 gives resetByte 0x08, while mode 8 or more shifts the bit
            // out of the sent byte and leaves 0. With reset it is [0, 0, 1], and limitState and
            // mode are ignored.
            if (!isReset) {
                limitByte = limitState
                resetByte = 1.shl(mode)//1左移mode位
                resetState = 0
            } else {
                limitByte = 0//复位时限位字节为0
                resetByte = 0
                resetState = 1
            }
            sendChangeLimitStateCommand(device, byteArrayOf(limitByte, resetByte.toByte(), resetState.toByte()))
        }

        fun sendNewNameCommand(device: BleDevice, newName: ByteArray) {
            // newName is sent as raw content bytes, so its encoding is left to the caller, and a
            // name longer than 255 bytes wraps in the length byte.
            sendBleCommand(device, Contact.command_Notify_Head_Type_NewName, newName)
        }

        fun sendFindElectricCommand(device: BleDevice) {
            sendBleCommand(device, Contact.command_Head_Type_electric, byteArrayOf(1))
        }

        /**
         * These pass-through senders forward the caller's bytes unchanged; only the frame type
         * differs.
         */
        fun sendChangeSeasonCommand(device: BleDevice, contentByteArrary: ByteArray) {
            sendBleCommand(device, Contact.command_Head_Type_Season, contentByteArrary)
        }

        fun sendChangeLimitStateCommand(device: BleDevice, contentByteArrary: ByteArray) {
            sendBleCommand(device, Contact.command_Head_Type_LimitOrReset, contentByteArrary)
        }

        fun sendTimingCommand(device: BleDevice, contentByteArrary: ByteArray) {
            sendBleCommand(device, Contact.command_Head_Type_Timing, contentByteArrary)
        }

        fun sendTimingSwitchCommand(device: BleDevice, timingTag: Int, isOpen: Boolean) {
            // Sends a seven-byte payload with the same frame type as sendTimingCommand: timingTag,
            // 0, the on/off flag, then four zero bytes.
            sendBleCommand(device, Contact.command_Head_Type_Timing, byteArrayOf(timingTag.toByte(), 0.toByte(), (if (isOpen) 1 else 0).toByte(), 0.toByte(), 0.toByte(), 0.toByte(), 0.toByte()))
        }

        fun sendCurrentTimeCommand(device: BleDevice) {
            val c = Calendar.getInstance()
            // Converts to 24-hour time, since HOUR runs 0–11. So 3 PM gives 3 + 12 = 15, noon
            // gives 0 + 12 = 12, and midnight stays 0.
            val hour = (if (c.get(Calendar.AM_PM) == Calendar.AM) c.get(Calendar.HOUR) else c.get(Calendar.HOUR) + 12)
            val minute = c.get(Calendar.MINUTE)
            val second = c.get(Calendar.SECOND)
            var dayOfWeek = c.get(Calendar.DAY_OF_WEEK)
            dayOfWeek -= 1//周日为0，周六为6
            // The payload order is day of week, hour, minute, second, all read from one Calendar
            // snapshot in the default time zone at call time.
            sendBleCommand(device, Contact.command_Head_Type_SendTime, byteArrayOf(dayOfWeek.toByte(), hour.toByte(), minute.toByte(), second.toByte()))
        }

        fun sendFindSetCommand(device: BleDevice) {
            sendBleCommand(device, Contact.command_Head_Type_Setting_findAll, byteArrayOf(Contact.command_Send_content_Type_Setting_findAll))
        }

    }
}
