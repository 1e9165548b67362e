/*
 * Decodes notification packets from the device, where byte 1 selects the packet type and fixed
 * byte offsets hold each field. dataIsComplete tells whether the chunks gathered so far form a
 * whole packet. analysisData copies the fields into a BleSetNormalBean. getNotifyInfoAnalysis
 * turns the same types into EventBus events and, for some types, first sends an acknowledgement
 * back through requestToDevice. getSendInfoRequest handles replies to commands the app wrote. Each
 * decoder drops a packet shorter than its type needs, but reads byte 1 before any length check, so
 * callers must pass at least two bytes.
 */
package com.example.feng.ktcurtainscontroller.ble

import android.util.Log
import com.evnovio.kutil.ByteUtils
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleElectricEvent
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.event.BleConfigSetEvent
import com.example.feng.ktcurtainscontroller.event.BleDeviceMoveEvent
import com.example.feng.ktcurtainscontroller.event.BleIllminanceEvent
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.event.BleSpeedEvent
import com.example.feng.ktcurtainscontroller.event.BleTimingEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.greenrobot.eventbus.EventBus
import kotlin.math.abs

/**
 * Holds no state; every function lives in the companion object, so callers use them without
 * creating an instance.
 */
class BleSetBeanAnalysis{
    companion object {
        //判断是否获取数据组合完成
        fun dataIsComplete(dataArray: List<ByteArray>): Boolean {
            // Only the last chunk is checked. Byte 2 is taken as a count, and the packet is whole
            // when the chunk is that count plus 4 bytes long, e.g. byte 2 = 6 needs exactly 10
            // bytes. An empty list or a last chunk under 3 bytes gives false, and because byte 2
            // is a signed byte, counts above 127 read as negative.
            return dataArray.isNotEmpty() && dataArray[dataArray.size-1].size>=3 && dataArray[dataArray.size-1][2]+4==dataArray[dataArray.size-1].size
        }

        //解析设备返回的数据
        fun analysisData(data: ByteArray,bleSetNormalBean: BleSetNormalBean): BleSetNormalBean {
            // The bean passed in is updated in place and the same object is returned; an unmatched
            // type, or a packet too short for its type, leaves it unchanged.
            when(data[1]){
                Contact.command_Notify_Head_Type_Move-> {
                    if (data.size<5){
                        return bleSetNormalBean
                    }
                    bleSetNormalBean.devicePercentPosition=data[4].toInt()
                }
                Contact.command_Notify_Head_Type_Speed->{
                    if (data.size<5){
                        return bleSetNormalBean
                    }
                    bleSetNormalBean.deviceSpeed=data[4].toInt()
                    // Byte 3 of a speed packet carries flags: bit 1 is direction, bit 2 the
                    // operation switch and bit 3 the light device, e.g. 0b1010 gives direction 1,
                    // switch 0, light true. Byte 4 is read as a signed value.
                    bleSetNormalBean.direction=(data[3].toInt() and 0b10)shr 1
                    bleSetNormalBean.operationSwitch=(data[3].toInt() and  0b100) shr 2
                    bleSetNormalBean.isHaveLightDevice=((data[3].toInt() and 0b1000) shr 3)==1
                }
                Contact.command_Notify_Head_Type_electric->{
                    if (data.size<9){
                        return bleSetNormalBean
                    }
                    // Byte 7 is read unsigned, 0 to 255; here the packet must reach index 8, one
                    // byte more than getNotifyInfoAnalysis requires for the same type.
                    bleSetNormalBean.deviceElectric= data[7].toInt() and 0xff
                }
                Contact.command_Notify_Head_Type_Find_Normal->{
                    if (data.size<10){
                        return bleSetNormalBean
                    }
                    // The flag bits sit one place lower than in the speed packet: bit 0 is
                    // direction, bit 1 the switch, bits 2 and 3 the top and bottom limits, bit 4
                    // the light device.
                    bleSetNormalBean.direction=data[3].toInt() and 0b1
                    bleSetNormalBean.operationSwitch= (data[3].toInt() and 0b10) shr 1
                    bleSetNormalBean.topLimitIsOk=((data[3].toInt() and 0b100) shr 2)==1
                    bleSetNormalBean.bottomLimitIsOk=((data[3].toInt() and 0b1000) shr 3)==1
                    bleSetNormalBean.isHaveLightDevice= ((data[3].toInt() and 0b10000) shr 4)==1

                    bleSetNormalBean.deviceSpeed=data[4].toInt()
                    bleSetNormalBean.devicePercentPosition=data[5].toInt()
                    // Bytes 6 and 7 form a big-endian 16-bit length, and masking with 0xff00 and
                    // 0xff drops sign extension, so 0x81, 0x2C gives 0x812C = 33068 rather than a
                    // negative number.
                    bleSetNormalBean.deviceLength=((data[6].toInt() shl 8) and 0xff00)+(data[7].toInt() and 0xff)
                    bleSetNormalBean.deviceDiameter=data[8].toInt()
                    // The device type is the high nibble of byte 9, read unsigned, so a byte with
                    // its top bit set gives 8 to 15.
                    bleSetNormalBean.deviceType=abs((data[9].toInt() and 0xff) shr 4)
                }
                Contact.command_Notify_Head_Type_Find_Timing->{
                    if (data.size<3){
                        return bleSetNormalBean
                    }
                    // A count of 0 in byte 2 empties the list and stops, without reading any timer
                    // bytes.
                    if (data[2].toInt() ==0){
                        bleSetNormalBean.timingList.clear()
                        return bleSetNormalBean
                    }
                    // Each timer takes 5 bytes starting at byte 3, and the count is capped by the
                    // bytes really present: byte 2 = 10 with 13 bytes gives min(2, 2) = 2 timers,
                    // while byte 2 = 10 with 10 bytes gives min(2, 1) = 1.
                    val size = minOf(data[2] / 5, (data.size - 3) / 5)
                    bleSetNormalBean.timingList.clear()
                    for (i in 0 until size){
                        // Bits 0 to 6 of byte 5+5i become seven booleans, one per bit, and bit 7
                        // is ignored. For entry i, byte 3+5i equal to 1 marks it valid, and bytes
                        // 4+5i, 6+5i and 7+5i are passed as signed ints.
                        var tArray= arrayListOf(false,false,false,false,false,false,false)
                        tArray[0]=(data[5+i*5].toInt() and 0x1)!=0
                        tArray[1]=((data[5+i*5].toInt() and 0x2) shr 1)!=0
                        tArray[2]=((data[5+i*5].toInt() and 0x4) shr 2)!=0
                        tArray[3]=((data[5+i*5].toInt() and 0x8) shr 3)!=0
                        tArray[4]=((data[5+i*5].toInt() and 0x10) shr 4)!=0
                        tArray[5]=((data[5+i*5].toInt() and 0x20) shr 5)!=0
                        tArray[6]=((data[5+i*5].toInt() and 0x40) shr 6)!=0
                        bleSetNormalBean.timingList.add(BleTimingBean(
                                data[3+i*5]==(1).toByte(),//判断是否有效的complete
                                data[4+i*5].toInt(),
                                tArray,
                                data[6+i*5].toInt(),
                                data[7+i*5].toInt(),
                                ))
                    }
                }
                Contact.command_Notify_Head_Type_Find_Season->{
                    // The season packet needs 20 bytes, and shorter ones are logged in hex and
                    // dropped. Bytes 4 to 10 fill the summer fields and bytes 12 to 18 the winter
                    // ones, in the same order; byte 11 is not read, and the light state and level
                    // are kept as raw bytes.
                    if (data.size<20){
                        Log.i("Error","错误的数据为："+ByteUtils.formatHexStringList(data).joinToString())
                        return bleSetNormalBean
                    }
                    bleSetNormalBean.summerSeasonState=(data[4]==1.toByte())
                    bleSetNormalBean.summerLightSeasonState=data[5]
                    bleSetNormalBean.summerLightLevel=data[6]
                    bleSetNormalBean.summerLightStartHour=data[7].toInt()
                    bleSetNormalBean.summerLightStartMinute=data[8].toInt()
                    bleSetNormalBean.summerLightEndHour=data[9].toInt()
                    bleSetNormalBean.summerLightEndMinute=data[10].toInt()
                    bleSetNormalBean.winterSeasonState=(data[12]==1.toByte())
                    bleSetNormalBean.winterLightSeasonState=data[13]
                    bleSetNormalBean.winterLightLevel=data[14]
                    bleSetNormalBean.winterLightStartHour=data[15].toInt()
                    bleSetNormalBean.winterLightStartMinute=data[16].toInt()
                    bleSetNormalBean.winterLightEndHour=data[17].toInt()
                    bleSetNormalBean.winterLightEndMinute=data[18].toInt()
                }
            }
            return bleSetNormalBean
        }


        //发送数据到蓝牙后的反馈
        fun getSendInfoRequest(bleDevice: BleDevice, data:ByteArray){
            // Only the control type is reported; any other type is posted as 0.
            val true_Head_Type=if (data[1]==Contact.command_Head_Type_Control){
                data[1]
            }else
                0.toByte()

            // && short-circuits, so byte 3 is read only for the control type.
            val isSuccese=data[1]==Contact.command_Head_Type_Control && data[3]==Contact.command_Notify_Content_Succese

            // The event always carries the device; for any type other than control it reports head
            // type 0 and failure.
            EventBus.getDefault().post(BleSendRequestEvent(bleDevice,true_Head_Type,isSuccese))

        }

       //其它类型命令 需要处理数据并且返回请求结果
        fun getNotifyInfoAnalysis(bleDevice: BleDevice, data:ByteArray){
            // Move, speed, electric and fault packets are acknowledged to the device before any
            // event is posted, and a packet too short for its type returns before the
            // acknowledgement. Timing, season and illuminance packets are not acknowledged, and
            // the timing and season events carry only the device.
            when(data[1]){
                //设备定时数据改变
                Contact.command_Notify_Head_Type_Find_Timing->{
                    EventBus.getDefault().post(BleTimingEvent(bleDevice))
                }
               //相应的季节光配置修改数据
                Contact.command_Notify_Head_Type_Find_Season->{
                    EventBus.getDefault().post(BleConfigSetEvent(bleDevice))
                }
                //设备移动返回的位置
                Contact.command_Notify_Head_Type_Move->{
                    if (data.size<5){
                        return
                    }
                    requestToDevice(data[1],bleDevice)
                    EventBus.getDefault().post(BleDeviceMoveEvent(bleDevice,data[4].toInt()))
                 }
                //速度
                Contact.command_Notify_Head_Type_Speed->{
                    if (data.size<5){
                        return
                    }
                    requestToDevice(data[1],bleDevice)
                    // The light flag is bit 3 of byte 3, the same bit analysisData uses for the
                    // speed packet.
                    EventBus.getDefault().post(BleSpeedEvent(bleDevice,data[4].toInt(),(data[3].toInt() and  0b1000) shr 3==1))
                }
                //电压
                Contact.command_Notify_Head_Type_electric->{
                    if (data.size<8){
                        return
                    }
                    requestToDevice(data[1],bleDevice)
                    EventBus.getDefault().post(BleElectricEvent(bleDevice, data[7].toInt() and 0xff))
                }
                //照度
                Contact.command_Notify_current_Illuminance->{
                    if (data.size<6){
                        return
                    }
                    // Illuminance needs 6 bytes, though only bytes 3 and 4 are read: byte 3 equal
                    // to 1 gives the flag and byte 4 the signed value.
                    EventBus.getDefault().post(BleIllminanceEvent(bleDevice,data[3]==1.toByte(),data[4].toInt()))
                }
                //故障数据
                Contact.command_Notify_Head_Type_Fault->{
                    // A fault packet is only acknowledged; its content is not read and no event is
                    // posted.
                    requestToDevice(data[1], bleDevice)
                }
            }

        }

        //通信请求发送给设备
        private fun requestToDevice(deviceHeadType: Byte, device: BleDevice){
            // The reply reuses the received head type with the single success content byte, so the
            // device gets its own type echoed back.
            AgreementCommand.sendBleCommandNotHandshake(
                device,
                deviceHeadType,
                byteArrayOf(Contact.command_Notify_Content_Succese), true
            )

        }
    }
}
