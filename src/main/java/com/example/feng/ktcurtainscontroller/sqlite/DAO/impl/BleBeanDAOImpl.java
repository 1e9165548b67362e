/*
 * Persists BLE device records in the bledevice table, using the MAC as the logical key because the
 * schema has no unique constraint. Each write opens the helper's writable database, runs one
 * parameterized statement and closes it. insert first reads the full list through findAll and
 * becomes an update when the MAC already exists, so repeated saves keep one row per MAC.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.feng.ktcurtainscontroller.bean.BleSaveBean;
import com.example.feng.ktcurtainscontroller.sqlite.DAO.IBleDAO;
import com.example.feng.ktcurtainscontroller.sqlite.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class BleBeanDAOImpl implements IBleDAO {
    private DBOpenHelper dbOpenHelper;

    public BleBeanDAOImpl(Context context) {
        dbOpenHelper = new DBOpenHelper(context, 1);
    }

    @Override
    public boolean insert(BleSaveBean bleSaveBean) {
        // Linear scan over all rows; a match updates the existing row instead and returns false,
        // so true means a new row was added.
        List<BleSaveBean> list = findAll();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getBleMac().equals(bleSaveBean.getBleMac())) {
                updateByMac(bleSaveBean);
                return false;
            }
        }
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("INSERT INTO bledevice (blename,blemac,blepassword) VALUES(?,?,?)",
                new Object[]{bleSaveBean.getBleName(), bleSaveBean.getBleMac(), bleSaveBean.getBlePassword()});
        db.close();
        return true;
    }

    @Override
    public boolean delete(String mac) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM bledevice WHERE blemac=?", new Object[]{mac});
        db.close();
        return true;
    }

    @Override
    public boolean updateByMac(BleSaveBean bleSaveBean) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // The MAC is both set and matched, so it never changes; only the name and password are
        // overwritten on rows with that MAC.
        db.execSQL("UPDATE bledevice SET blename=?,blemac=?,blepassword=? WHERE blemac=?",
                new Object[]{bleSaveBean.getBleName(), bleSaveBean.getBleMac(), bleSaveBean.getBlePassword(), bleSaveBean.getBleMac()});
        db.close();
        return true;
    }

    @Override
    public ArrayList<BleSaveBean> findAll() {
        ArrayList<BleSaveBean> list = new ArrayList<>();
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Returns an empty list when the table has no rows.
        Cursor cursor = db.rawQuery("select * from bledevice", null);
        while (cursor.moveToNext()) {
            BleSaveBean bleSaveBean = new BleSaveBean(cursor.getString(cursor.getColumnIndex("blename")),
                    cursor.getString(cursor.getColumnIndex("blemac")),
                    cursor.getInt(cursor.getColumnIndex("blepassword")),false);
            list.add(bleSaveBean);
        }
        cursor.close();
        return list;
    }
}
