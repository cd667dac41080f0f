/*
 * Callback for a tap on a dashboard row, passing that row's model.
 */
package com.app.backup.backup.Interfaces

import com.app.backup.backup.Models.MainDashboardModel

interface MainDashboardActivityAdapterListener {
    fun onItemClick(mainDashboardModel: MainDashboardModel)
}
