/*
 * Checks that scheduling a call-back reminder sets one wakeup alarm on the elapsed-realtime clock,
 * that firing it delivers the reminder to an attached observer, and that shutdown cancels any
 * alarm still pending. Each test builds its own CallReminders over Settings and SystemServices,
 * watches the AlarmManager through its Robolectric shadow, and records what the observer hears in
 * a list; tearDown destroys the settings so the next test starts fresh.
 */
package com.lanvino.common.controller.calllog

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.SystemServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A call-back reminder is an alarm whose broadcast reaches the reminder's observers. */
@RunWith(RobolectricTestRunner::class)
class CallRemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val services = SystemServices(app)
    // As CallRemindersProvider builds it.
    private val reminders = CallReminders(app, settings, services)
    /**
     * Shadow of the same AlarmManager CallReminders was given, so scheduledAlarms lists what it
     * set and fireAlarm can trigger it.
     */
    private val alarms = shadowOf(services.alarmManager)
    private val seen = mutableListOf<String>()
    private val observer = object : CallReminders.IObserver {
        // Each reminder heard is kept as "name: content"; the date is not recorded, so only name
        // and content are checked.
        override fun onCallReminder(name: String, date: String, content: String) { seen += "$name: $content" }
    }

    @After
    fun tearDown() = settings.destroy()

    @Test
    fun scheduledReminderAlarmGoesOffToObservers() {
        // The observer is a field, so the test instance keeps it reachable while it is attached
        // weakly.
        reminders.observable.attachWeakObserver(observer)
        reminders.scheduleCallReminder("Alice", "Call Alice back")
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // CallReminderDelay is in seconds (15 by default).
        assertEquals(SystemClock.elapsedRealtime() + 15_000, alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        // Firing the alarm sends its broadcast; idling the main looper delivers it, and the
        // receiver then notifies the observer.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Alice: Call Alice back"), seen)

        // A reminder broadcast without this instance's token (another app, an earlier run) is dropped.
        app.sendBroadcast(Intent("ACTION_CALL_REMINDER").setPackage(app.packageName)
                .putExtra(CallReminders.KEY_CALL_REMINDER_NAME, "Mallory")
                .putExtra("KEY_CALL_REMINDER_PACKAGE_NAME", app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Still one entry: the second broadcast added nothing.
        assertEquals(1, seen.size)
    }

    @Test
    fun shutdownCancelsPendingReminders() {
        reminders.scheduleCallReminder("Bob", "Call Bob back")
        assertEquals(1, alarms.scheduledAlarms.size)
        reminders.shutdown()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
