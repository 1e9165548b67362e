/*
 * Persists scenes in the scene table, one row per scene name, with each scene's operation list
 * stored as a JSON text column through a shared Gson instance. Writes open the writable database,
 * run one parameterized statement and close it; reads decode the JSON back into SceneOperationBean
 * lists. insert uses findAll to detect an existing name and then delegates to updateBySName,
 * keeping names unique without a database constraint.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.feng.ktcurtainscontroller.bean.SceneBean;
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean;
import com.example.feng.ktcurtainscontroller.sqlite.DAO.ISceneDAO;
import com.example.feng.ktcurtainscontroller.sqlite.DBOpenHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SceneDAOImpl implements ISceneDAO {
    private final Gson gson = new Gson();
    private DBOpenHelper dbOpenHelper;

    public SceneDAOImpl(Context context) {
        dbOpenHelper = new DBOpenHelper(context, 1);
    }

    @Override
    public boolean insert(SceneBean sceneBean) {
        List<SceneBean> list = findAll();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(sceneBean.getName())) {
               // For an existing name the row is overwritten in place, and the update's result,
               // which is always true, is returned.
               return updateBySName(sceneBean,list.get(i).getName());
            }
        }
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("INSERT INTO scene (sname,operation) VALUES(?,?)",
                new Object[]{sceneBean.getName(), gson.toJson(sceneBean.getSceneOperationBeans())});
        db.close();
        return true;
    }

    @Override
    public boolean delete(String sceneName) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM scene WHERE sname=?", new Object[]{sceneName});
        db.close();
        return true;
    }

    @Override
    public boolean updateBySName(SceneBean sceneBean, String sname) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // sname selects the rows to change while the bean's name is written, so this can rename: a
        // bean named Evening passed with sname Night turns the Night row into Evening.
        db.execSQL("UPDATE scene SET sname=?,operation=? WHERE sname=?",
                new Object[]{sceneBean.getName(), gson.toJson(sceneBean.getSceneOperationBeans()), sname});
        db.close();
        return true;
    }

    @Override
    public SceneBean findBySName(String sname) {
        SceneBean sceneBean = null;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Only the first matching row is read; null is returned when no row has this name.
        Cursor cursor = db.rawQuery("select * from scene where sname=?", new String[]{sname});
        if (cursor.moveToFirst()) {
            // An anonymous TypeToken subclass keeps the generic element type that erasure would
            // lose, so Gson builds SceneOperationBean objects instead of maps.
            java.lang.reflect.Type type = new TypeToken<List<SceneOperationBean>>() {
            }.getType();
            ArrayList<SceneOperationBean> list = gson.fromJson(cursor.getString(cursor.getColumnIndex("operation")), type);
            sceneBean = new SceneBean(cursor.getString(cursor.getColumnIndex("sname")), list);
        }
        db.close();
        cursor.close();
        return sceneBean;
    }

    @Override
    public List<SceneBean> findAll() {
        List<SceneBean> list = new ArrayList<>();
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Each row is decoded the same way as in findBySName; an empty table yields an empty list.
        Cursor cursor = db.rawQuery("select * from scene", null);
        while (cursor.moveToNext()) {
            java.lang.reflect.Type type = new TypeToken<List<SceneOperationBean>>() {
            }.getType();
            ArrayList<SceneOperationBean> list2 = gson.fromJson(cursor.getString(cursor.getColumnIndex("operation")), type);
            list.add(new SceneBean(cursor.getString(cursor.getColumnIndex("sname")),
                    list2));
        }
        cursor.close();
        return list;
    }
}
