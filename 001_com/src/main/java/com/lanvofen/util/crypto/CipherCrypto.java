/*
 * Encrypts and decrypts with Triple DES in CBC mode without cipher padding, using a Base64-encoded
 * key and the same fixed initialization vector in both directions. encrypt takes raw bytes,
 * zero-pads them to whole 8-byte blocks and returns raw ciphertext; decrypt takes Base64
 * ciphertext, so a caller Base64-encodes what encrypt returns before passing it back, and decrypt
 * strips the trailing zeros. Both log any exception and return null instead of throwing.
 */
package com.lanvofen.util.crypto;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherCrypto
{
    private static final Logger log = Logger.getLogger(CipherCrypto.class);

    public static byte[] decrypt(String key, String encryptedText) {
        try {
            final byte[] INIT_VECTOR = {84, 33, 42, 79, 98, 11, 80, 57};
            IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR);

            // The decoded key must supply at least 24 bytes for DESedeKeySpec; otherwise the
            // exception is caught and null is returned.
            DESedeKeySpec dks = new DESedeKeySpec(Base64.decode(key));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
            SecretKey desKey = skf.generateSecret(dks);

            Cipher decipher = Cipher.getInstance("DESede/CBC/NoPadding");

            // With NoPadding the decoded ciphertext has to be a whole number of 8-byte blocks.
            byte[] encrypted = Base64.decode(encryptedText);
            decipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            byte[] fullresult = decipher.doFinal(encrypted);
            // Removes the zero padding encrypt added; any zero bytes that ended the original text
            // are removed as well.
            return trimTrailingZeros(fullresult);
        }
        catch (Exception ex) {
            log.error("Error processing input.", ex);

            return null;
        }
    }

    public static byte[] encrypt(String key, byte[] text) {
        try {
          final byte[] INIT_VECTOR =
          {
            84,33, 42, 79, 98, 11, 80, 57};
          IvParameterSpec iv =
              new IvParameterSpec(INIT_VECTOR);

          DESedeKeySpec dks = new DESedeKeySpec(Base64.decode(key));
          SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
          SecretKey desKey = skf.generateSecret(dks);

          Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");

          cipher.init(Cipher.ENCRYPT_MODE, desKey, iv);

          // Zero-pad to the cipher's 8-byte block size.
          byte[] paddedText;
          if (text.length % 8 != 0) {
              // A 13-byte text gives 13 % 8 = 5 and a new array of 13 + 8 - 5 = 16 bytes whose
              // last three stay zero; a 16-byte text is used as it is.
              paddedText = new byte[text.length + 8 - (text.length % 8)];
              System.arraycopy(text, 0, paddedText, 0, text.length);
          }
          else {
              paddedText = text;
          }

          return cipher.doFinal(paddedText);
      }
      catch (Exception ex) {
            log.error("Error processing input.", ex);

            return null;
      }
    }

    private static byte[] trimTrailingZeros(byte[] fullResult) {
        // Scans from the end for the last nonzero byte; for {65, 66, 0, 0} it stops at index 1 and
        // returns two bytes, and an all-zero array gives an empty one.
        for (int i = fullResult.length - 1; i >= 0; i--) {
            if (fullResult[i] != 0) {
                byte[] retVal = new byte[i + 1];
                System.arraycopy(fullResult, 0, retVal, 0, i + 1);
                return retVal;
            }
        }

        return new byte[0];
    }
}
