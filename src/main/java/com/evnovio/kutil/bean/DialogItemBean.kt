/*
 * Pairs a list label with the action to run when that label is chosen.
 */
package com.evnovio.kutil.bean

data class DialogItemBean(var itemName:String,var itemInvoker:()->Unit)
