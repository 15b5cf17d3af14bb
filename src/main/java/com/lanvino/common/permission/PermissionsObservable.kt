/*
 * Passes permission results to any subscriber as separate events, one per permission, through a
 * shared serialized subject.
 */
package com.lanvino.common.permission

import android.content.pm.PackageManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object PermissionsObservable {
    data class Permission(
            val requestCode: Int,
            val permission: String,
            val granted: Boolean)

    /**
     * Serializing the subject lets notify be called from different threads. A PublishSubject does
     * not replay, so subscribers see only events sent after they subscribe.
     */
    private val mPublishSubject: Subject<Permission> = PublishSubject.create<Permission>().toSerialized()

    val observable: Observable<Permission>
        get() = mPublishSubject as Observable<Permission>

    fun notify(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        /**
         * Permissions are paired with results by index, so grantResults needs at least as many
         * entries as permissions. For example, code 5 with [CAMERA, RECORD_AUDIO] and [GRANTED,
         * DENIED] sends two events.
         */
        for (i in 0 until permissions.size) {
            val permission = permissions[i]
            val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
            mPublishSubject.onNext(Permission(requestCode, permission, granted))
        }
    }

}
