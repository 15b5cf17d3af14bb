/*
 * Runs the flow for importing data from another app on the migration screen. It keeps a State
 * value and fires SHOW_NEEDED_DIALOG after most changes, so listeners can read currentState and
 * show the matching prompt. A UI call to importFrom records the chosen app and checks storage
 * permissions. Once the permission outcome is known, performImport saves the decision and asks
 * MigrateCtrl for either a contacts-only or a full import. Final results come back through
 * onImportStateChanged, which only works after onCreate has attached this presenter to the
 * controller's observable. The ImportDecision and ImportCompleted settings keep the outcome.
 */
package com.lanvino.voip.ui.shared.migration

import android.Manifest
import android.content.pm.PackageManager
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import com.lanvino.common.controller.migrate.EImportDecision
import com.lanvino.common.controller.migrate.EMigrateApp
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.migrate.MigrateImport.EImportBlock
import com.lanvino.common.controller.migrate.MigrateImport.EMigrateImportState
import com.lanvino.common.controller.migrate.MigrateImport.EMigrateImportState.ImportSuccess
import com.lanvino.common.controller.migrate.MigrateImport.EMigrateImportState.LoginRequired
import com.lanvino.common.controller.migrate.MigrateImport.EMigrateImportState.RequestDenied
import com.lanvino.common.controller.migrate.MigrateImport.EMigrateImportState.RequestTimeout
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ESetting.BriaXUserType
import com.lanvino.common.controller.settings.ESetting.ColorBrandDefault
import com.lanvino.common.controller.settings.ESetting.ImportCompleted
import com.lanvino.common.controller.settings.ESetting.ImportDecision
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.branding.EBriaXUserType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IMayHaveUnfinishedBusiness
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import java.util.Arrays
import java.util.HashSet

class ImportScreenPresenter : AbstractPresenter(), MigrateCtrl.IObserver, IMayHaveUnfinishedBusiness {

  companion object {
    private const val TAG: String = "ImportScreenPresenter"

    /**
     * Both permissions are checked and requested as one set. onRequestPermissionsResult relies on
     * this by expecting exactly two grant results.
     */
    private val STORAGE_PERMISSIONS: MutableSet<String> = HashSet()
    init {
      STORAGE_PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE)
      STORAGE_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Only results carrying this code are handled in onRequestPermissionsResult. Results with any
     * other code go straight to super.
     */
    private const val REQ_PERM_IMPORT_RECORDINGS = 123
  }

  enum class ImportPresenterEvents : IPresenterEventTypeEnum {
    PROCEED, SHOW_NEEDED_DIALOG, SHOW_TOAST
  }

  enum class State {
    STATE_FIRST_PROMPT,
    STATE_NAG_PROMPT,
    STATE_PERMISSION_PROMPT,
    STATE_LOGIN_REQUIRED,
    STATE_IN_PROGRESS,
    STATE_IMPORT_SUCCESS,
    STATE_FINAL_PROMPT_ACKNOWLEDGED
  }

  /**
   * Both this getter and migrateCtrl read from BriaGraph on every access and do not cache the
   * value.
   */
  private val settings: ISettings<ESetting>
    get() = BriaGraph.settings

  private val migrateCtrl: MigrateCtrl
    get() = BriaGraph.migrateCtrl

  private var mCurrentState: State = State.STATE_FIRST_PROMPT
  /**
   * Only importFrom sets this and only reInitImportState clears it. performImport stops early when
   * it is null.
   */
  var importApp: EMigrateApp? = null
    private set

  /**
   * Resets the prompt flow to its start. Settings and the observer registration are left as they
   * are.
   */
  internal fun reInitImportState() {
    mCurrentState = State.STATE_FIRST_PROMPT
    importApp = null
  }

  /**
   * Resolve the resource for the import prompt message depending on the user type:
   * solo or managed.
   * @return the resource to use for the message.
   */
  @StringRes
  fun getImportPromptMessageId(): Int {
    // Any user type other than Solo gets the managed message.
    val bxType = settings.getEnum(BriaXUserType, EBriaXUserType::class.java)
    return if (bxType == EBriaXUserType.Solo) R.string.tImportDialogMessageForSolo else R.string.tImportDialogMessageForManaged
  }

  var currentState: State
    get() = mCurrentState
    set(migrationState) {
      mCurrentState = migrationState
      Log.d(TAG, "Current state set to $migrationState")
    }

  /**
   * The value -1 means the brand color has not been decoded yet. The first read of accentColor
   * decodes the setting and caches the result here.
   */
  private var mAccentColor = -1
  val accentColor: Int
    get() {
      if (mAccentColor == -1) {
        mAccentColor = Coloring.decodeColor(settings.getStr(ColorBrandDefault))
      }

      return mAccentColor
    }

  @MainThread
  override fun onCreate() {
    super.onCreate()
    Log.d(TAG, "onCreate() received. Attaching to the Migration Controller.")
    // Attaching has to happen before any import starts, or onImportStateChanged never sees the
    // result. The !! throws if the controller has no observable.
    migrateCtrl.getObservable()!!.attachWeakObserver(this)
  }

  @MainThread
  override fun onDestroy() {
    Log.d(TAG, String.format("onDestroy() received. [Instance state: %s]", mCurrentState))
    // Detaching happens before super.onDestroy, so no controller callback reaches a destroyed
    // presenter.
    migrateCtrl.getObservable()!!.detachObserver(this)
    super.onDestroy()
  }


  /* Private utility methods */
  private fun performImport() {
    Log.d(TAG, "performImport()")
    //Record the user decision before starting the import.
    settings.set(ImportDecision, EImportDecision.IMPORTED)
    Log.d(TAG, "Import decision: Set the user decision to \"imported\"")

    if (importApp == null) {
      Log.e(TAG, "No app to import from chosen! Bad state!")
      return
    }

    Log.i(TAG, "Migrating from: " + importApp!!.title)
    // Setting STATE_IN_PROGRESS before firing the event means any listener that reads currentState
    // on SHOW_NEEDED_DIALOG sees the in-progress state.
    currentState = State.STATE_IN_PROGRESS
    firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG)
    val type = settings.getEnum(BriaXUserType, EBriaXUserType::class.java)
    // For example, BriaStretto with a Solo user gets contacts only. Any app with a Managed user
    // gets contacts only. Any other app with a Solo user gets a full import.
    if (strettoOrManaged(importApp!!, type)) {
      Log.i(TAG, "Starting limited import.")
      migrateCtrl.migrateImport(importApp, EImportBlock.Contacts)
    } else {
      Log.i(TAG, "Starting full import")
      migrateCtrl.migrateImport(importApp)
    }
  }

  private fun strettoOrManaged(chosenApp: EMigrateApp, userType: EBriaXUserType): Boolean {
    return chosenApp === EMigrateApp.BriaStretto || userType === EBriaXUserType.Managed
  }

  private fun checkPermissionsAndImport() {
    Log.d(TAG, "checkPermissionsAndImport()")
    // If any storage permission is denied, the import waits for the permission outcome. Otherwise
    // it starts right away.
    val denied = PermissionHandler.checkMultiplePermissions(context, STORAGE_PERMISSIONS)
    if (denied.isNotEmpty()) {
      currentState = State.STATE_PERMISSION_PROMPT
      val message: String = context.getString(R.string.tImportStoragePermissionExplanation)
      // The outcome comes back through either onRequestPermissionsResult or
      // explanationDialogCancelled, and both of them call performImport.
      requestMultiplePermissions(
        STORAGE_PERMISSIONS,
        REQ_PERM_IMPORT_RECORDINGS,
        message
      )
    } else {
      performImport()
    }
  }
  /* end */


  /* MigrateCtrl.IObserver methods */
  override fun onImportStateChanged(state: EMigrateImportState) {
    Log.d(TAG, "onImportStateChanged(). New state: " + state.name)
    // Non-final states are ignored, so STATE_IN_PROGRESS holds until a final state arrives.
    if (!state.isFinalState()) return

    when (state) {
      // A timeout and a denial are handled alike: a toast, then a reset to the first prompt.
      // importApp is kept as it was.
      RequestTimeout -> {
        Log.e(TAG, "Import request timed out.")
        firePresenterEvent(
          ImportPresenterEvents.SHOW_TOAST,
          getString(R.string.tImportImportWasNotSuccessful)
        )
        currentState = State.STATE_FIRST_PROMPT //so we can start again
        firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG) //start fresh
      }
      RequestDenied -> {
        Log.e(TAG, "Import request denied.")
        firePresenterEvent(
          ImportPresenterEvents.SHOW_TOAST,
          getString(R.string.tImportAnErrorOccurredDuringImport)
        )
        currentState = State.STATE_FIRST_PROMPT //so we can start again
        firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG) //start fresh
      }
      LoginRequired -> {
        Log.e(TAG, "Import failed, login is required.")
        currentState = State.STATE_LOGIN_REQUIRED
        // This undoes the IMPORTED decision that performImport saved, because the import did not
        // finish.
        settings.set(ImportDecision, EImportDecision.UNDECIDED)
        firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG)
      }
      ImportSuccess -> {
        Log.d(TAG, "Import successfully accomplished.")
        currentState = State.STATE_IMPORT_SUCCESS
        firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG)
      }
      else -> {
      }
    }
  }
  /* end */


  /* Calls for handling UI actions */
  fun importFrom(chosenApp: EMigrateApp) {
    // Each call replaces any earlier choice before the permission check.
    importApp = chosenApp
    checkPermissionsAndImport()
  }

  fun skipImport() {
    settings.set(ImportDecision, EImportDecision.NOT_IMPORTED)
    Log.d(TAG, "Import decision: Set the user decision to \"not imported\"")
    // Skipping marks the import as completed, the same as acknowledging a successful import does.
    // Both then fire PROCEED.
    settings.set(ImportCompleted, true)
    currentState = State.STATE_FINAL_PROMPT_ACKNOWLEDGED
    firePresenterEvent(ImportPresenterEvents.PROCEED)
  }
  /* end */


  /* Permission callbacks */
  override fun explanationDialogCancelled(requestCode: Int) {
    // This runs performImport for any request code. The import goes ahead without the storage
    // permissions.
    super.explanationDialogCancelled(requestCode)
    //User declined to give the permissions for import recordings,
    // but that is OK, we'll do the rest of the import anyway.
    performImport()
  }

  @MainThread
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {

    Log.d(
      TAG, "onRequestPermissionsResult() called with: requestCode = [" +
            requestCode + "], permissions = [" + Arrays.toString(permissions) +
            "], grantResults = [" + Arrays.toString(grantResults) + "]"
    )

    when (requestCode) {
      REQ_PERM_IMPORT_RECORDINGS -> {
        // With exactly two results, the import runs whether or not the permissions were granted;
        // the grant only changes the log message. With any other count, nothing starts and the
        // state stays STATE_PERMISSION_PROMPT.
        if (grantResults.size == 2) {
          when {
            PackageManager.PERMISSION_GRANTED == grantResults[0] && PackageManager.PERMISSION_GRANTED == grantResults[1] ->
              Log.d(
                TAG,
                "Permissions granted for the migration of call recordings. Call recordings will be migrated."
              )
            else ->
              Log.d(
                TAG,
                "Permissions not granted for the migration of call recordings. Call recordings will not be migrated."
              )
          }
          performImport()
        }
      }
    }

    // Super is called for every request code, after this class has done its own handling.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
  /* end */


  /* Other public methods */
  fun userDeclinedToImport() {
    // Declining only moves the flow to the nag prompt. No decision is saved, so the user can still
    // import later.
    currentState = State.STATE_NAG_PROMPT
    firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG)
  }

  fun userAcknowledgedSuccessfulImport() {
    currentState = State.STATE_FINAL_PROMPT_ACKNOWLEDGED
    settings.set(ImportCompleted, true)
    firePresenterEvent(ImportPresenterEvents.PROCEED)
  }
  /* end */


  /* IMayHaveUnfinishedBusiness methods */
  override fun getIHaveUnfinishedBusiness(): Boolean {
    return when (currentState) {
      // The prompt states and STATE_IN_PROGRESS count as unfinished. STATE_LOGIN_REQUIRED,
      // STATE_IMPORT_SUCCESS and STATE_FINAL_PROMPT_ACKNOWLEDGED count as finished.
      State.STATE_FIRST_PROMPT, State.STATE_NAG_PROMPT, State.STATE_PERMISSION_PROMPT, State.STATE_IN_PROGRESS -> true
      else -> false
    }
  }
  /* end */
}
