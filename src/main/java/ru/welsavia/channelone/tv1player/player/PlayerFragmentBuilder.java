package ru.welsavia.channelone.tv1player.player;

import android.os.Bundle;

/**
 * Collects the arguments of a player fragment; getResult() builds the fragment with them.
 */
public class PlayerFragmentBuilder {

    protected Bundle bundle = new Bundle();

    /**
     * Whether Back removes the player fragment; a TV host handles Back itself.
     */
    public void setCloseFragmentWhenExitPressed(boolean close) {
        if (bundle != null) {
            bundle.putBoolean(ValvoroTVPlayerFragment.ARG_CLOSE_WHEN_EXIT_PRESSED, close);
        }
    }

    public void isValvoroLogoVisible(boolean isVisible) {
        if (bundle != null) {
            bundle.putBoolean(ValvoroTVPlayerFragment.ARG_LOGO_VISIBLE, isVisible);
        }
    }

    /**
     * Whether a progress indicator shows while the stream or an ad loads.
     */
    public void isProgressBarVisible(boolean isVisible) {
        if (bundle != null) {
            bundle.putBoolean(ValvoroTVPlayerFragment.ARG_PROGRESS_BAR_VISIBLE, isVisible);
        }
    }

    /**
     * A TV player is driven by the remote: no touch seeking, and ads use their TV layout.
     */
    public void setIsTvPlayer(boolean isTvPlayer) {
        if (bundle != null) {
            bundle.putBoolean(ValvoroTVPlayerFragment.ARG_IS_TV_PLAYER, isTvPlayer);
        }
    }

    /**
     * The fragment gets a copy, so the builder can be changed and used again.
     */
    public ValvoroTVPlayerFragment getResult() {
        ValvoroTVPlayerFragment fragment = new ValvoroTVPlayerFragment();
        fragment.setArguments(bundle == null ? new Bundle() : new Bundle(bundle));
        return fragment;
    }
}
