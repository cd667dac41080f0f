/*
 * A marker interface that declares no methods and carries no callbacks.
 */
package com.app.backup.backup.Interfaces

interface AllAppsActivityAdapterListener
