package com.ixdaria.accountclient;

/**
 * The dialogs the account services show. The app's multiplayer UI delegate implements it and is
 * registered as "AccountUIDelegate".
 */
public interface AccountUIDelegate {

    void displayAlert(String title, String message);

    /**
     * Two buttons: the cancel button runs cancelHandler, the confirm button confirmHandler.
     */
    void displayConfirmDialog(String title, String message, String cancelTitle, Runnable cancelHandler, String confirmTitle, Runnable confirmHandler);
}
