// Stand-in for the MAF container's push registration settings interface.
package oracle.adfmf.application;

public interface PushNotificationConfig {
    long getNotificationStyle();

    String getSourceAuthorizationId();
}
