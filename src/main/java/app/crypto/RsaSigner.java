/*
 * Signs text with an RSA private key given as Base64 PKCS#8 data, using SHA-1 with RSA over the
 * text's UTF-8 bytes, and returns the signature Base64-encoded. Any failure, including a key
 * string that decode rejects, is printed and yields null.
 */
package app.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
    public static  String sign(String content, String privateRsa) {
        String rtn = null;
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( Base64.decode(privateRsa) );
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            Signature signet = Signature.getInstance("SHA1WithRSA");
            signet.initSign(priKey);
            signet.update(content.getBytes("UTF-8"));
            byte[] signed = signet.sign();
            rtn = Base64.encode(signed);
        }catch (Exception e){
            e.printStackTrace();
        }
        return rtn;
    }
}
