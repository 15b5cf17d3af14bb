package com.lanvino.common.controller.ssm

/** A change of a service message; ssmId 0 is the announcement. */
class SsmUpdate(val ssmId: Int)
