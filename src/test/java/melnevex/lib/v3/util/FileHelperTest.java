/*
 * Exercises FileHelper in a JUnit temporary folder. writeFileSafely must replace an existing
 * file's contents and leave no ".obtemp" sibling, readFileBytes must return null for a file that
 * does not exist, and getIssueDir must choose an issue's directory from its kind, its formats, its
 * head code and its code.
 */
package melnevex.lib.v3.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melnevex.lib.data.MagazineIssueInfo;

public class FileHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void safeWriteReplacesTheFileAndLeavesNoTempFile() throws Exception {
        File file = new File(tmp.getRoot(), "issue.json");
        assertTrue(FileHelper.writeFileSafely(file, "old".getBytes()));
        assertTrue(FileHelper.writeFileSafely(file, "new".getBytes()));
        assertArrayEquals("new".getBytes(), FileHelper.readFileBytes(file));
        // After two writes, the file must hold only the second content and the "issue.json.obtemp"
        // sibling must not exist.
        assertFalse(new File(tmp.getRoot(), "issue.json.obtemp").exists());
        assertNull(FileHelper.readFileBytes(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void issuesAreFiledByKindFormatMagazineAndCode() {
        MagazineIssueInfo issue = new MagazineIssueInfo("I1");
        issue.setHeadCode("M1");
        // A default issue goes under "obmagazines/<head code>/<code>"; magazine type 1 switches
        // the root to "obbooks", and adding supported format "3" inserts an "epub" level between
        // root and head code.
        assertEquals(new File(tmp.getRoot(), "obmagazines/M1/I1"), FileHelper.getIssueDir(tmp.getRoot(), issue));
        issue.setMagazineType(1);
        assertEquals(new File(tmp.getRoot(), "obbooks/M1/I1"), FileHelper.getIssueDir(tmp.getRoot(), issue));
        issue.getListSupportFormat().add("3");
        assertEquals(new File(tmp.getRoot(), "obbooks/epub/M1/I1"), FileHelper.getIssueDir(tmp.getRoot(), issue));
    }
}
