/*
 * Pairs a route name with the handler that maps a Request to a Response.
 */
package com.lanvino.common.briaapi.core

class Route(val name: String, val handle: (Request) -> Response) {}
