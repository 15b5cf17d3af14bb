/*
 * Schedules one-shot, delayed call reminders and passes them to observers when they go off.
 * scheduleCallReminder stores the name, scheduling time, content, an id, the package name and a
 * per-instance random token in a broadcast intent. It then sets a wake-up alarm after the
 * CallReminderDelay setting. The receiver registered at construction checks the package and token
 * extras before notifying observers through SyncObservableDelegate. Ids of alarms still pending
 * are tracked so shutdown can cancel them before unregistering the receiver, and shutdown must run
 * for that registration to be undone.
 */
package com.lanvino.common.controller.calllog

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.SyncObservableDelegate

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.UUID

import org.threeten.bp.Duration

class CallReminders(private val mApplication: Application, private val settings: ISettingsReader<ESetting>, private val systemServices: SystemServices) {

    private val mObservers = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver>
        get() = mObservers

    /**
     * Request codes of alarms set and not yet fired; clearAllCallReminders rebuilds a
     * PendingIntent for each one to cancel it.
     */
    private val mCallReminderAlarmIds = HashSet<Int>()
    /**
     * Generated anew for each instance, so alarms set by an earlier instance carry a different
     * token and are dropped on receipt.
     */
    private val mCallReminderToken: String = UUID.randomUUID().toString()
    private val mCallReminderAlarmReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Throws on any other action, though the filter registered in init only admits this
            // one.
            Preconditions.checkArgument(ACTION_CALL_REMINDER == intent.action, "Invalid call reminder action")

            Log.d(TAG, "Call reminder alarm goes off! Intent = $intent")

            // Without extras the package and token cannot be checked, so the alarm is ignored.
            if (intent.extras == null) return

            // Fallback texts for missing extras; the package-name check compares against this
            // fallback too, so a missing package name fails it.
            val na = mApplication.getString(R.string.pr_status_unknown)
            val naU = mApplication.getString(R.string.pr_status_undetermined)

            //Ignore reminders that being sent from other apps.
            if (intent.extras!!.getString(KEY_CALL_REMINDER_PACKAGE_NAME, na) != mApplication.packageName) return
            if (intent.extras!!.getString(KEY_CALL_REMINDER_TOKEN) != mCallReminderToken) return

            val name = intent.extras!!.getString(KEY_CALL_REMINDER_NAME, na)
            val date = intent.extras!!.getString(KEY_CALL_REMINDER_DATE, na)
            val content = intent.extras!!.getString(KEY_CALL_REMINDER_CONTENT, naU)

            fireOnCallReminder(name, date, content)

            // The fired alarm's id leaves the pending set so shutdown will not try to cancel it; a
            // missing id reads as 0.
            val id = intent.extras!!.getInt(KEY_CALL_REMINDER_ID, 0)
            Log.d(TAG, "Sent notification request for: Name = $name, Date = $date, Content = $content, ID = $id, request code = $id")
            mCallReminderAlarmIds.remove(id)
        }
    }

    init {
        init()
    }

    private fun init() {
        mApplication.registerReceiver(mCallReminderAlarmReceiver, IntentFilter(ACTION_CALL_REMINDER))
    }

    /**
     * The setting holds seconds, e.g. 300 gives a five-minute delay.
     */
    private fun getCallReminderDelay(): org.threeten.bp.Duration {
        return org.threeten.bp.Duration.ofSeconds(settings.getInt(ESetting.CallReminderDelay).toLong())
    }

    fun scheduleCallReminder(displayName: String, textContent: String) {
        val calendar = Calendar.getInstance()
        val timeZone = calendar.timeZone
        // The date shown to observers is the scheduling time, in the default locale's date-time
        // style and the device time zone.
        val dateFormat = DateFormat.getDateTimeInstance()
        dateFormat.timeZone = timeZone
        val date = dateFormat.format(Date())

        Log.d(TAG, "Scheduling... Name = $displayName, Date = $date, Content = $textContent, Delay = ${getCallReminderDelay()}")

        // Yields a value from 0 to 1022 that is both the extra and the PendingIntent request code,
        // e.g. a clock ending in 1500 ms gives 1500 % 1023 = 477.
        val id = (System.currentTimeMillis() % 1023).toInt()
        val callReminderIntent = Intent(ACTION_CALL_REMINDER)
        callReminderIntent.setPackage(mApplication.packageName)
        callReminderIntent.putExtra(KEY_CALL_REMINDER_NAME, displayName)
        callReminderIntent.putExtra(KEY_CALL_REMINDER_DATE, date)
        callReminderIntent.putExtra(KEY_CALL_REMINDER_CONTENT, textContent)
        callReminderIntent.putExtra(KEY_CALL_REMINDER_ID, id)
        callReminderIntent.putExtra(KEY_CALL_REMINDER_PACKAGE_NAME, mApplication.packageName)
        callReminderIntent.putExtra(KEY_CALL_REMINDER_TOKEN, mCallReminderToken)
        val alarmIntent = PendingIntent.getBroadcast(mApplication, id, callReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Elapsed-realtime timing matches ELAPSED_REALTIME_WAKEUP, so wall-clock changes do not
        // shift the alarm, and the device is woken when it fires.
        val reminderTimeMillis = SystemClock.elapsedRealtime() + getCallReminderDelay().toMillis()
        systemServices.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, reminderTimeMillis, alarmIntent)

        mCallReminderAlarmIds.add(id)
        Log.d(TAG, "Scheduled call reminder alarm with ID $id, request code = $id")
    }

    private fun clearAllCallReminders() {
        Log.d(TAG, "Clearing all call reminders...")

        // PendingIntent matching ignores extras, so this bare intent with the same action, package
        // and request code finds the one that was scheduled.
        val callReminderIntent = Intent(ACTION_CALL_REMINDER)
        callReminderIntent.setPackage(mApplication.packageName)
        for (id in mCallReminderAlarmIds) {
            val alarmIntent = PendingIntent.getBroadcast(mApplication, id, callReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            systemServices.alarmManager.cancel(alarmIntent)
            Log.d(TAG, "Cleared reminder with request code = " + id)
        }

        mCallReminderAlarmIds.clear()
    }

    /**
     * Call once when done; unregistering a receiver that is no longer registered throws.
     */
    fun shutdown() {
        clearAllCallReminders()

        mApplication.unregisterReceiver(mCallReminderAlarmReceiver)
    }

    /**
     * Each registered observer receives the same name, date and content taken from the alarm's
     * extras.
     */
    private fun fireOnCallReminder(name: String, date: String, content: String) {
        mObservers.notifyObservers(object : INotificationAction<IObserver> {
            override fun execute(observer: IObserver) {
                observer.onCallReminder(name, date, content)
            }
        })
    }


    /**
     * Implemented by code that wants to show a reminder; it is called from the broadcast
     * receiver's onReceive.
     */
    interface IObserver {
        fun onCallReminder(name: String, date: String, content: String)
    }

    /**
     * Only the date and name keys are public; the other extras are read only by this class's
     * receiver.
     */
    companion object {
        const val KEY_CALL_REMINDER_DATE = "KEY_CALL_REMINDER_DATE"
        const val KEY_CALL_REMINDER_NAME = "KEY_CALL_REMINDER_NAME"
        private const val TAG = "CallReminders"
        private const val ACTION_CALL_REMINDER = "ACTION_CALL_REMINDER"
        private const val KEY_CALL_REMINDER_CONTENT = "KEY_CALL_REMINDER_CONTENT"
        private const val KEY_CALL_REMINDER_ID = "KEY_CALL_REMINDER_ID"
        private const val KEY_CALL_REMINDER_PACKAGE_NAME = "KEY_CALL_REMINDER_PACKAGE_NAME"
        private const val KEY_CALL_REMINDER_TOKEN = "KEY_CALL_REMINDER_TOKEN"
    }
}
