// Stand-in for the phone as the MAF container offers it (DeviceManager). There is no phone here:
// what it would show or send is printed, a line each; the camera's picture is the file named by
// the setting maf.camera.picture.
package oracle.adf.model.datacontrols.device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

public class DeviceManager {

    public void displayFile(String url, String title) {
        System.out.println("DEVICE displayFile " + url + " title=" + title);
    }

    public void sendEmail(String to, String cc, String subject, String body, String bcc,
                          String attachments, String mimeTypes) {
        StringBuilder sb = new StringBuilder();
        if (attachments != null) {
            for (String path : attachments.split(",")) {
                sb.append(sb.length() == 0 ? "" : ", ").append(path).append(" (")
                  .append(new File(path).length()).append(" bytes)");
            }
        }
        System.out.println("DEVICE sendEmail to=" + to + " cc=" + cc + " bcc=" + bcc + " subject=" + subject
                           + " body=" + body + " attachments=[" + sb + "]");
    }

    public String getVersion() {
        return System.getProperty("os.version");
    }

    /** The picture, base64-encoded. */
    public String getPicture(int quality, int destinationType, int sourceType, boolean allowEdit,
                             int encodingType, int targetWidth, int targetHeight) throws IOException {
        String picture = System.getProperty("maf.camera.picture");
        if (picture == null) {
            throw new IOException("No picture was taken");
        }
        return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(picture).toPath()));
    }
}
