/*
 * Declares the stored-device operations: add, remove by MAC, update rows matched by MAC, and list
 * every saved device.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO;

import com.example.feng.ktcurtainscontroller.bean.BleSaveBean;

import java.util.ArrayList;

public interface IBleDAO {
    boolean insert(BleSaveBean bleSaveBean);

    boolean delete(String mac);

    boolean updateByMac(BleSaveBean bleSaveBean);

    ArrayList<BleSaveBean> findAll();
}
