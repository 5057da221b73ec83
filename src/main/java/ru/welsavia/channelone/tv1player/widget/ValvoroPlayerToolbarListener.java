package ru.welsavia.channelone.tv1player.widget;

/**
 * The host's toolbar above the player, shown and hidden together with the control panel.
 */
public interface ValvoroPlayerToolbarListener {
    void show();

    void hide();
}
