/*
 * Contract for a player's on-screen control panel: visibility, play, pause, seek and stop states,
 * previous and next buttons, buffering and loading indicators, subtitles and mute state. User
 * input comes back through an Actions listener. The interface also provides no-op Actions and
 * toolbar listener constants that callers can install in place of null, so calls on a listener
 * need no null check.
 */
package ru.welsavia.channelone.tv1player.player;

import ru.welsavia.channelone.tv1player.entities.Subtitle;
import ru.welsavia.channelone.tv1player.widget.ValvoroPlayerToolbarListener;

public interface VideoPanel {
    void hasSubtitles(boolean isSubtitlesAvailable);
    //region Visibility controls
    void show();
    void hide();
    void gone();
    boolean isVisible();
    void enable();
    void disable();
    //endregion

    //region Bottom panel controls
    void isTvPlayer(boolean isTvSeeking);

    void showPlayState();

    void showPauseState();

    void showSeekState();

    void showStopState();


    void showPreviousButton();
    void hidePreviousButton();
    void showNextButton();
    void hideNextButton();
    void setBufferInfo(int bufferedPercentage);
    //endregion

    //region Upper panel controls
    void setToolbarControl(ValvoroPlayerToolbarListener listener);
    //endregion

    //region Loading controls
    void showLoading();
    void hideLoading();
    //endregion

    void release();

    void showEmptyState();

    void showMuteState(boolean isInitial);

    void setSubtitle(Subtitle subtitle);


    void setActionsListener(Actions actionsListener);

    /**
     * Interface fields are implicitly public static final, so one shared instance is used, and
     * each of its callbacks does nothing.
     */
    VideoPanel.Actions emptyActionsListener = new VideoPanel.Actions() {
        @Override
        public void onPlayClick() {

        }

        @Override
        public void onPauseClick() {

        }

        @Override
        public void onStopClick() {

        }

        @Override
        public void onQualityClick() {

        }

        @Override
        public void onSubtitlesClick() {

        }

        @Override
        public void onStopInteractionWithPanel(boolean isReadyForHidingPanel) {

        }

        @Override
        public void onStartInteractionWithPanel() {

        }

        @Override
        public void onContinueInteractionWithPanel() {

        }
    };

    /**
     * As an interface member, Actions is implicitly public and static. The interaction callbacks
     * report when the user starts, continues and stops using the panel, the last one saying
     * whether the UI may be hidden.
     */
    interface Actions {
        void onPlayClick();
        void onPauseClick();
        void onStopClick();
        void onQualityClick();
        void onSubtitlesClick();

        void onStopInteractionWithPanel(boolean isReadyToHideUi);

        void onStartInteractionWithPanel();
        void onContinueInteractionWithPanel();
    }

    /**
     * Shared no-op toolbar listener, like emptyActionsListener.
     */
    ValvoroPlayerToolbarListener emptyVitirnaToolbarListener =
            new ValvoroPlayerToolbarListener() {
                @Override
                public void show() { }
                @Override
                public void hide() { }
            };

}
