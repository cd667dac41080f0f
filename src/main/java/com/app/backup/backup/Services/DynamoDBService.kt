/*
 * Stores and reads one BackupAppUserInfo record per phone number through Amplify's GraphQL API,
 * and can total the sizes of the storage objects kept under that number's prefix. Saving tries a
 * create first and falls back to an update when the create response carries no record or the
 * mutate call throws, so the same call serves first-time and returning users. All results arrive
 * in Amplify callbacks: getData reports to a GetDataListener and the size total to an
 * S3TotalSizeListener, while addData only logs. No state is shared between calls beyond the log
 * tag.
 */
package com.app.backup.backup.Services

import android.util.Log

import com.amplifyframework.api.ApiException
import com.amplifyframework.api.graphql.GraphQLResponse
import com.amplifyframework.api.graphql.model.ModelMutation
import com.amplifyframework.api.graphql.model.ModelQuery
import com.amplifyframework.core.Amplify
import com.amplifyframework.datastore.generated.model.BackupAppUserInfo
import com.amplifyframework.storage.StorageException
import com.amplifyframework.storage.result.StorageListResult
import com.app.backup.backup.Interfaces.GetDataListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener

class DynamoDBService {

    var TAG: String? = "DynamoDBService"

    fun addData(
        name: String,
        s3LocationPath: String,
        totalSpaceUsed: String,
        totalSpace: String,
        totalLogins: String, phoneNumber: String
    ) {
        // The phone number is the record id, so each number has one record.
        val item = BackupAppUserInfo.builder()
            .name(name)
            .s3LocationPath(s3LocationPath)
            .spaceUsed(
                totalSpaceUsed.toString()
            )
            .totalSpace(totalSpace)
            .totalLogins(totalLogins)
            .id(phoneNumber)
            .build()

        try {
            Amplify.API.mutate(
                ModelMutation.create(item), { response: GraphQLResponse<*> ->

                    try {
                        // If the create response has no data, casting null throws, and the catch
                        // below turns the call into an update of the same item.
                        Log.d(TAG, "Added Todo with id: " + (response.data as BackupAppUserInfo).name)

                    } catch (_Ex: Exception) {
                        _Ex.printStackTrace()
                        // Create returned no record, so update the existing one instead
                        Amplify.API.mutate(
                            ModelMutation.update(item),
                            {
                                Log.d(TAG, "Updated Todo with id: " + (it.data as BackupAppUserInfo).name)

                            }, { error: ApiException ->
                                Log.d(TAG, "Update failed", error)
                            }
                        )

                    }


                },
                { error: ApiException ->
                    Log.d(TAG, "Create Failed", error)
                }
            )
        } catch (_Ex: Exception) {
            _Ex.printStackTrace()
            // Reached only when mutate itself throws before any callback; the item is then sent as
            // an update.
            Amplify.API.mutate(
                ModelMutation.update(item),
                {
                    Log.d(TAG, "Updated Todo with id: " + (it.data as BackupAppUserInfo).name)

                }, { error: ApiException ->
                    Log.d(TAG, "Update failed", error)
                }
            )


        }

    }

    /**
     * Lists every object whose key starts with the phone number and a slash, sums their byte sizes
     * and reports the total once, formatted by FileService. On a list failure only the error is
     * logged and the listener is not called.
     */
    private fun getTotalSpaceUsed(phoneNumber: String, s3TotalSizeListener: S3TotalSizeListener) {
        var totalSize: Long = 0L
        var totalItems = 0
        var steps = 0
        Amplify.Storage.list(
            "$phoneNumber/",
            { result: StorageListResult ->
                totalItems = result.items.size
                Log.d(TAG, "Total Items are " + result.items.size)
                // An empty prefix reports the literal 0 MB without going through the formatter.
                if (result.items.size == 0) {
                    Log.d(TAG, "Item Not Found")
                    s3TotalSizeListener.onSizeReceived("0 MB")
                } else {
                    for (item in result.items) {
                        Log.d(TAG, "Item: " + item.key)
                        Log.d(TAG, "Item: " + item.size)

                        totalSize = totalSize + item.size;
                        Log.d(
                            TAG,
                            "Total Size is $totalSize"
                        )
                        Log.d(
                            TAG,
                            "Total Size is " + FileService().getFileSize(totalSize)
                        )
                        // steps and totalItems count the same list, so the report fires on the
                        // last item: three objects of 2, 3 and 5 bytes give one call with 10 bytes
                        // formatted.
                        steps++
                        // Report the total once every listed item has been counted
                        if (steps == totalItems) {
                            Log.d(TAG, "All Items Done")
                            Log.d(
                                TAG,
                                "Total Size is " + FileService().getFileSize(totalSize)
                            )
                            s3TotalSizeListener.onSizeReceived(
                                FileService().getFileSize(
                                    totalSize
                                )
                            )
                        }
                    }
                }
            },
            { error: StorageException ->
                Log.d(TAG, "List failure", error)
            }
        );
    }

    /**
     * Looks up the record whose id is the phone number; a response without data, as for a number
     * never saved, and a query error both end in onDataError.
     */
    fun getData(phoneNumber: String, getDataListener: GetDataListener) {
        Amplify.API.query(
            ModelQuery.get(BackupAppUserInfo::class.java, phoneNumber),
            { response: GraphQLResponse<*> ->
                if (response.hasData()) {
                    Log.d(TAG, (response.data as BackupAppUserInfo).name)
                    getDataListener.onDataRecived(response.data as BackupAppUserInfo)
                } else {
                    Log.d(TAG, "First Time No Data Found")
                    getDataListener.onDataError()
                }
            },
            { error: ApiException ->
                Log.d(TAG, "Query failed", error)
                getDataListener.onDataError()

            }
        )
    }


}
