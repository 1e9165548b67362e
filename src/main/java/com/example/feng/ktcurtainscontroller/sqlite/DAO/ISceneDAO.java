/*
 * Declares the stored-scene operations keyed by scene name: add, remove, update or rename through
 * an old name, look up one, and list all.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO;

import com.example.feng.ktcurtainscontroller.bean.SceneBean;

import java.util.List;

public interface ISceneDAO {
    boolean insert(SceneBean sceneBean);

    boolean delete(String sceneName);

    boolean updateBySName(SceneBean sceneBean, String sname);

    SceneBean findBySName(String sname);

    List<SceneBean> findAll();
}
