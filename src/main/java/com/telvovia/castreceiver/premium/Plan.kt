package com.telvovia.castreceiver.premium

/** A subscription plan. [basePlanId] is the Play base-plan id. */
enum class Plan(val basePlanId: String) { MONTHLY("monthly"), YEARLY("yearly") }
