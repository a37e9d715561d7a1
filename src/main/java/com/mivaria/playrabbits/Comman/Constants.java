/*
 * Builds the app's endpoint URLs by appending path segments to one base address, which the
 * "playrabbits.base_url" system property can override when read at class load.
 */
package com.mivaria.playrabbits.Comman;

public class Constants {

    // Production URL
    public static String BASE_URL = System.getProperty("playrabbits.base_url", "http://203.0.113.10/prod/prbapp/");
    /**
     * Not derived from BASE_URL, so the system property override does not change it.
     */
    public static String TEST_URL = "http://203.0.113.10/prod/Prbapp_test/category";


    /**
     * Every derived URL is built once at class initialization, so reassigning BASE_URL afterwards
     * leaves these fields on the old base.
     */
    public static String REGISTER_URL = BASE_URL + "register";

    public static String OTP_VALIDATE_URL = BASE_URL + "validate";

    public static String CATEGORY_URL = BASE_URL + "category";

    /**
     * FAQ_URL, SEND_DEVICE_INFO_URL and PLAN_INFO_STATUS_URL all point at the same "info" path.
     */
    public static String FAQ_URL = BASE_URL + "info";

    public static String PROFILE_URL = BASE_URL + "profile";

    public static String UNSUBSCRIBE_URL = BASE_URL + "unregister";

    public static String ADD_REMOVE_FAVOURITE_URL = BASE_URL + "favorite";

    public static String PLAYED_HISTORY_URL = BASE_URL + "gameplay";

    public static String SEND_DEVICE_INFO_URL = BASE_URL + "info";

    public static String CHECKOUT_URL = BASE_URL + "checkout";

    public static String PAYMENT_STATUS_URL = BASE_URL + "paymentstatus";

    public static String PLAN_INFO_STATUS_URL = BASE_URL + "info";

    public static String EXIT_APP_URL = BASE_URL + "exitapp";

}
