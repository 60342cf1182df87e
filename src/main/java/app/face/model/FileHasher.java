/*
 * Computes a file's MD5 as lower-case hex, the content key that StorageUtils.deleteFile matches
 * files against.
 */
package app.face.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher {

    // lower-case hex MD5 of the file's content, or null when the path is not a readable file
    public static String getFileHash(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x keeps leading zeros, so each of the 16 digest bytes gives two characters:
                // byte 0x0a gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A read failure, such as the file vanishing after the isFile check, gives null just
            // like a missing file.
            return null;
        }
    }
}
