/*
 * Adds live-player options to the bundle inherited from PlayerFragmentBuilder, each setter writing
 * one value under a fixed string key. All of them except buildWithRemoteConfig skip the write when
 * bundle is null.
 */
package ru.welsavia.channelone.tv1player.player;

public class PlayerLiveFragmentBuilder extends PlayerFragmentBuilder {

    public void buildWithRemoteConfig(String remoteConfig) {
        bundle.putString("arg_remote_config_url", remoteConfig);
    }

    public void addCustomControlsResource(Integer customControlsResId) {
        if (bundle != null) {
            // A null Integer throws NullPointerException when unboxed for putInt.
            bundle.putInt("arg_res_live_stream_controls", customControlsResId);
        }
    }

    public void setTimezone(String timezone) {
        if (bundle != null) {
            bundle.putString("arg_timezone", timezone);
        }
    }

    public void playAfterInit(boolean isPlay) {
        if (bundle != null) {
            bundle.putBoolean("is_play_after_init", isPlay);
        }
    }

    public void setInitialBitrate(int bitrate) {
        if (bundle != null) {
            bundle.putInt("initial_bitrate", bitrate);
        }
    }

    public void isSoftwareAdRender(Boolean isSoftwareAdRender) {
        if (bundle != null) {
            // A null Boolean throws NullPointerException when unboxed for putBoolean.
            bundle.putBoolean("is_software_ad_render", isSoftwareAdRender);
        }
    }

    public void setVlight(String accessToken) {
        if (bundle != null) {
            bundle.putString("access_token", accessToken);
        }
    }
}
