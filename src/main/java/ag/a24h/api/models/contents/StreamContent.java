package ag.a24h.api.models.contents;

/**
 * What a stream carries: a live channel, a library (VOD) item or the pack-shot clip shown after it.
 */
public enum StreamContent {
    live, vod, pack_shot
}
