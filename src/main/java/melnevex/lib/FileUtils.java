/*
 * Keeps an account's downloaded issues on disk under StorageManager's root as
 * account/kind/issueCode, and reads and writes whole files, optionally through an AES stream
 * cipher. It also saves and loads four screen sizes in a JSON config file held in PaymentMethods'
 * static fields, and checks the SIM state and the form of a mobile number. writeFile and readFile
 * both use the html IV, so anything written encrypted here reads back only through readFile or
 * getInputCipher(true).
 */
package melnevex.lib;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.util.StorageManager;

/**
 * Files of downloaded issues: the per-account issue folders, whole-file reads and writes, and the cipher the
 * encrypted ".ob" files are written and read with (AES/CTR; html pages and book files use different IVs).
 */
public class FileUtils {

    /**
     * Builds a new Cipher on every call, starting at the first counter block, so one cipher must
     * cover a file from its first byte.
     */
    private static Cipher cipher(int mode, boolean html) {
        try {
            // The key is the first 16 bytes (AES-128) of the SHA-256 of a fixed text, so every
            // call on every install derives the same key.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("melnevex.ob".getBytes("UTF-8")), 16);
            byte[] iv = new byte[16];
            // Only the last IV byte differs, 1 for html and 0 otherwise. A file must be decrypted
            // with the same flag it was encrypted with, or the output is garbled.
            iv[15] = (byte) (html ? 1 : 0);
            // CTR with NoPadding keeps the output exactly as long as the input.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so callers see no checked exception from
            // here.
            throw new IllegalStateException(e);
        }
    }

    public static Cipher getInputCipher(boolean html) {
        return cipher(Cipher.DECRYPT_MODE, html);
    }

    public static Cipher getOutputCipher(boolean html) {
        return cipher(Cipher.ENCRYPT_MODE, html);
    }

    /** The zip password of a downloaded book: the two parts the server hands out, joined. */
    public static String buildPassword(String pp, String ps) {
        // Plain concatenation, so a null part appears as the text "null".
        return pp + ps;
    }

    private static String kindDir(int magazineIssueType, boolean epub) {
        // epub takes precedence over the type; type 1 goes to the book folder and any other value
        // to magazine.
        return epub ? "epub" : magazineIssueType == 1 ? "book" : "magazine";
    }

    /** The account's folder of an issue, where its information_issue.ob and epInfo.ob live. */
    public static File getIssueDir(DownloadEvent issue, String account) {
        // For account "db1" and a non-epub issue "X" of type 1, this gives root/db1/book/X.
        return new File(StorageManager.getRootDir(), account + "/" + kindDir(issue.getMagazineIssueType(), issue.isEpubFormat())
                + "/" + issue.getIssueCode());
    }

    /**
     * Builds the same path as getIssueDir from raw values and only checks that
     * information_issue.ob exists; no other file in the folder is looked at.
     */
    public static boolean hasIssueFiles(String issueCode, int magazineIssueType, boolean epub, String account) {
        return new File(StorageManager.getRootDir(), account + "/" + kindDir(magazineIssueType, epub) + "/" + issueCode
                + "/information_issue.ob").exists();
    }

    /** Writes data to file, encrypted when asked, appended when asked. */
    public static boolean writeFile(File file, byte[] data, boolean encrypt, boolean append) {
        try {
            // Creates missing folders first. A file with no parent throws here and ends as false.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file, append);
            if (encrypt) {
                // The cipher stream wraps the file stream, so closing it finishes the cipher and
                // closes the file too.
                out = new CipherOutputStream(out, getOutputCipher(true));
            }
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are printed and reported only as false.
            return false;
        }
    }

    public static boolean saveFile(File file, byte[] data, boolean encrypt) {
        return writeFile(file, data, encrypt, false);
    }

    /** The whole file, decrypted when asked; null when it can't be read (quietly, when asked). */
    public static byte[] readFile(File file, boolean quiet, boolean decrypt) {
        try {
            InputStream in = new FileInputStream(file);
            // Decrypting uses the html IV, matching what writeFile encrypts with.
            if (decrypt) {
                in = new CipherInputStream(in, getInputCipher(true));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks until the end, so the whole file ends up in memory.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            if (!quiet) {
                e.printStackTrace();
            }
            // A missing file also gives null, so callers must check before using the bytes.
            return null;
        }
    }

    public static void deleteRecursive(File file) {
        // listFiles is null for a plain file or an unreadable folder, so only the file itself is
        // deleted then. Children go first because a folder with contents can't be deleted, and
        // delete results are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** Reads the screen sizes saved in the config file; false when it can't be read. */
    public static boolean loadConfig(File file) {
        try {
            // A null from readFile throws inside new String and lands in the catch, so a missing
            // file gives false. A missing key gives false as well, possibly after the earlier
            // fields have already been assigned.
            JSONObject json = new JSONObject(new String(readFile(file, false, false), "UTF-8"));
            PaymentMethods.portraitWidth = json.getInt("verti_screen_width");
            PaymentMethods.portraitHeight = json.getInt("verti_screen_height");
            PaymentMethods.landscapeWidth = json.getInt("hori_screen_width");
            PaymentMethods.landscapeHeight = json.getInt("hori_screen_height");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void saveConfig() {
        try {
            JSONObject json = new JSONObject();
            json.put("verti_screen_width", PaymentMethods.portraitWidth);
            json.put("verti_screen_height", PaymentMethods.portraitHeight);
            json.put("hori_screen_width", PaymentMethods.landscapeWidth);
            json.put("hori_screen_height", PaymentMethods.landscapeHeight);
            // Written unencrypted to config.txt in the config folder. loadConfig reads without
            // decrypting, so this file must stay plain.
            saveFile(new File(PaymentMethods.getConfigDir(), "config.txt"), json.toString().getBytes("UTF-8"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasSimCard(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service counts as no SIM, and any state other than READY (absent or locked,
        // for example) also gives false.
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** A ten-digit mobile number starting with 0, e.g. 0812345678. */
    public static boolean isValidMobileNumber(String number) {
        // matches requires the whole text to fit: a 0 followed by nine digits. Spaces, dashes or a
        // + country prefix fail.
        return number != null && number.matches("0\\d{9}");
    }
}
