package ag.a24h._leanback.dialog.callback;

/**
 * Outcome of a parental PIN request (ParentControl, PasswordDialog.changePinCode): success once the
 * right PIN is entered, cancel when the user leaves the dialog.
 */
public interface ParentControlCallback {
    void success();

    void cancel();
}
