/*
 * Runs a WebSocket server on the loopback address, port 8000, that takes text requests made of
 * header lines followed by an XML body, checks each client's User-Agent against an
 * AccessController, and passes allowed requests to a matching Route. Construction builds the fixed
 * set of handlers, merges all their routes into one map keyed by route name, and then starts the
 * server. Handlers receive this object as their EventHandler and push outgoing events through
 * onNewEvent, which broadcasts them to the server's connections. The AccessController's per-agent
 * state is shared by connection opening, message handling and event broadcasting, and dispose
 * stops the server before disposing the handlers.
 */
package com.lanvino.common.briaapi

import android.content.Context
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.accounts.AccountsHandler
import com.lanvino.common.briaapi.handlers.audiodevices.AudioDevicesHandler
import com.lanvino.common.briaapi.handlers.call.CallHandler
import com.lanvino.common.briaapi.handlers.callhistory.CallHistoryHandler
import com.lanvino.common.briaapi.handlers.contacts.ContactsHandler
import com.lanvino.common.briaapi.handlers.instantmessages.ImHandler
import com.lanvino.common.briaapi.handlers.phone.PhoneStatusHandler
import com.lanvino.common.briaapi.handlers.screenshare.ScreenShareHandler
import com.lanvino.common.briaapi.handlers.system.SystemHandler
import com.lanvino.common.briaapi.handlers.voicemail.VoiceMailHandler
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Utils
import com.rendator.sdk.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Only the first five parameters are kept as properties; the others are handed to handlers during
 * init and not retained.
 */
class WebApiController(
  val context: Context,
  val accounts: IAccounts,
  val ownPresenceManager: OwnPresenceManager,
  val collaboration: CollaborationController,
  val notifications: NotificationBriaApi,
  callLogDatabase: CallLogDatabase,
  phoneController: PhoneController,
  contactSearch: ContactFetcher.Builder,
  permissionChecker: PermissionChecker,
  buddies: Buddies,
  settings: Settings,
  presenceStatuses: PresenceStatuses) : EventHandler {

  private val TAG = WebApiController::class.java.simpleName

  /**
   * Kept so dispose can release every handler once the server is stopped.
   */
  private val handlers: List<HandlerBase>
  /**
   * Built once in init and read-only afterwards; onMessage looks up each request's route name
   * here.
   */
  private val routes: Map<String, Route>
  /**
   * Holds the allowed, declined or pending state for each User-Agent string; it is built from the
   * notifications object.
   */
  private val controller: AccessController
  private val server: WebSocketServer

  init {

    // The list order matters for routes: if two handlers expose the same route name, the later
    // handler's route replaces the earlier one in the map.
    this.handlers = mutableListOf(
      ContactsHandler(this, contactSearch, permissionChecker, buddies, this.context, this.ownPresenceManager, presenceStatuses),
      ImHandler(this, this.context, this.accounts),
      SystemHandler(this, this.context, this.accounts),
      PhoneStatusHandler(this, this.accounts),
      AccountsHandler(this, this.accounts),
      CallHistoryHandler(this, callLogDatabase.apiDao(), callLogDatabase.callLogDao(), settings, this.context),
      VoiceMailHandler(this, this.accounts, phoneController),
      CallHandler(this, phoneController, this.accounts, settings, this.context),
      ScreenShareHandler(this, this.collaboration),
      AudioDevicesHandler(this, phoneController, this.context)
    )

    this.routes = mutableMapOf<String, Route>().apply {
      for (handler in handlers)
        for (route in handler.routes)
          put(route.name, route)
    }.toMap()


    this.controller = AccessController(notifications)
    // Binding to the loopback address means only processes on the same device can connect; the
    // port is fixed.
    this.server = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 8000)) {

      override fun onStart() {
        Log.d(TAG, "OnStart: Starting bria server")
      }

      override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {

        // The greeting is sent before any access check, so every connecting client receives it,
        // whatever its permission state.
        conn.send("Connected to server. Initial message")

        logClientInfo("OnOpen", conn)

        val userAgent = handshake.getFieldValue("User-Agent")

        // The checks are tried in order and only an agent that is not allowed, declined or pending
        // triggers a permission request, so a known agent that reconnects does not prompt again.
        controller.run {
          when {
            isAllowed(userAgent) -> {
              Log.d(TAG, "Application connection is already allowed")
            }

            isDeclined(userAgent) -> {
              Log.d(TAG, "Application connection is already declined")
            }

            isPending(userAgent) -> {
              Log.d(TAG, "Application connection access already requested...pending")
            }

            else -> {
              Log.d(TAG, "Requesting connection permission from user")
              controller.requestPermission(userAgent)
            }
          }
        }
      }

      override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {

        Log.d(TAG, "OnClose: Client -> ${(conn.remoteSocketAddress).hostName}")
      }

      override fun onMessage(conn: WebSocket, message: String) {

        logClientInfo("OnMessage", conn)

        logXML(message, "Message:")

        val lines = message.lines()

        val headerIndex = lines
          .indexOfFirst { it.contains("<?xml") }
          .let { if (it < 0) lines.size else it }

        val header = Header.Parser.parse(
          lines
            .subList(fromIndex = 0, toIndex = headerIndex)
            .joinToString("\n")
        )

        val body = lines
          .subList(fromIndex = minOf(headerIndex + 1, lines.size), toIndex = lines.size)
          .joinToString("\n")

        // Access is keyed by User-Agent, so a request without one gets a 400 before any permission
        // check.
        if (header.userAgent == null) {

          Log.d(TAG, "Bad request no user agent")

          conn.send(
            Response(
              header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400),
              body = null
            ).format()
          )

          return
        }

        when {
          controller.isDeclined(header.userAgent!!) -> {
            Log.d(TAG, "Connection with user agent declined")

            conn.send(
              Response(
                header = Header(statusCode = Header.StatusCode.BAD_REQUEST_401),
                body = null
              ).format()
            )
            return
          }
          controller.isPending(header.userAgent!!) -> {
            Log.d(TAG, "Connection with user agent is still allowed")

            conn.send(
              Response(
                header = Header(statusCode = Header.StatusCode.BAD_REQUEST_401),
                body = null
              ).format()
            )
            return
          }
          controller.isAllowed(header.userAgent!!) == false -> {
            Log.d(TAG, "Connection with user agent cis not allowed...requesting permission")
            controller.requestPermission(header.userAgent!!)
            conn.send(
              Response(
                header = Header(statusCode = Header.StatusCode.BAD_REQUEST_401),
                body = null
              ).format()
            )
            return
          }
        }

        // "/status" requests are routed further by the text of the first <type> element in the
        // body, so a body containing <type>phone</type> maps to "/status/phone". An empty body,
        // XML that fails to parse, or a missing type element each give a 400. Every other request
        // uses the header route unchanged.
        val routeName = when (header.route) {
          "/status" -> {

            if (body.isEmpty()) {
              conn.send(
                Response(
                  header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400),
                  body = null
                ).format())
              return
            }

            val xmlDocument = convertStringToXMLDocument(body)
            if (xmlDocument == null) {
              conn.send(
                Response(
                  header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400),
                  body = null
                ).format()
              )
              return
            }

            val type = xmlDocument
              .getElementsByTagName("type")
              .asIterable()
              .firstOrNull()

            if (type == null) {
              conn.send(
                Response(
                  header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400),
                  body = null
                ).format()
              )
              return
            }

            val route = "${header.route}/${type.textContent}"

            route
          }

          else -> {
            header.route
          }
        }

        // An unknown route name is answered with a 400 and nothing is dispatched.
        val handler = routes[routeName]
        if (handler == null) {
          Log.d(TAG, "Failed to find route object for route: $routeName")

          conn.send(
            Response(
            header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400),
            body = null
          ).format()
          )

          return
        } else {
          Log.d(TAG, "Found route object for route: $routeName")
        }

        // An empty body is passed to the handler as null rather than as an empty Body.
        val request = Request(
          header = header,
          body = if (body.isEmpty()) null else Request.Body(body)
        )

        val response = handler.handle(request)
        // The response's user agent is replaced with this application's name, whatever the handler
        // set.
        response.header.userAgent = Utils.Build.getApplicationName(this@WebApiController.context)

        val formatText = response.format()
        logXML(formatText, "Response:")
        conn.send(formatText)
      }

      // Errors are only logged; conn can be null here, which logClientInfo tolerates.
      override fun onError(conn: WebSocket?, ex: Exception) {
        logClientInfo("OnError", conn)
      }
    }

    Log.d(TAG, "Init")
    this.server.start()
  }

  /**
   * The server is stopped first, then each handler is disposed in list order.
   */
  fun dispose() {

    this.server.stop()

    for (handler in handlers)
      handler.dispose()
  }

  // Implementation of EventHandler interface
  // Outgoing events
  override fun onNewEvent(event: ApiEvent) {

    Log.d(TAG, "Sending event")
    // The event is formatted and logged even when it is then dropped.
    val eventText = event.format()
    logXML(eventText, "Event: ")

    // The event is dropped silently unless the controller reports at least one allowed agent and
    // the server has an open connection; otherwise broadcast sends it to every open connection.
    if (!controller.anyAllowedConnections() || server.connections.isNullOrEmpty()) {
      Log.d(TAG, "Failed. No connection present")
      return
    }

    Log.d(TAG, "Success. Event sent.")
    server.broadcast(eventText)
  }

  /**
   * conn is nullable because onError may pass null, in which case the logged address is null.
   */
  private fun logClientInfo(prefix: String, conn: WebSocket?) {
    Log.d(TAG, "$prefix: Client -> remote address: ${conn?.remoteSocketAddress?.address}")
  }

  /**
   * With the default empty prefix, the line starts with a space before the text.
   */
  private fun logXML(text: String, prefix: String = "") {
    Log.d(TAG, "$prefix \n$text\n")
  }
}
