/*
 * Callback for a registration's outcome: the id, or a failure message.
 */
package jp.co.zallania.unity;

public interface RegistrationIdReceiver {
    void onRegisterCompleted(String registrationId);

    void onRegisterFailed(String message);
}
