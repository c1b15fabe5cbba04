package net.zalvevia.fcbocholt;

/**
 * Constants shared by the activity and the messaging service. The endpoint URLs are built once,
 * when the class is initialized.
 */
public class DefaultSettings {
    static String applicationID = "net.zalvevia.fcbocholt";
    
    static String initialLoadPleaseWait = "Lade Konfiguration, bitte warten...";
    static String initialLoadErrorTitle = "Fehler beim Laden der Konfiguration";
    static String initialLoadErrorMessage = "Die Konfiguration konnte nicht vom Server geladen werden. Bitte stellen Sie sicher, dass eine Internetverbindung besteht, und probieren Sie es später noch einmal.";
    static String initialLoadErrorRetryButton = "Erneut versuchen";
    static String initialLoadErrorCancelButton = "Abbrechen";
    private static String baseEndpoint = "https://backend.example/mobileservices/android";
    private static String versionNumber = "1.2.5";
    
    /**
     * Static fields initialize in textual order, so baseEndpoint and versionNumber must stay above
     * this line or they would be read as null. This gives baseEndpoint +
     * "/net.zalvevia.fcbocholt/1.2.5".
     */
    static String appEndpoint = baseEndpoint + "/" + DefaultSettings.applicationID + "/" + DefaultSettings.versionNumber;
    static String configURL = appEndpoint + "/config.json";
    static String pushURL = appEndpoint + "/pushtoken.php";
}
