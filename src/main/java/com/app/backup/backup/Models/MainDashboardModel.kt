package com.app.backup.backup.Models

/**
 * One category row of the dashboard.
 */
data class MainDashboardModel(val name: String)
