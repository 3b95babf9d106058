/*
  Stand-in for Groupie's kotlinandroidextensions Item and GroupieViewHolder, which no reachable
  registry serves. Only what this app calls.
 */
package com.xwray.groupie.kotlinandroidextensions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView)

abstract class Item {
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: GroupieViewHolder, position: Int)

    open fun getSwipeDirs(): Int = 0
}
