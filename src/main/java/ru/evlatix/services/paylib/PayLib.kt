package ru.evlatix.services.paylib

import ru.evlatix.common.binderhelper.SinceVersion
import ru.evlatix.services.paylib.entities.PayStatus

/**
 * Библиотека оплаты
 */
interface PayLib {
    /**
     * May be null, so handle a missing version before comparing it with a SinceVersion value.
     */
    val version: Int?

    /**
     * Открыть окно оплаты с помощью идентификатора выставленного счета
     */
    @SinceVersion(1)
    suspend fun launchPayDialog(invoiceId: String): Result<PayStatus>
}
