/*
 * Runs the data-import step as a series of dialogs, each picked from the presenter's current
 * state. The presenter owns that state and reports changes through presenter events. The screen
 * subscribes in onStart and unsubscribes in onStop. On resume, or on a SHOW_NEEDED_DIALOG event,
 * it closes whatever dialog is up and shows the one that matches the state. Dialog buttons send
 * the user's choice back to the presenter, and a PROCEED event leads either to the next wizard
 * page or to the main activity. A marker written into the saved state lets onCreate tell a fresh
 * creation from a restore.
 */
package com.lanvino.voip.ui.shared.migration

import android.app.ProgressDialog
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView

import androidx.annotation.MainThread

import com.lanvino.common.controller.migrate.EMigrateApp
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.dialogs.MigrationDialog
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.coordinator.LoginCoordinatorScreen
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

@Layout(R.layout.import_screen)
class ImportScreen : AbstractScreen<ImportScreenPresenter>() {

    /**
     * Holds the latest choice or confirmation dialog; each show overwrites it, and
     * showNeededDialog closes the old one through dismissDialog before a new one is built.
     */
    private var mMigrateDialog: MigrationDialog? = null
    /**
     * Kept apart from the choice dialog so the progress spinner can be checked for isShowing and
     * not stacked twice.
     */
    private var mImportProgressDialog: ProgressDialog? = null

    @InjectView(R.id.fragment_login_logo)
    @ColorView(fore = ESetting.ColorAboutText)
    private lateinit var mLogo: ImageView

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onSaveState is the only place here that puts FAKE_KEY into the bundle, so its presence
        // is the sign of a restore, and a restored screen keeps the presenter's existing import
        // state.
        if (savedInstanceState == null || !savedInstanceState.containsKey(FAKE_KEY)) {
            // Not restored from a saved state, so the import state starts over.
            presenter.reInitImportState()
        }

    }

    @MainThread
    override fun onDestroy(isFinishing: Boolean) {
        // Closes both dialogs before teardown so neither stays attached to a screen that is going
        // away.
        dismissDialog()
        super.onDestroy(isFinishing)
    }

    @MainThread //is active from android perspective
    override fun onStart(restoredState: Bundle?) {
        super.onStart(restoredState)
        // Pairs with unsubscribe in onStop, so the presenter is connected to this screen only
        // between start and stop.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onResume() {
        super.onResume()

        Log.d(TAG, String.format("onStart() received. Showing dialog according to current state. [%s]", presenter.currentState))

        // Brings back the dialog for the current state, for example after the screen returns to
        // the foreground; showNeededDialog closes any earlier dialog first, so the same prompt is
        // not shown twice.
        if (this.isVisible) { //is visible in app currently
            showNeededDialog()
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        // Only the presence of the key matters; the stored value is never read here.
        stateBundle.putString(FAKE_KEY, "")
        super.onSaveState(stateBundle)
    }

    @MainThread
    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun getPresenterClass(): Class<out ImportScreenPresenter> = ImportScreenPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes every event type is an ImportPresenterEvents value; any other type
        // throws ClassCastException before the when is reached.
        val evt = event.type as ImportScreenPresenter.ImportPresenterEvents
        when (evt) {
            ImportScreenPresenter.ImportPresenterEvents.SHOW_TOAST -> {
                // SHOW_TOAST must carry its message as a String in data, or this cast throws.
                val msg = event.data as String;
                toastLong(msg)
            }
            ImportScreenPresenter.ImportPresenterEvents.SHOW_NEEDED_DIALOG -> showNeededDialog()
            ImportScreenPresenter.ImportPresenterEvents.PROCEED -> onMigrationFinished()
            else -> {
            }
        }
    }

    private fun onMigrationFinished() {
        Log.i(TAG, "Migration of data completed. Moving on.")
        val currentActivity = activity
        // Inside the wizard activity the flow only moves to the next wizard page; anywhere else
        // the saved login back stack is cleared and the main activity is shown with AVOID_WIZARD
        // set to true.
        if (currentActivity.descriptor === EPhoneActivityList.WIZARD) {
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        } else {
            BriaGraph.uiStorage.clear(LoginCoordinatorScreen.BACKSTACK)
            val bundle = Bundle()
            bundle.putBoolean("AVOID_WIZARD", true)
            Orion.get().showActivity(activity, EPhoneActivityList.MAIN, bundle, true)
        }
    }

    /**
     * Shows the dialog matching the presenter's current state, if there is one.
     **/
    private fun showNeededDialog() {
        // Both dialogs are closed first, so at most one of this screen's dialogs is open, and a
        // state with no branch below leaves nothing on screen.
        dismissDialog()

        // Maps each state to one dialog; for example, STATE_NAG_PROMPT shows the nag dialog and
        // STATE_IN_PROGRESS the spinner.
        when (presenter.currentState) {
            ImportScreenPresenter.State.STATE_FIRST_PROMPT -> showImportDialog()
            ImportScreenPresenter.State.STATE_NAG_PROMPT -> showNagDialog()
            ImportScreenPresenter.State.STATE_LOGIN_REQUIRED -> showLoginRequiredDialog()
            ImportScreenPresenter.State.STATE_IN_PROGRESS -> showImportProgressDialog()
            ImportScreenPresenter.State.STATE_IMPORT_SUCCESS -> showImportSuccessDialog()
            else -> {
            }
        }
    }

    private fun showImportDialog() {
        Log.d(TAG, "showImportDialog()")

        val builder = MigrationDialog.createBuilder(activity,
                BriaGraph.migrateCtrl)
        builder
                .setAccentColor(presenter.accentColor)
                .setTitle(R.string.tImportDialogTitle)
                .setMessage(presenter.getImportPromptMessageId())
                .setButtonsGravity(Gravity.END)
                .setCancelButtonText(getString(R.string.tImportDialogCancelButtonText))
        builder.setListener(object : MigrationDialog.OnClickListener {
            override fun onPerformImport(chosenApp: EMigrateApp) {
                Log.d(TAG, "ImportDialog: user chose to import from: $chosenApp")

                presenter.importFrom(chosenApp)
            }

            override fun onCanceled() {
                Log.d(TAG, "ImportDialog: user declined to import")

                // Declining the first prompt reports userDeclinedToImport, while cancelling the
                // nag dialog reports skipImport instead.
                presenter.userDeclinedToImport()
            }
        })

        mMigrateDialog = builder.build()
        mMigrateDialog!!.show()
    }

    private fun showNagDialog() {
        Log.d(TAG, "showNagDialog()")

        val builder = MigrationDialog.createBuilder(activity,
                BriaGraph.migrateCtrl)
        builder
                .setAccentColor(presenter.accentColor)
                .setTitle(R.string.tImportAreYouSureTitle)
                .setMessage(R.string.tImportAreYouSureMessage)
                .setButtonsGravity(Gravity.END)
                .setCancelButtonText(getString(R.string.tImportAreYouSureCancelButtonText))
        builder.setListener(object : MigrationDialog.OnClickListener {
            override fun onPerformImport(chosenApp: EMigrateApp) {
                Log.d(TAG, "NagDialog: user chose to import from: $chosenApp")

                presenter.importFrom(chosenApp)
            }

            override fun onCanceled() {
                Log.d(TAG, "NagDialog: user declined to import")

                // Cancelling here calls skipImport, not userDeclinedToImport, so the presenter
                // gets a separate call for a refusal at this prompt.
                presenter.skipImport()
            }
        })

        mMigrateDialog = builder.build()
        mMigrateDialog!!.show()
    }

    private fun showLoginRequiredDialog() {
        Log.d(TAG, "showLoginRequiredDialog()")

        val builder = MigrationDialog.createBuilder(activity,
                BriaGraph.migrateCtrl)
        // Same callbacks as the first prompt, but setSingleApp limits the offered source to
        // presenter.importApp.
        builder.setAccentColor(presenter.accentColor)
                .setTitle(R.string.tImportDialogTitle)
                .setMessage(R.string.tImportDialogLoginRequiredMessage)
                .setSingleApp(presenter.importApp)
                .setButtonsGravity(Gravity.END)
                .setCancelButtonText(getString(R.string.tImportDialogCancelButtonText))
        builder.setListener(object : MigrationDialog.OnClickListener {
            override fun onPerformImport(chosenApp: EMigrateApp) {
                Log.d(TAG, "ImportDialog: user chose to import from: $chosenApp")

                presenter.importFrom(chosenApp)
            }

            override fun onCanceled() {
                Log.d(TAG, "ImportDialog: user declined to import")

                presenter.userDeclinedToImport()
            }
        })

        mMigrateDialog = builder.build()
        mMigrateDialog!!.show()
    }

    private fun showImportProgressDialog() {
        Log.d(TAG, "Showing import progress dialog")
        // Returns early when a spinner is already showing, so a direct repeat call does not open a
        // second one.
        if (mImportProgressDialog != null && mImportProgressDialog!!.isShowing) return
        mImportProgressDialog = ProgressDialog(activity)
        // Neither the back key nor a touch outside can close the spinner; it goes away only
        // through dismissImportProgressDialog.
        mImportProgressDialog!!.setCancelable(false)
        mImportProgressDialog!!.setCanceledOnTouchOutside(false)
        mImportProgressDialog!!.setMessage(getString(R.string.tImportProgressDialogMessage))
        mImportProgressDialog!!.isIndeterminate = true
        mImportProgressDialog!!.show()
    }

    private fun showImportSuccessDialog() {
        Log.d(TAG, "showImportSuccessPrompt()")

        val builder = MigrationDialog.createBuilder(activity,
                BriaGraph.migrateCtrl)
        // With hideOptionButtons only the OK button remains, so onPerformImport is left empty and
        // the acknowledgement arrives through onCanceled.
        builder.setAccentColor(presenter.accentColor)
                .setTitle(R.string.tImportDuplicateAccountsPromptTitle)
                .setMessage(R.string.tImportDuplicateAccountsPromptMessage)
                .setButtonsGravity(Gravity.END)
                .setCancelButtonText(getString(R.string.tOk))
                .hideOptionButtons()
        builder.setListener(object : MigrationDialog.OnClickListener {
            override fun onPerformImport(chosenApp: EMigrateApp) {}
            override fun onCanceled() {
                presenter.userAcknowledgedSuccessfulImport()
            }
        })

        mMigrateDialog = builder.build()
        mMigrateDialog!!.show()
    }

    private fun dismissImportDialog() {
        if (mMigrateDialog != null) {
            Log.d(TAG, "Dismissing current import dialog")
            // The reference is not cleared after dismiss; the next show overwrites it, and a
            // repeated dismiss goes to the same dialog.
            mMigrateDialog!!.dismiss()
        }
    }

    private fun dismissImportProgressDialog() {
        Log.d(TAG, "dismissImportProgressDialog()")
        // A null or already hidden dialog is skipped, so dismissDialog can run any number of
        // times, even before any dialog was shown.
        if (mImportProgressDialog == null || !mImportProgressDialog!!.isShowing) {
            Log.d(TAG, "Not dismissing import progress dialog")
            return
        }
        Log.d(TAG, "Dismissing import progress dialog")
        mImportProgressDialog!!.dismiss()
    }

    /**
     * Called from showNeededDialog and onDestroy; closes the choice dialog first and then the
     * progress spinner.
     */
    private fun dismissDialog() {
        dismissImportDialog()
        dismissImportProgressDialog()
    }

    override fun getTitle(): String? {
        return "Fix me"
    }

    companion object {
        private const val TAG = "ImportScreen"

        private var FAKE_KEY = "FAKE_KEY"
    }
}
