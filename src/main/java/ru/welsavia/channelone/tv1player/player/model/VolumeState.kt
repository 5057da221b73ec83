/*
 * Whether the player's sound is muted; only these two states exist.
 */
package ru.welsavia.channelone.tv1player.player.model

enum class VolumeState {
    MUTED,
    UNMUTED
}
