/*
 * Reports whether the ADM messaging class can be loaded at runtime, and returns false when it is
 * absent.
 */
package jp.co.zallania.unity.amazon;

public class AdmCheck {
    
    public static boolean AdmExists() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
