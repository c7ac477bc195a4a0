package ru.fensazo.android.util.settings;

/**
 * Settings of the backend that the app talks to. The id and key sign every request
 * (SignatureInterceptor); FensazoApi and MsisdnApi may replace them at run time.
 */
public class ApiSettings {

    /** Application id sent as the "app" parameter; must be a decimal int. */
    public static String APP_CONTENT_ID = "1";

    /** Key of the request signature. */
    public static String APP_CONTENT_KEY = "fensazo-placeholder-key";

    /**
     * Put in front of the user names typed at login: the country code that phone user names begin
     * with, which MainActivity.formatPhone cuts off again.
     */
    public static String prefix = "55";

    /** Phone numbers shorter than this are padded with these zeros. */
    public static String leadingZeros = "0000000000";

    /** Base URL of the content API. */
    public static String API_URL = "https://api.service.example/";

    /** Base URL of the MSISDN detection service. */
    public static String MSISDN_URL = "http://service.example/msisdn/";
}
