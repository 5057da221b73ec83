// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the outcome of a payment dialog.
package ru.evlatix.services.paylib.entities;

public enum PayStatus {
    PAID,
    UNPAID
}
