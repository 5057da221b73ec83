package ag.a24h.common.events;

/**
 * Result codes the activities hand back with setResult; index() is the code, getValue() maps a code
 * back. 0 (Activity.RESULT_CANCELED, e.g. after Back) and any unknown code give none.
 */
public enum ActivityResult {
    none(0),
    restart_app(1),
    exit_app(2),
    hide_dialog(3),
    start_payment(4),
    payment_success(5),
    payment_cancel(6),
    payment_restart(7),
    error_web_form(8),
    login_next(9),
    start_app(10),
    start_app_device(11),
    device_add(12),
    update_language(13),
    update_view(14),
    exit_to_play(15),
    ad_return(16),
    ad_return_empty(17),
    ad_return_skip(18),
    ad_start_payment(19),
    no_action(20);

    private final int code;

    ActivityResult(int code) {
        this.code = code;
    }

    public int index() {
        return code;
    }

    public static ActivityResult getValue(int code) {
        for (ActivityResult result : values())
            if (result.code == code)
                return result;
        return none;
    }
}
