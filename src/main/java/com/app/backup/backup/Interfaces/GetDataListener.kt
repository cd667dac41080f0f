/*
 * Receives a record through the overload matching its type, or an error without details.
 */
package com.app.backup.backup.Interfaces

import com.amplifyframework.datastore.generated.model.BackupAppUserInfo
import com.amplifyframework.datastore.generated.model.Todo

interface GetDataListener {
    fun onDataRecived(data: BackupAppUserInfo)
    fun onDataRecived(data: Todo)
    fun onDataError()
}
