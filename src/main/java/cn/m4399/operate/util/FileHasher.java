/*
 * Computes a file's MD5 digest by streaming it through a DigestInputStream and returns it as a
 * lowercase hex string, or null when the file is missing, is not a regular file, or cannot be
 * read.
 */
package cn.m4399.operate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {

    private static String toHex(MessageDigest digest) {
        if (null == digest) {
            return null;
        }

        byte[] bytes = digest.digest();
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Pads single-digit bytes: 0x0A gives "a", padded to "0a", and -1 masked with 0xFF
            // gives "ff", so 16 MD5 bytes always give 32 characters.
            if (Integer.toHexString(0xFF & b).length() == 1) {
                hex.append("0").append(Integer.toHexString(0xFF & b));
            } else {
                hex.append(Integer.toHexString(0xFF & b));
            }
        }

        return hex.toString();
    }

    public static String computeMd5(File file) {
        MessageDigest md5 = null;
        DigestInputStream is = null;

        if (file == null || !file.exists() || !file.isFile()) {
            return toHex(md5);
        }

        try {
            md5 = MessageDigest.getInstance("MD5");
            is = new DigestInputStream(new FileInputStream(file), md5);
            byte[] buffer = new byte[1024];
            // Reading to the end is what feeds the digest; the loop body is empty because the
            // bytes themselves are not used.
            while (is.read(buffer) != -1) {
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Nulling the digest on a read error makes toHex return null instead of a hash of part
            // of the file.
            md5 = null;
            e.printStackTrace();
        } catch (Exception e) {
            md5 = null;
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return toHex(md5);
    }

}
