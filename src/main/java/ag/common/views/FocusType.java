package ag.common.views;

/**
 * What happened to an item of an ApiViewAdapter list: it got the focus, or it was clicked (OK).
 */
public enum FocusType {
    focus,
    click
}
