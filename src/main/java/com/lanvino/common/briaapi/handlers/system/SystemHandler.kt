/*
 * Answers two status requests, system information and system settings. Each path in routes is
 * mapped to a private method that builds a Response from a Header status code and an optional body
 * wrapping one of this package's DTOs. Both methods reply 400 with no body when the request has no
 * body. Otherwise the information reply reads build details from Utils.Build, and the settings
 * reply reads the primary account's settings.
 */
package com.lanvino.common.briaapi.handlers.system

import android.content.Context

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.system.dtos.CallType
import com.lanvino.common.briaapi.handlers.system.dtos.SystemInformationResponse
import com.lanvino.common.briaapi.handlers.system.dtos.SystemSettingsResponse
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.Utils

class SystemHandler(
	eventHandler: EventHandler,
	val context: Context,
	val accounts: IAccounts
) : HandlerBase(eventHandler) {

    /**
     * Each Route pairs a request path with the bound method that builds its Response.
     */
    override val routes: List<Route> = mutableListOf(
        Route("/status/systemInformation", ::systemInformation),
        Route("/status/systemSettings", ::systemSettings)
    )

    private fun systemInformation(request: Request): Response {
        // Only the presence of a body decides between 400 and 200; its contents are never read.
        return if (request.body == null) {
            val header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400)
            Response(header, null)
        } else {
            val header = Header(statusCode = Header.StatusCode.OK_200)
            // The product name gets only the major part of the version, e.g. version "6.2"
            // gives "<project> 6".
            val body = Response.Body(
                SystemInformationResponse(
                    Utils.Build.getLongVendorName(context),
                    Utils.Build.getProjectName(context) + " " + Utils.Build.getVersion(context).substringBefore('.'),
                    Utils.Build.getVersion(context),
                    Utils.Build.getRevision(context))
            )
            Response(header, body)
        }
    }

    private fun systemSettings(request: Request): Response {
        return if (request.body == null) {
            val header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400)
            return Response(header, null)
        } else {
            // With no primary account there are no settings to report, so this also answers 400
            // with no body.
            val primaryAccount = accounts.primaryAccount ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)
            val header = Header(statusCode = Header.StatusCode.OK_200)
            // The default call type follows the primary account's AlwaysOfferVideo flag, while
            // callRightAwayOnceNumberSelected is always sent as true.
            val body = Response.Body(
                SystemSettingsResponse(
                    switcherBoolToCallType(primaryAccount.getBool(EAccountSetting.AlwaysOfferVideo)),
                    true
                )
            )
            Response(header, body)
        }
    }

    /**
     * True gives video and false gives audio, so a missing flag can't arise because the input is a
     * non-null Boolean.
     */
    fun switcherBoolToCallType(value: Boolean): CallType {
        return when {
            value -> CallType.video
            !value -> CallType.audio
            else -> CallType.audio
        }
    }
}
