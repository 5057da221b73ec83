// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the PayLib implementation the platform would hand to the app. No
// payment can be made off the platform, so every pay dialog answers unpaid.
package ru.evlatix.services.paylib

import ru.evlatix.services.paylib.entities.PayStatus

class PayLibImpl : PayLib {
    override val version: Int? = 1

    override suspend fun launchPayDialog(invoiceId: String): Result<PayStatus> = Result.success(PayStatus.UNPAID)
}
