/*
 * Builds a new SceneDAOImpl as the ISceneDAO on every call, handing it the application context
 * rather than the caller's.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO.factory

import android.content.Context

import com.example.feng.ktcurtainscontroller.sqlite.DAO.ISceneDAO
import com.example.feng.ktcurtainscontroller.sqlite.DAO.impl.SceneDAOImpl

object SceneDAOFactory {

    fun getSceneDAOInstance(context: Context): ISceneDAO {
        return SceneDAOImpl(context.applicationContext)
    }

}
