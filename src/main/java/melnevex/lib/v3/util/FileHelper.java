/*
 * Manages on-disk files for downloaded content: writes that go through a temp file and a rename,
 * whole-file reads, and the directory layout under the storage root for magazine issues, books and
 * audiobooks. Deletion goes through deleteRecursively. Resetting a magazine issue wipes its
 * directory and carries the cover image across through a temp copy, so the recreated directory
 * still holds a cover.
 */
package melnevex.lib.v3.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melnevex.lib.StreamUtil;
import melnevex.lib.app.AppContext;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;

import org.json.JSONArray;

public class FileHelper {
    private static JSONArray jsonArray = new JSONArray();

    private static void copyStream(InputStream is, OutputStream os)
            throws IOException {
        // Copies in 1 KB chunks until read returns -1; neither stream is closed here, because the
        // callers own them.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }

    private static File getTempFile(File file) {
        // The temp file sits beside the target with ".obtemp" appended, e.g. dir/a.dat becomes
        // dir/a.dat.obtemp, so the rename stays within one directory.
        return new File(file.getParent(), file.getName() + ".obtemp");
    }

    /**
     * Write file in safe way: write to a temp file first, then rename it over the target
     */
    public static boolean writeFileSafely(File file, byte[] data) {
        // The stream is closed before the rename. The result is the renameTo outcome, and an
        // IOException is printed and gives false.
        try {
            File tempFile = getTempFile(file);
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(data);
                fos.flush();
            }
            return tempFile.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] readFileBytes(File file) {
        try {
            // Any IOException, including a missing file, returns null, so callers must check for
            // null.
            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = StreamUtil.readAll(fis);
            fis.close();
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    public static void resetMagazineIssue(LibraryIssueInfo issueInfo) {
        // The per-user copy lives at <baseDir>/<userId>/magazine/<issueCode>, which requires a
        // current user to be set.
        File issueFile = new File(PaymentMethods.getBaseDir(), AppContext.getInstance().getCurrentUser().getId() + "/magazine/" + issueInfo.getCode());
        if (issueFile.exists()) {
            deleteRecursively(issueFile);
        }
        //re-create directory and restore cover
        restoreCover(getMagazineIssueDir(StorageManager.getInstance().getRootDir(), issueInfo));
    }

    public static File getMagazineIssueDir(File obFile, LibraryIssueInfo issueInfo) {
        // Layout: <root>/obmagazines/<magazineCode>/<issueCode>.
        return new File(obFile, "obmagazines/" + issueInfo.getMagazineCode() + "/" + issueInfo.getCode());
    }

    public static File getIssueDir(File obFile, DownloadEvent event) {
        File dir;
        if (event.getMagazineIssueType() == 1) {
            if (event.isEpubFormat()) {
                dir = new File(obFile, "obbooks/epub/" + event.getMagazineCode() + "/" + event.getIssueCode());
            } else {
                dir = new File(obFile, "obbooks/" + event.getMagazineCode() + "/" + event.getIssueCode());
            }
        } else {
            dir = new File(obFile, "obmagazines/" + event.getMagazineCode() + "/" + event.getIssueCode());
        }
        return dir;
    }

    public static void deleteAudioChapter(ObAudioChapterData chapterData, Context context) {
        File chapterFile = new File(chapterData.getPath());
        // The downloaded flag is cleared only when the file existed, and the delete result is not
        // consulted.
        if (chapterFile.exists()) {
            chapterFile.delete();
            chapterData.setDownloaded(false);
        }
    }

    public static void deleteAudioBook(ObAudioUserData data, Context context) {
        File file = getAudioBookDir(StorageManager.getInstance().getRootDir(), data);
        deleteRecursively(file);
    }

    public static File getAudioBookDir(File obFile, ObAudioUserData data) {
        // Concatenating with "" turns the numeric id into text, giving <root>/obaudio/<id>.
        String aid = "" + data.getAudiobookId();
        return new File(obFile, "obaudio/" + aid);
    }

    private static void restoreCover(File issueDir) {
        File coverFile = new File(issueDir, "Cover.JPEG");
        File tempFile = null;
        try {
            // The cover is copied out to <root>/temp/Cover.JPEG before the wipe, because
            // deleteRecursively removes it along with everything else.
            if (coverFile.exists()) {
                //copy cover to temp dir
                File parent = new File(StorageManager.getInstance().getRootDir(), "temp");
                if (!parent.exists())
                    parent.mkdir();
                tempFile = new File(parent, "Cover.JPEG");
                try (FileInputStream fis = new FileInputStream(coverFile);
                     FileOutputStream fos = new FileOutputStream(tempFile)) {
                    copyStream(fis, fos);
                }
            }
            // Removes the issue directory itself, so it must be recreated before the cover can be
            // written back.
            deleteRecursively(issueDir);
            //restore directory
            issueDir.mkdir();
            // tempFile is non-null only when a cover existed, so an issue without a cover ends up
            // as an empty directory.
            if (tempFile != null) {
                //restore
                try (FileInputStream fis = new FileInputStream(tempFile);
                     FileOutputStream fos = new FileOutputStream(coverFile)) {
                    copyStream(fis, fos);
                }
            }
        } catch (FileNotFoundException e) {
            // Failures are only logged, so the directory may be left deleted or without its cover.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // Children are deleted before the directory itself, since File.delete does not remove
            // a non-empty directory.
            for (File subFile : file.listFiles()) {
                deleteRecursively(subFile);
            }
        }
        file.delete();
    }
}
