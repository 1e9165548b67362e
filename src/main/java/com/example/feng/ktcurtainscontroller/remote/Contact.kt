/*
 * Groups the protocol codes by role: UUIDs for one service with its write and notify
 * characteristics, the frame tag and head value, and type codes for frames the app sends (0x01 to
 * 0x0D) and frames the device notifies (0x20 to 0x27). It also holds request and reply content
 * codes, season light states and six curtain type ids. The two type ranges do not overlap, so no
 * notification type equals a send type.
 */
package com.example.feng.ktcurtainscontroller.remote

/**
 * Protocol constants shared by the app and the curtain motor.
 * A frame is: tag, head value, type, content length, content, then the XOR of head value, type,
 * length and content (receipts end in 49 or -50 instead). Notifications are split on the tag.
 */
object Contact {
    /**BLE 服务与特征值*/
    const val RX_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    const val TX_CHAR_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e" //写
    const val RX_CHAR_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e" //通知

    /**帧头*/
    val command_Head_Tag = byteArrayOf(0x9a.toByte())
    /**
     * 0x55 fits in a signed byte, whereas the tag 0x9a above needs toByte() and is stored as -102.
     */
    const val command_Head_Value: Byte = 0x55

    /**回执帧尾*/
    const val command_Foot_Verification_Succese: Byte = 49
    /**
     * A signed Byte: -50 is 0xCE when read as an unsigned byte.
     */
    const val command_Foot_Verification_Failure: Byte = -50

    /**发送的帧类型*/
    const val command_Head_Type_PassWord: Byte = 0x01
    const val command_Head_Type_PassWord_Change: Byte = 0x02
    const val command_Head_Type_SendTime: Byte = 0x03
    const val command_Head_Type_Setting_Frequently: Byte = 0x04
    const val command_Head_Type_Setting_findAll: Byte = 0x05
    const val command_Head_Type_LimitOrReset: Byte = 0x06
    const val command_Head_Type_Timing: Byte = 0x07
    const val command_Head_Type_Season: Byte = 0x08
    const val command_Head_Type_electric: Byte = 0x09
    /**
     * 10 is 0x0A, which keeps the send types contiguous.
     */
    const val command_Head_Type_Control: Byte = 10
    const val command_Head_Type_Control_percent: Byte = 0x0B
    const val command_Head_current_Illuminance: Byte = 0x0C
    /**
     * Its value 0x0D continues the send-type sequence.
     */
    const val command_Notify_Head_Type_NewName: Byte = 0x0D

    /**设备通知的帧类型*/
    const val command_Notify_Head_Type_Move: Byte = 0x20
    const val command_Notify_Head_Type_Speed: Byte = 0x21
    const val command_Notify_Head_Type_electric: Byte = 0x22
    const val command_Notify_Head_Type_Find_Normal: Byte = 0x23
    const val command_Notify_Head_Type_Find_Timing: Byte = 0x24
    const val command_Notify_Head_Type_Find_Season: Byte = 0x25
    const val command_Notify_current_Illuminance: Byte = 0x26
    const val command_Notify_Head_Type_Fault: Byte = 0x27

    /**发送的内容*/
    const val command_Send_Content_Control_Open: Byte = 0x01
    const val command_Send_Content_Control_Close: Byte = 0x02
    const val command_Send_Content_Control_Stop: Byte = 0x03
    /**
     * Content codes repeat across frame types (0x01 is also Control_Open and findLightLevel), so a
     * content byte only has meaning together with its type.
     */
    const val command_Send_Content_initLimit: Byte = 0x01
    const val command_Send_Content_saveLimit: Byte = 0x02
    const val conmmand_Send_Content_exitLimit: Byte = 0x03
    const val command_Send_Content_findLightLevel: Byte = 0x01
    const val command_Send_content_Type_Setting_findAll: Byte = 0x5A

    /**回复的内容*/
    const val command_Notify_Content_Succese: Byte = 0x01
    /**
     * Reply content codes run from 0x01 to 0x07 with no repeats.
     */
    const val command_Notify_Content_Failure: Byte = 0x02
    const val command_Notify_Content_Limit_Set_Login: Byte = 0x03
    const val command_Notify_Content_Limit_Set_Succese: Byte = 0x04
    const val command_Notify_Content_Limit_Set_Failure: Byte = 0x05
    const val command_Notify_Content_Limit_Set_TimeOut: Byte = 0x06
    const val command_Notify_Content_Reset_Succese: Byte = 0x07

    /**季节灯光状态：开灯档位开/关，关灯档位开/关*/
    const val Command_Notify_Content_Season_AllClose: Byte = 0x00
    const val Command_Notify_Content_Season_Open2Open_Close2Close: Byte = 0x01
    const val Command_Notify_Content_Season_Open2Stop_Close2Open: Byte = 0x02
    const val Command_Notify_Content_Season_Open2Open_Close2Open: Byte = 0x03

    /**窗帘类型*/
    const val baiye_TYPE = 1
    /**
     * Curtain types are plain Ints from 1 to 6, not bytes.
     */
    const val chuizhi_TYPE = 2
    const val fengchao_TYPE = 3
    const val xianggelila_TYPE = 4
    const val juanlian_TYPE = 5
    const val rousha_TYPE = 6
    /**
     * Listed in ascending order, so a type's index here is its value minus one; for example,
     * juanlian_TYPE 5 sits at index 4.
     */
    val deviceTypeList = arrayOf(baiye_TYPE, chuizhi_TYPE, fengchao_TYPE, xianggelila_TYPE, juanlian_TYPE, rousha_TYPE)
}
