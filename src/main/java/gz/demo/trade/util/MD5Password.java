/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex digits, or an empty
 * string if MD5 is unavailable.
 */
package gz.demo.trade.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Password {
    public static String MD5(String password) {
        //计算密码的MD5值
        StringBuffer buf = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((password).getBytes());

            byte b[] = md.digest();

            int i;

            // Each signed byte is shifted into 0 to 255 and padded to two digits: -1 becomes 255,
            // giving "ff", and 10 gives "a", padded to "0a".
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return buf.toString();

    }
}
